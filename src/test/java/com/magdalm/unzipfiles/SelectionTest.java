/*
 * Drives the selection action mode on both tabs of the main screen and checks each action's effect
 * on disk, in the lists, and in started intents, dialogs, toasts and notifications. Before each
 * test, makeFolders fills both tab folders with the same entries. Tab 0's folder is the storage
 * root, so it also lists MyZipFiles and content. Every test runs tab 0 and then tab 1, finishing
 * or using up the action mode so the second pass starts clean.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.util.Utils;
import objects.FileObject;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    /**
     * Page ids indexed by tab number, in the same order as folders.
     */
    private static final int[] PAGES = {R.id.pageExplorer, R.id.pageZip};
    /**
     * folders[tab] is the directory that tab lists: the storage root, then MyZipFiles.
     */
    private File[] folders;

    /** Each tab's folder holds: Docs/ (one.txt), a.txt, b.txt, plain.zip, secret.zip (password "pw"). */
    @Before
    public void makeFolders() throws IOException {
        folders = new File[]{storage(), folder(storage(), "MyZipFiles")};
        // The archive source sits in its own folder, so extracting inside.txt adds a new file to
        // the tab folder.
        File content = folder(storage(), "content");
        file(content, "inside.txt", 40);
        for (File folder : folders) {
            file(folder(folder, "Docs"), "one.txt", 10);
            file(folder, "a.txt", 20);
            file(folder, "b.txt", 30);
            // plain.zip holds one unencrypted entry, inside.txt of 40 bytes.
            try (ZipFile zip = new ZipFile(new File(folder, "plain.zip"))) {
                zip.addFile(new File(content, "inside.txt"));
            }
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            // secret.zip holds the same entry, AES-encrypted with password pw.
            try (ZipFile zip = new ZipFile(new File(folder, "secret.zip"), "pw".toCharArray())) {
                zip.addFile(new File(content, "inside.txt"), parameters);
            }
        }
    }

    private static RecyclerView shown(MainNavActivity activity, int tab) {
        selectTab(activity, tab);
        return list(activity, PAGES[tab]);
    }

    @Test
    public void longPressSelectsAndTapsToggle() {
        MainNavActivity activity = startMain();
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView list = shown(activity, tab);
            // total counts every entry in the tab folder, including tab 0's extra folders, and is
            // the denominator of the mode title.
            int total = rows(list).size();
            ActionMode mode = select(list, tab, "a.txt");
            assertEquals("1/" + total, mode.getTitle());
            row(list, "b.txt").performClick();
            assertEquals("2/" + total, mode.getTitle());
            // A chosen row's selection layer turns the steel color.
            assertEquals(activity.getColor(R.color.steel),
                    ((ColorDrawable) row(list, "b.txt").findViewById(R.id.llItemSelected).getBackground()).getColor());
            row(list, "b.txt").performClick();
            assertEquals("1/" + total, mode.getTitle());
            // Select-all chooses everything when not all entries are chosen. Pressed again with
            // all chosen, it clears the selection to 0 but leaves the mode open.
            act(mode, R.id.action_select);
            assertEquals(total + "/" + total, mode.getTitle());
            act(mode, R.id.action_select);
            assertEquals("0/" + total, mode.getTitle());
            mode.finish();
            // Finishing the mode clears the adapter's mode reference.
            assertNull(modeOf(tab));
        }
    }

    private static final int ZIP = R.id.action_zip, UNZIP = R.id.action_unzip, COPY = R.id.action_copy,
            SHARE = R.id.action_share, EDIT = R.id.action_edit, DELETE = R.id.action_delete, ALL = R.id.action_select;

    @Test
    public void menuItemsFollowWhatIsChosen() {
        MainNavActivity activity = startMain();
        // Expected visible items per selection, in menu order. Edit shows only for one entry,
        // unzip only for a single archive, zip only when no archive is chosen, and share only when
        // no folder is chosen. Copy, delete and select-all show whenever something is chosen.
        Object[][] cases = {
                {new String[]{"Docs"}, Arrays.asList(ZIP, COPY, EDIT, DELETE, ALL)},
                {new String[]{"a.txt"}, Arrays.asList(ZIP, COPY, SHARE, EDIT, DELETE, ALL)},
                {new String[]{"plain.zip"}, Arrays.asList(UNZIP, COPY, SHARE, EDIT, DELETE, ALL)},
                {new String[]{"plain.zip", "secret.zip"}, Arrays.asList(COPY, SHARE, DELETE, ALL)},
                {new String[]{"plain.zip", "a.txt"}, Arrays.asList(COPY, SHARE, DELETE, ALL)},
                {new String[]{"plain.zip", "Docs"}, Arrays.asList(COPY, DELETE, ALL)},
                {new String[]{"a.txt", "b.txt"}, Arrays.asList(ZIP, COPY, SHARE, DELETE, ALL)},
                {new String[]{"a.txt", "Docs"}, Arrays.asList(ZIP, COPY, DELETE, ALL)}};
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView list = shown(activity, tab);
            for (Object[] c : cases) {
                ActionMode mode = select(list, tab, (String[]) c[0]);
                assertEquals(Arrays.toString((String[]) c[0]), c[1], shownItems(mode));
                mode.finish();
            }
            // Tapping the only chosen row again leaves nothing chosen, and then only select-all
            // shows.
            ActionMode mode = select(list, tab, "a.txt");
            row(list, "a.txt").performClick();
            assertEquals(Arrays.asList(ALL), shownItems(mode));
            mode.finish();
        }
    }

    /**
     * Unzipping secret.zip opens the password dialog, which is the latest dialog shown.
     */
    private static Dialog unzipAsking(RecyclerView list, int tab) {
        act(select(list, tab, "secret.zip"), R.id.action_unzip);
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(Dialog dialog, String password, View progress) {
        ((EditText) dialog.findViewById(R.id.etZipPassword)).setText(password);
        dialog.findViewById(R.id.btnOk).performClick();
        // When nothing starts, as with an empty password, the progress bar stays hidden and this
        // returns as soon as both tabs are loaded.
        idleUntil(() -> progress.getVisibility() != View.VISIBLE && tabsLoaded());
    }

    @Test
    public void unzipExtractsPlainArchivesAndEncryptedOnesWithTheirPassword() {
        MainNavActivity activity = startMain();
        // Notifications are turned on so a finished unzip posts one.
        new settings.NotifySettings(activity).setNotifyEnabled(true);
        View progress = activity.findViewById(R.id.progressBar);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView list = shown(activity, tab);
            File extracted = new File(folders[tab], "inside.txt");
            // The item is pressed straight on the menu, without act's idle, so the progress bar
            // can be seen shown before the work finishes.
            select(list, tab, "plain.zip").getMenu().performIdentifierAction(R.id.action_unzip, 0);
            assertEquals(View.VISIBLE, progress.getVisibility());
            idleUntil(() -> tabsLoaded() && progress.getVisibility() != View.VISIBLE);
            assertTrue(extracted.isFile());
            // The extracted file appears in the reloaded list.
            row(list, "inside.txt");
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals("Unzip done", posted.get(posted.size() - 1).extras.getString(Notification.EXTRA_TITLE));
            // Removed so the later password runs are judged on their own output.
            extracted.delete();

            Dialog dialog = unzipAsking(list, tab);
            // An empty password keeps the dialog open and starts nothing.
            answer(dialog, "", progress);
            assertTrue(dialog.isShowing());
            // Clears earlier notifications so the check below sees only what the wrong password
            // posts.
            notifications.cancelAll();
            // A wrong password closes the dialog, extracts nothing, shows the failure toast and
            // posts no notification.
            answer(dialog, "wrong", progress);
            assertFalse(dialog.isShowing());
            assertFalse(extracted.exists());
            assertEquals("Unzip failed", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

            // The right password extracts the 40-byte inside.txt.
            answer(unzipAsking(list, tab), "pw", progress);
            assertEquals(40, extracted.length());
        }
    }

    @Test
    public void zipHandsTheChosenEntriesToTheZipScreen() {
        MainNavActivity activity = startMain();
        for (int tab = 0; tab < 2; tab++) {
            act(select(shown(activity, tab), tab, "Docs", "a.txt"), R.id.action_zip);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ZipFileActivity.class.getName(), intent.getComponent().getClassName());
            List<String> paths = new ArrayList<>();
            // file_objects carries FileObject entries whose paths keep the selection order, Docs
            // and then a.txt.
            for (FileObject object : (ArrayList<FileObject>) intent.getSerializableExtra("file_objects")) paths.add(object.path);
            assertEquals(Arrays.asList(new File(folders[tab], "Docs").getPath(), new File(folders[tab], "a.txt").getPath()), paths);
            // Handing off to the zip screen ends the action mode.
            assertNull(modeOf(tab));
        }
    }

    @Test
    public void shareSendsTheChosenFiles() {
        MainNavActivity activity = startMain();
        for (int tab = 0; tab < 2; tab++) {
            act(select(shown(activity, tab), tab, "a.txt", "b.txt"), R.id.action_share);
            // Sharing goes through a chooser that wraps a send-multiple intent, whose streams are
            // the files' Uris in selection order.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            assertEquals(Arrays.asList(Utils.getUri(activity, new File(folders[tab], "a.txt").getPath()),
                    Utils.getUri(activity, new File(folders[tab], "b.txt").getPath())),
                    send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void copyThenPasteIntoTheOtherTabKeepsTakenNames() throws IOException {
        MainNavActivity activity = startMain();
        for (int tab = 0; tab < 2; tab++) {
            int other = 1 - tab;
            // The other tab's folder is set up so that a.txt and Docs are missing and b.txt
            // already exists with 3 bytes.
            file(folders[other], "b.txt", 3);
            new File(folders[other], "a.txt").delete();
            utils.FileUtils.delete(activity, new File(folders[other], "Docs").getPath(), null, false);
            act(select(shown(activity, tab), tab, "Docs", "a.txt", "b.txt"), R.id.action_copy);
            assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
            // The copy keeps all three chosen entries in MainNavActivity's static list and shows
            // the paste item.
            assertEquals(3, MainNavActivity.copiedFiles.size());
            assertTrue(MainNavActivity.pasteItem.isVisible());

            RecyclerView target = shown(activity, other);
            // Waits for the other tab to finish loading before pasting.
            idleUntil(Host::tabsLoaded);
            clickOption(activity, R.id.action_paste);
            idleUntil(Host::tabsLoaded);
            // Pasting hides the paste item again.
            assertFalse(MainNavActivity.pasteItem.isVisible());
            assertEquals(10, new File(folders[other], "Docs/one.txt").length());
            assertEquals(20, new File(folders[other], "a.txt").length());
            // b.txt keeps its 3 bytes because the taken name is not overwritten. In the first pass
            // the source b.txt is 30 bytes, so an overwrite would show.
            assertEquals(3, new File(folders[other], "b.txt").length());
            row(target, "a.txt");
        }
    }

    /** Chooses the entry, opens the rename dialog (showing its name), types the new one and presses the button. */
    private static void rename(RecyclerView list, int tab, String name, String typed, int button) {
        act(select(list, tab, name), R.id.action_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.etRename);
        // The rename field opens holding the entry's current name.
        assertEquals(name, field.getText().toString());
        field.setText(typed);
        dialog.findViewById(button).performClick();
        idle();
        // The dialog closes after either button.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameChangesTheNameOnDiskAndInTheList() {
        MainNavActivity activity = startMain();
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView list = shown(activity, tab);
            rename(list, tab, "a.txt", "c.txt", R.id.btnOk);
            assertTrue(new File(folders[tab], "c.txt").isFile());
            assertFalse(new File(folders[tab], "a.txt").exists());
            // Tapping the renamed row opens it, so the started intent's data is the Uri of the new
            // path.
            row(list, "c.txt").performClick();
            assertEquals(Utils.getUri(activity, new File(folders[tab], "c.txt").getPath()),
                    shadowOf(activity).getNextStartedActivity().getData());

            // An empty name with OK closes the dialog and keeps c.txt.
            rename(list, tab, "c.txt", "", R.id.btnOk);
            assertTrue(new File(folders[tab], "c.txt").isFile());
            // Cancel leaves c.txt in place even with d.txt typed.
            rename(list, tab, "c.txt", "d.txt", R.id.btnCancel);
            assertTrue(new File(folders[tab], "c.txt").isFile());
            assertFalse(new File(folders[tab], "d.txt").exists());
            row(list, "c.txt");
        }
    }

    @Test
    public void deleteRemovesTheChosenFromDiskAndList() {
        MainNavActivity activity = startMain();
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView list = shown(activity, tab);
            act(select(list, tab, "Docs", "a.txt"), R.id.action_delete);
            // Cancelling the confirm dialog deletes nothing and keeps the selection mode open,
            // which the next step relies on.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
            assertTrue(new File(folders[tab], "a.txt").exists());
            // Counted after the cancel, so the drop below is just the two deleted entries.
            int before = rows(list).size();

            act(modeOf(tab), R.id.action_delete);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
            idle();
            assertFalse(new File(folders[tab], "Docs").exists());
            assertFalse(new File(folders[tab], "a.txt").exists());
            assertEquals(before - 2, rows(list).size());
        }
        // Tab 1 now holds only b.txt and the two archives, so deleting them empties its folder and
        // the empty text shows.
        RecyclerView list = shown(activity, 1);
        act(select(list, 1, "b.txt", "plain.zip", "secret.zip"), R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        View page = activity.findViewById(R.id.pageZip);
        assertEquals(View.VISIBLE, page.findViewById(R.id.llEmpty).getVisibility());
        assertEquals("This folder is empty", text(page, R.id.tvEmpty));
    }
}
