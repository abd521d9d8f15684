/*
 * Checks the main screen's two folder tabs: tab 0 is a file explorer starting at the storage root,
 * and tab 1 shows the MyZipFiles folder. Both run on a small tree of files with set byte sizes
 * built before each test. Tests tap rows, press back and use the options menu, then wait until
 * both tabs have loaded before reading row names, row texts, tab titles, the path text and the
 * home icon. Paths, tab names, sort order, storage choice and the notify setting are read back
 * from the shared preferences, and a new main activity must show the saved state. Sorting and
 * path-up are also called directly on the static adapters that startMain creates.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import common.util.Utils;
import objects.FileObject;
import settings.NotifySettings;

@RunWith(RobolectricTestRunner.class)
public class FolderTabsTest {

    private File docs;
    private File zips;
    private File sub;

    @Before
    public void makeFolders() throws IOException {
        // Sizes are picked so totals are easy to check: Docs holds 1024 + 10 = 1034 bytes and
        // MyZipFiles holds 300 + 4096 = 4396.
        docs = folder(storage(), "Docs");
        file(folder(docs, "inner"), "deep.txt", 10);
        file(docs, "one.txt", 1024);
        file(storage(), "a.txt", 1536);
        zips = folder(storage(), "MyZipFiles");
        sub = folder(zips, "Sub");
        file(sub, "x.txt", 300);
        file(zips, "big.bin", 4096);
    }

    /**
     * Tapping a folder row reloads the tabs, so each open waits for tabsLoaded before the next
     * read.
     */
    private static void openRow(MainNavActivity activity, int page, String name) {
        row(list(activity, page), name).performClick();
        idleUntil(Host::tabsLoaded);
    }


    @Test
    public void tapOnFolderOpensItInBothTabs() {
        MainNavActivity activity = startMain();
        View explorer = activity.findViewById(R.id.pageExplorer);
        View zip = activity.findViewById(R.id.pageZip);
        // ic_home marks a tab at its home path; once a subfolder is open, the same view shows
        // ic_folder.
        assertEquals(R.drawable.ic_home, iconOf(explorer, R.id.ivHome));

        openRow(activity, R.id.pageExplorer, "Docs");
        // A folder row shows its total size and item count: inner holds only deep.txt, 10 bytes.
        assertEquals(Arrays.asList("inner | 10 B / 1 element", "one.txt | 1 KB"), rowTexts(list(activity, R.id.pageExplorer)));
        assertEquals("Docs", tabText(activity, 0));
        assertEquals(docs.getPath(), text(explorer, R.id.tvPath));
        assertEquals(R.drawable.ic_folder, iconOf(explorer, R.id.ivHome));

        // Each tab keeps its own path: opening Sub in tab 1 leaves tab 0 on Docs. A new activity
        // restores both titles and the Sub listing from the saved state.
        selectTab(activity, 1);
        assertEquals(View.GONE, explorer.getVisibility());
        assertEquals(View.VISIBLE, zip.getVisibility());
        assertEquals(R.drawable.ic_home, iconOf(zip, R.id.ivHome));
        openRow(activity, R.id.pageZip, "Sub");
        assertEquals(Arrays.asList("x.txt | 300 B"), rowTexts(list(activity, R.id.pageZip)));
        assertEquals("Sub", tabText(activity, 1));
        assertEquals(sub.getPath(), text(zip, R.id.tvPath));
        assertEquals(R.drawable.ic_folder, iconOf(zip, R.id.ivHome));

        MainNavActivity again = startMain();
        assertEquals("Docs", tabText(again, 0));
        assertEquals("Sub", tabText(again, 1));
        assertEquals(Arrays.asList("x.txt | 300 B"), rowTexts(list(again, R.id.pageZip)));
    }

    @Test
    public void backKeyGoesUpUntilTheHomePath() {
        MainNavActivity activity = startMain();
        selectTab(activity, 1);
        openRow(activity, R.id.pageZip, "Sub");
        // Back goes to the parent folder of the shown tab only.
        activity.onBackPressed();
        idleUntil(Host::tabsLoaded);
        assertEquals("MyZipFiles", tabText(activity, 1));
        assertEquals(Arrays.asList("Sub", "big.bin"), names(list(activity, R.id.pageZip)));

        selectTab(activity, 0);
        openRow(activity, R.id.pageExplorer, "Docs");
        openRow(activity, R.id.pageExplorer, "inner");
        activity.onBackPressed();
        idleUntil(Host::tabsLoaded);
        assertEquals("Docs", tabText(activity, 0));
        assertEquals(docs.getPath(), text(activity.findViewById(R.id.pageExplorer), R.id.tvPath));
        // At the explorer's home path the tab title is the storage folder's name, stored under
        // tab_explorer_name. One more back then finishes the activity.
        activity.onBackPressed();
        idleUntil(Host::tabsLoaded);
        assertEquals(storage().getName(), tabText(activity, 0));
        assertEquals(storage().getName(), prefs().getString("tab_explorer_name", null));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersTheShownTabByNameOrSize() {
        MainNavActivity activity = startMain();
        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.action_search).getActionView();
        RecyclerView explorer = list(activity, R.id.pageExplorer);
        // The query is matched against the name and the size text regardless of case. "a.t" hits
        // only a.txt, and "1 kb" hits Docs (1034 bytes) but neither a.txt nor MyZipFiles.
        search.setQuery("a.t", false);
        idleUntil(() -> rows(explorer).size() == 1);
        assertEquals(Arrays.asList("a.txt"), names(explorer));
        search.setQuery("1 kb", false);
        idleUntil(() -> names(explorer).equals(Arrays.asList("Docs")));
        search.setQuery("", false);
        idleUntil(() -> rows(explorer).size() == 3);

        selectTab(activity, 1);
        RecyclerView zip = list(activity, R.id.pageZip);
        search.setQuery("sub", false);
        idleUntil(() -> rows(zip).size() == 1);
        assertEquals(Arrays.asList("Sub"), names(zip));
        // Searching in tab 1 filters only that tab; the explorer tab still shows its three rows.
        assertEquals(3, rows(explorer).size());
    }

    @Test
    public void sortDialogSavesTheOrderAndReloadsBothTabs() {
        MainNavActivity activity = startMain();
        clickOption(activity, R.id.action_sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbFileName)).isChecked());
        // Picking a radio button closes the dialog at once, stores its id as order_by_id and
        // reloads both tabs.
        dialog.findViewById(R.id.rbFileSize).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(R.id.rbFileSize, prefs().getInt("order_by_id", 0));
        idleUntil(Host::tabsLoaded);
        // By size, folders come first, larger first: MyZipFiles (4396 bytes) before Docs (1034),
        // then the only file.
        assertEquals(Arrays.asList("MyZipFiles", "Docs", "a.txt"), names(list(activity, R.id.pageExplorer)));
        assertEquals(Arrays.asList("Sub", "big.bin"), names(list(activity, R.id.pageZip)));

        clickOption(activity, R.id.action_sort);
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbFileSize)).isChecked());
    }

    /**
     * Builds an entry by hand with just the fields the sort orders read. The extension is
     * everything after the first dot, so "E.txt" gives "txt", and folders get an empty one.
     */
    private static FileObject entry(String name, boolean folder, int folderItems, long size, long modified) {
        FileObject object = new FileObject();
        object.name = name;
        object.isFolder = folder;
        object.isFile = !folder;
        object.extension = folder ? "" : name.substring(name.indexOf('.') + 1);
        object.folderItems = folderItems;
        object.longSize = size;
        object.lastModified = modified;
        return object;
    }

    /**
     * Sorts five entries that mix upper- and lower-case names, two folders and three files, and
     * returns the names in their new order. Ties fall back to the input order E.txt, d.apk, c.zip.
     */
    private static List<String> sortedNames(java.util.function.Consumer<ArrayList<FileObject>> sort) {
        ArrayList<FileObject> list = new ArrayList<>(Arrays.asList(entry("E.txt", false, 0, 20, 0),
                entry("dirA", true, 1, 10, 3), entry("d.apk", false, 0, 5, 4), entry("c.zip", false, 0, 100, 2),
                entry("dirB", true, 5, 50, 1)));
        sort.accept(list);
        List<String> names = new ArrayList<>();
        for (FileObject object : list) names.add(object.name);
        return names;
    }

    @Test
    public void fiveSortOrdersKeepFoldersFirstInBothTabs() {
        startMain();
        int[] orders = {R.id.rbFileName, R.id.rbFileSize, R.id.rbFolderItems, R.id.rbFileExtension, R.id.rbFileLastModified};
        // Traced from the entries: by name, ignoring case, d.apk comes before E.txt. By size,
        // largest comes first (dirB 50 over dirA 10, then 100, 20, 5). By folder items, dirB's 5
        // comes before dirA's 1, while the files, all 0, keep their input order. By extension, the
        // two empty folder extensions keep input order, then come apk, txt, zip. By last modified,
        // oldest comes first (dirB 1 before dirA 3, then 0, 2, 4).
        String[][] expected = {
                {"dirA", "dirB", "c.zip", "d.apk", "E.txt"},
                {"dirB", "dirA", "c.zip", "E.txt", "d.apk"},
                {"dirB", "dirA", "E.txt", "d.apk", "c.zip"},
                {"dirA", "dirB", "d.apk", "E.txt", "c.zip"},
                {"dirB", "dirA", "E.txt", "c.zip", "d.apk"}};
        for (int i = 0; i < orders.length; i++) {
            // sortBy reads order_by_id when called, so the value is committed before each pair of
            // calls, and both adapters must give the same order.
            prefs().edit().putInt("order_by_id", orders[i]).commit();
            assertEquals(Arrays.asList(expected[i]), sortedNames(MainNavActivity.fileExplorerAdapter::sortBy));
            assertEquals(Arrays.asList(expected[i]), sortedNames(MainNavActivity.myZipFolderAdapter::sortBy));
        }
    }

    @Test
    public void storageDialogPointsTabZeroAtTheRoot() {
        MainNavActivity activity = startMain();
        // Choosing system memory sets both the home path and the current path of tab 0 to "/", so
        // the tab lists the file system root, which includes the first folder of the storage path.
        clickOption(activity, R.id.action_storage);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbInteralStorage)).isChecked());
        dialog.findViewById(R.id.rbSystemMemory).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(R.id.rbSystemMemory, prefs().getInt("select_storage_id", 0));
        assertEquals("/", prefs().getString("file_explorer_home_path", null));
        assertEquals("/", prefs().getString("file_explorer_path", null));
        idleUntil(Host::tabsLoaded);
        View page = activity.findViewById(R.id.pageExplorer);
        assertEquals("/", text(page, R.id.tvPath));
        assertEquals(R.drawable.ic_home, iconOf(page, R.id.ivHome));
        assertTrue(names(list(activity, R.id.pageExplorer)).contains(storage().getPath().split("/")[1]));
    }

    @Test
    public void notRootedTextOnlyInTabZeroUnderSystemMemory() {
        // Both saved paths point at folders created empty. Under system memory, tab 0 shows the
        // no-root text for its empty listing, while tab 1 still shows the plain empty text.
        prefs().edit().putInt("select_storage_id", R.id.rbSystemMemory)
                .putString("file_explorer_path", folder(storage(), "Empty").getPath())
                .putString("my_zip_folder_path", folder(zips, "None").getPath()).commit();
        MainNavActivity activity = startMain();
        assertEquals("This folder can't be read without root", text(activity.findViewById(R.id.pageExplorer), R.id.tvEmpty));
        assertEquals("This folder is empty", text(activity.findViewById(R.id.pageZip), R.id.tvEmpty));
    }

    @Test
    public void pathUpFallsBackToTheHomePathWithoutAParent() {
        startMain();
        // When the path has a parent, path-up gives that parent: Docs goes to storage and Sub to
        // MyZipFiles.
        prefs().edit().putString("file_explorer_path", docs.getPath()).putString("my_zip_folder_path", sub.getPath()).commit();
        assertEquals(storage().getPath(), MainNavActivity.fileExplorerAdapter.getPathUpDirectory());
        assertEquals(zips.getPath(), MainNavActivity.myZipFolderAdapter.getPathUpDirectory());
        // "/" has no parent, so tab 0 falls back to its saved home path and tab 1 to the
        // MyZipFiles folder.
        prefs().edit().putString("file_explorer_path", "/").putString("my_zip_folder_path", "/")
                .putString("file_explorer_home_path", docs.getPath()).commit();
        assertEquals(docs.getPath(), MainNavActivity.fileExplorerAdapter.getPathUpDirectory());
        assertEquals(zips.getPath(), MainNavActivity.myZipFolderAdapter.getPathUpDirectory());
    }

    @Test
    public void notifyItemShowsAndStoresTheSetting() {
        MainNavActivity activity = startMain();
        MenuItem notify = optionsMenu(activity).findItem(R.id.action_notify);
        // Notify starts unchecked. Each click flips both the check mark and the value
        // NotifySettings reads, and a new activity shows the stored value.
        assertFalse(notify.isChecked());
        clickOption(activity, R.id.action_notify);
        assertTrue(notify.isChecked());
        assertTrue(new NotifySettings(activity).isNotifyEnabled());
        assertTrue(optionsMenu(startMain()).findItem(R.id.action_notify).isChecked());
        clickOption(activity, R.id.action_notify);
        assertFalse(new NotifySettings(activity).isNotifyEnabled());
    }

    /** An APK of this app's own package, installed with an icon in the host's package manager. */
    private static Drawable ownApkInstalled(File folder) throws IOException {
        // Reads target/resources.apk relative to the working directory; Files.copy fails if
        // self.apk already exists in the folder.
        Files.copy(new File("target/resources.apk").toPath(), new File(folder, "self.apk").toPath());
        Drawable icon = new ColorDrawable(Color.RED);
        // The icon is set for the package name, so the row's icon can be compared by identity with
        // assertSame.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon("com.magdalm.unzipfiles", icon);
        return icon;
    }

    private static Intent tap(MainNavActivity activity, int page, String name) {
        row(list(activity, page), name).performClick();
        // Opening a file completes after the tap, so tap waits for a started activity and then
        // removes it, leaving the queue empty for the next tap.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tapOpensFilesByType() throws Exception {
        // Both folders get the same three files, so every type is checked once from each tab.
        for (File folder : new File[]{storage(), zips}) {
            try (ZipFile zip = new ZipFile(new File(folder, "arch.zip"))) {
                zip.addFile(new File(storage(), "a.txt"));
            }
            file(folder, "tool.apk", 100);
            file(folder, "notes.txt", 5);
        }
        ownApkInstalled(storage());
        File unpacked = folder(storage(), "unpacked");
        // game.xapk holds game.apk at its top plus an Android/obb/com.game folder with main.obb;
        // obb.xapk holds only the obb folder.
        file(unpacked, "game.apk", 50);
        file(folder(unpacked, "Android/obb/com.game"), "main.obb", 7);
        try (ZipFile xapk = new ZipFile(new File(storage(), "game.xapk"))) {
            xapk.addFile(new File(unpacked, "game.apk"));
            xapk.addFolder(new File(unpacked, "Android"));
        }
        try (ZipFile xapk = new ZipFile(new File(storage(), "obb.xapk"))) {
            xapk.addFolder(new File(unpacked, "Android"));
        }
        // An Android folder already sits at the storage root, where main.obb is checked for below.
        folder(storage(), "Android");
        MainNavActivity activity = startMain();

        int[] pages = {R.id.pageExplorer, R.id.pageZip};
        File[] folders = {storage(), zips};
        for (int i = 0; i < 2; i++) {
            Intent intent = tap(activity, pages[i], "arch.zip");
            assertEquals(UnzipActivity.class.getName(), intent.getComponent().getClassName());
            // A zip opens UnzipActivity with the tapped file passed as the parcelable file_object.
            assertEquals(new File(folders[i], "arch.zip").getPath(), ((FileObject) intent.getParcelableExtra("file_object")).path);
            intent = tap(activity, pages[i], "tool.apk");
            // An apk is opened with ACTION_VIEW as a package archive through the app's content
            // URI. A text file gets text/plain and a URI under the app's provider authority.
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals(Utils.getUri(activity, new File(folders[i], "tool.apk").getPath()), intent.getData());
            intent = tap(activity, pages[i], "notes.txt");
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("text/plain", intent.getType());
            assertEquals("com.magdalm.unzipfiles.provider", intent.getData().getAuthority());
        }

        Intent intent = tap(activity, R.id.pageExplorer, "self.apk");
        // An apk of this app's own package opens MainNavActivity instead of an install.
        assertEquals(MainNavActivity.class.getName(), intent.getComponent().getClassName());

        intent = tap(activity, R.id.pageExplorer, "game.xapk");
        // The xapk is unpacked to a game folder beside it and game.apk is offered for install.
        // main.obb ends up under storage's Android/obb path, and no Android folder stays inside
        // game.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Utils.getUri(activity, new File(storage(), "game/game.apk").getPath()), intent.getData());
        assertTrue(new File(storage(), "Android/obb/com.game/main.obb").isFile());
        assertFalse(new File(storage(), "game/Android").exists());

        View progress = activity.findViewById(R.id.progressBar);
        // obb.xapk has no apk to offer; the test only waits for the progress bar to stop being
        // visible and checks no intent.
        row(list(activity, R.id.pageExplorer), "obb.xapk").performClick();
        idleUntil(() -> progress.getVisibility() != View.VISIBLE);
    }

    @Test
    public void apkRowShowsTheInstalledAppsIcon() throws Exception {
        Drawable icon = ownApkInstalled(storage());
        file(storage(), "tool.apk", 100);
        MainNavActivity activity = startMain();
        RecyclerView explorer = list(activity, R.id.pageExplorer);
        // An apk whose package is installed shows the very drawable registered for that package.
        // An apk of no installed package shows the ic_apk resource.
        assertSame(icon, ((ImageView) row(explorer, "self.apk").findViewById(R.id.ivFileIcon)).getDrawable());
        assertEquals(R.drawable.ic_apk, iconOf(row(explorer, "tool.apk"), R.id.ivFileIcon));
    }
}
