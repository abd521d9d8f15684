/*
 * Tests the archive screen that opens when an archive row is tapped on the main screen: its entry
 * list, search, selection, partial extraction and the password dialog. makeArchives builds the
 * same content into pack.zip at the storage root (tab 0) and into an AES-encrypted secret.zip in
 * MyZipFiles (tab 1). open taps the archive's row and starts the UnzipActivity the tap asked for.
 * Results are awaited with waitForUnzip, which also waits for the main screen's tabs to reload.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.files.UnzipFilesAdapter;
import settings.NotifySettings;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {

    /**
     * The zip tab's folder, where secret.zip lives and where its entries are extracted.
     */
    private File zips;

    /** pack.zip in tab 0's folder and secret.zip (password "pw") in tab 1's: a folder entry dir/ and three files. */
    @Before
    public void makeArchives() throws IOException {
        zips = folder(storage(), "MyZipFiles");
        File content = folder(storage(), "content");
        file(content, "c.apk", 30);
        file(content, "a.txt", 10);
        file(folder(content, "dir"), "b.zip", 20);
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        encrypted.setEncryptionMethod(EncryptionMethod.AES);
        // Index 0 pairs plain parameters with pack.zip and index 1 pairs AES parameters with
        // secret.zip, so only secret.zip needs pw.
        ZipParameters[] parameters = {new ZipParameters(), encrypted};
        File[] archives = {new File(storage(), "pack.zip"), new File(zips, "secret.zip")};
        for (int i = 0; i < 2; i++) {
            try (ZipFile zip = new ZipFile(archives[i], "pw".toCharArray())) {
                // addFolder stores the folder entry dir/ and dir/b.zip under it.
                zip.addFolder(new File(content, "dir"), parameters[i]);
                zip.addFile(new File(content, "c.apk"), parameters[i]);
                zip.addFile(new File(content, "a.txt"), parameters[i]);
            }
        }
        // The source folder is removed so that only the archives remain from the setup.
        utils.FileUtils.delete(null, content.getPath(), null, false);
    }

    private static RecyclerView entries(UnzipActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until the entry list shows at least one row.
        idleUntil(() -> rows(list).size() > 0);
        return list;
    }

    /** The extraction has ended and both tabs have reloaded. */
    private static void waitForUnzip(UnzipActivity activity) {
        View progress = activity.findViewById(R.id.progressBar);
        // Waits for GONE, together with both main tabs having reloaded.
        idleUntil(() -> progress.getVisibility() == View.GONE && tabsLoaded());
    }

    private static UnzipActivity open(MainNavActivity main, int tab, String name) {
        selectTab(main, tab);
        row(list(main, tab == 0 ? R.id.pageExplorer : R.id.pageZip), name).performClick();
        // Starts the UnzipActivity from the intent the tap queued.
        return startNext(main, UnzipActivity.class);
    }

    @Test
    public void listsTheFileEntriesByNameWithTheirIconsAndSizes() {
        UnzipActivity activity = open(startMain(), 0, "pack.zip");
        assertEquals("pack.zip", activity.getTitle().toString());
        RecyclerView list = entries(activity);
        // Only file entries are listed, by their last name part rather than inner path (b.zip, not
        // dir/b.zip), in name order, with sizes of 10, 20 and 30 B.
        assertEquals(Arrays.asList("a.txt | 10 B", "b.zip | 20 B", "c.apk | 30 B"), rowTexts(list));
        List<View> rows = rows(list);
        // Icons follow the extension: .txt gets the plain file icon, and .zip and .apk get their
        // own.
        assertEquals(R.drawable.ic_file, iconOf(rows.get(0), R.id.ivFileIcon));
        assertEquals(R.drawable.ic_zip, iconOf(rows.get(1), R.id.ivFileIcon));
        assertEquals(R.drawable.ic_apk, iconOf(rows.get(2), R.id.ivFileIcon));
    }

    @Test
    public void searchFiltersByNameOrInnerPath() {
        UnzipActivity activity = open(startMain(), 0, "pack.zip");
        RecyclerView list = entries(activity);
        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.action_search).getActionView();
        // The query dir/ matches only b.zip, through its inner path dir/b.zip.
        search.setQuery("dir/", false);
        idleUntil(() -> rows(list).size() == 1);
        assertEquals("b.zip", text(rows(list).get(0), R.id.tvFileName));
        search.setQuery("c.a", false);
        // The query c.a matches by name; only the first row is checked.
        idleUntil(() -> text(rows(list).get(0), R.id.tvFileName).equals("c.apk"));
        search.setQuery("", false);
        // Clearing the query brings all three entries back.
        idleUntil(() -> rows(list).size() == 3);
    }

    @Test
    public void tapsChooseEntriesAndSelectAllTogglesAll() {
        UnzipActivity activity = open(startMain(), 0, "pack.zip");
        RecyclerView list = entries(activity);
        // On this screen a plain tap starts the selection; no long press is needed.
        row(list, "b.zip").performClick();
        ActionMode mode = UnzipFilesAdapter.getInstance().actionMode;
        assertEquals("1/3", mode.getTitle());
        assertEquals(Arrays.asList(R.id.action_unzip, R.id.action_select), shownItems(mode));
        row(list, "b.zip").performClick();
        assertEquals("0/3", mode.getTitle());
        // With nothing chosen, the mode stays open and shows only select-all.
        assertEquals(Arrays.asList(R.id.action_select), shownItems(mode));
        act(mode, R.id.action_select);
        assertEquals("3/3", mode.getTitle());
        act(mode, R.id.action_select);
        assertEquals("0/3", mode.getTitle());
    }

    @Test
    public void extractsOnlyTheChosenEntriesWithTheirFolders() {
        MainNavActivity main = startMain();
        new NotifySettings(main).setNotifyEnabled(true);
        UnzipActivity activity = open(main, 0, "pack.zip");
        RecyclerView list = entries(activity);
        row(list, "a.txt").performClick();
        row(list, "b.zip").performClick();
        // Only a.txt and b.zip are chosen.
        act(UnzipFilesAdapter.getInstance().actionMode, R.id.action_unzip);
        waitForUnzip(activity);
        // Entries extract next to the archive and keep their inner folders, so b.zip lands at
        // dir/b.zip, while the unchosen c.apk is not extracted.
        assertEquals(10, new File(storage(), "a.txt").length());
        assertEquals(20, new File(storage(), "dir/b.zip").length());
        assertFalse(new File(storage(), "c.apk").exists());
        // The explorer tab has reloaded and lists the new dir folder.
        row(list(main, R.id.pageExplorer), "dir");
        // The archive's entry list still shows its three entries.
        assertEquals(3, rows(list).size());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Unzip done", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void encryptedArchiveAsksForThePassword() {
        MainNavActivity main = startMain();
        new NotifySettings(main).setNotifyEnabled(true);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        UnzipActivity activity = open(main, 1, "secret.zip");
        RecyclerView list = entries(activity);
        File extracted = new File(zips, "c.apk");
        Dialog dialog = null;
        for (String password : new String[]{"wrong", "pw"}) {
            // Each pass chooses c.apk anew and asks to unzip it.
            row(list, "c.apk").performClick();
            act(UnzipFilesAdapter.getInstance().actionMode, R.id.action_unzip);
            dialog = ShadowDialog.getLatestDialog();
            // OK with the field still empty keeps the dialog open.
            dialog.findViewById(R.id.btnOk).performClick();
            assertTrue(dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.etZipPassword)).setText(password);
            dialog.findViewById(R.id.btnOk).performClick();
            waitForUnzip(activity);
            assertFalse(dialog.isShowing());
            // Only the right password extracts c.apk and posts a notification.
            assertEquals(password.equals("pw"), extracted.exists());
            assertEquals(password.equals("pw"), !shadowOf(manager).getAllNotifications().isEmpty());
        }
        // Across both passes the single toast is the wrong password's failure; neither the empty
        // OK nor the success shows one.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Unzip failed", ShadowToast.getTextOfLatestToast());
        assertEquals(30, extracted.length());
        // a.txt was never chosen, so it is never extracted.
        assertFalse(new File(zips, "a.txt").exists());
    }

    @Test
    public void passwordDialogOutlivesARotation() {
        MainNavActivity main = startMain();
        selectTab(main, 1);
        row(list(main, R.id.pageZip), "secret.zip").performClick();
        // The controller is kept so the activity can be recreated later.
        ActivityController<UnzipActivity> controller = Robolectric.buildActivity(UnzipActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        row(entries(controller.get()), "c.apk").performClick();
        act(UnzipFilesAdapter.getInstance().actionMode, R.id.action_unzip);
        // recreate destroys and rebuilds the activity as a configuration change does; afterwards
        // the password dialog is found again as the latest dialog.
        controller.recreate();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etZipPassword)).setText("pw");
        dialog.findViewById(R.id.btnOk).performClick();
        // Waits on the recreated activity, which controller.get now returns.
        waitForUnzip(controller.get());
        assertEquals(30, new File(zips, "c.apk").length());
    }
}
