/*
 * Drives the app list screen under Robolectric against three packages that are put into the shadow
 * package manager before each test, each backed by a real apk file of a set size under storage's
 * apks folder. Each test opens the screen from the main activity's options and waits for the
 * progress bar to go away. It then finds rows by their shown name and checks row text, search, the
 * per-row pop-up menu and the multi-select action mode. Zip, share and uninstall are checked by
 * what they leave behind: archives and copies under MyZipFiles, started intents, and the static
 * AppsActivity.appsChanged flag.
 */
package com.magdalm.unzipfiles;

import static com.magdalm.unzipfiles.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.files.AppListAdapter;
import common.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    /**
     * A fixed install time gives the same shown install date on every run. The update time is set
     * 86,400,000 ms (one day) later, so the two dates in the row text are one day apart.
     */
    private static final long NOV_14_2023_NOON = 1699963200000L;
    private PackageManager packageManager;
    private File zips;

    /**
     * Registers a package whose source and public source paths point at an apk file of apkBytes
     * bytes. That file's length is the only size given, so the size in the row comes from it.
     * flags decides whether the package counts as a system app.
     */
    private void install(String packageName, String label, String version, int apkBytes, int flags) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.firstInstallTime = NOV_14_2023_NOON;
        info.lastUpdateTime = NOV_14_2023_NOON + 86400000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir =
                file(folder(storage(), "apks"), packageName + ".apk", apkBytes).getPath();
        shadowOf(packageManager).installPackage(info);
    }

    @Before
    public void installPackages() throws IOException {
        packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        zips = folder(storage(), "MyZipFiles");
        // 2048 bytes shows as "2 Kb" and 3*1024*1024/2 = 1,572,864 bytes as "1.5 Mb". Only Sys
        // carries FLAG_SYSTEM, which is why it appears under system apps alone.
        install("com.example.alpha", "Alpha", "1.0", 2048, 0);
        install("com.example.beta", "Beta", "2.5", 3 * 1024 * 1024 / 2, 0);
        install("com.example.sys", "Sys", "9", 100, ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Taps the option, takes the AppsActivity started from the main activity, and waits for the
     * progress bar to become GONE, so tests read the list only after loading ends.
     */
    private static AppsActivity openApps(MainNavActivity main, int item) {
        clickOption(main, item);
        AppsActivity activity = startNext(main, AppsActivity.class);
        View progress = activity.findViewById(R.id.progressBar);
        idleUntil(() -> progress.getVisibility() == View.GONE);
        return activity;
    }

    private static RecyclerView apps(AppsActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static List<String> appNames(RecyclerView list) {
        return names(list, R.id.tvName);
    }

    /**
     * Matches the name text exactly and fails the test with the missing name rather than returning
     * null.
     */
    private static View app(RecyclerView list, String name) {
        for (View row : rows(list)) if (text(row, R.id.tvName).equals(name)) return row;
        throw new AssertionError("no app " + name);
    }

    @Test
    public void listsTheAppsOfEachTypeWithTheirDetails() {
        MainNavActivity main = startMain();
        AppsActivity activity = openApps(main, R.id.action_installed_apps);
        // Files is this app's own package, listed beside the two user packages; its open item
        // below starts MainNavActivity.
        assertEquals(Arrays.asList("Alpha", "Beta", "Files"), appNames(apps(activity)));
        View alpha = app(apps(activity), "Alpha");
        assertEquals("com.example.alpha", text(alpha, R.id.tvPackage));
        assertEquals("2 Kb Version 1.0", text(alpha, R.id.tvVersion));
        // Both dates come from the two times set in install, one day apart.
        assertEquals("Installed: 11/14/23 - Updated: 11/15/23", text(alpha, R.id.tvInstalledUpdated));
        assertEquals("1.5 Mb Version 2.5", text(app(apps(activity), "Beta"), R.id.tvVersion));
        AppsActivity system = openApps(main, R.id.action_system_apps);
        assertEquals(Arrays.asList("Sys"), appNames(apps(system)));
    }

    @Test
    public void searchMatchesNamePackageVersionOrSize() {
        AppsActivity activity = openApps(startMain(), R.id.action_installed_apps);
        RecyclerView list = apps(activity);
        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.action_search).getActionView();
        // Each pair is a query and the single row it must leave: part of a name, part of a
        // package, a version, and a size text matched regardless of case (Alpha shows "2 Kb").
        String[][] cases = {{"bet", "Beta"}, {"example.alpha", "Alpha"}, {"2.5", "Beta"}, {"2 kb", "Alpha"}};
        for (String[] c : cases) {
            search.setQuery(c[0], false);
            idleUntil(() -> appNames(list).equals(Arrays.asList(c[1])));
        }
        // Clearing the query must bring back all three rows.
        search.setQuery("", false);
        idleUntil(() -> rows(list).size() == 3);
    }

    /**
     * Takes the root view registered last with the window manager, which after a tap on a row's
     * menu button is the pop-up just shown, and finds its list.
     */
    private static ListView latestPopupList() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        return find(windows.getRootView(roots[roots.length - 1]), ListView.class);
    }

    /** Opens the row's pop-up menu and chooses the item. */
    private static Intent choose(AppsActivity activity, String app, int itemId) {
        app(apps(activity), app).findViewById(R.id.popUpMenu).performClick();
        idle();
        ListView menu = latestPopupList();
        // Items are matched by id, not position, so the menu order can change without breaking the
        // tests.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own menu choice started, or null if it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Another installed app, with an activity that takes the action on URIs of the scheme. */
    private void addHandler(String packageName, String action, String scheme) throws IOException {
        // FLAG_SYSTEM keeps the handler out of the installed-apps list, as the system-only listing
        // of Sys shows. The filter with the default category, the action and the scheme lets the
        // package manager resolve the intent the menu sends.
        install(packageName, packageName, "1", 10, ApplicationInfo.FLAG_SYSTEM);
        ComponentName component = new ComponentName(packageName, packageName + ".Handler");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void rowMenuOpensShowsInfoUninstallsAndShowsTheStorePage() throws IOException {
        addHandler("com.example.settings", "android.settings.APPLICATION_DETAILS_SETTINGS", "package");
        addHandler("com.example.store", Intent.ACTION_VIEW, "market");
        AppsActivity activity = openApps(startMain(), R.id.action_installed_apps);

        assertEquals(MainNavActivity.class.getName(), choose(activity, "Files", R.id.action_open).getComponent().getClassName());
        Intent info = choose(activity, "Alpha", R.id.action_app_info);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals(Uri.fromParts("package", "com.example.alpha", null), info.getData());
        // appsChanged stays false for the info screen and turns true only once an uninstall intent
        // has been started; onResume later clears it.
        assertFalse(AppsActivity.appsChanged);
        Intent delete = choose(activity, "Beta", R.id.action_delete);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.beta"), delete.getData());
        assertTrue(AppsActivity.appsChanged);
        // The store page uses the market scheme with the package name as the id query parameter.
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), choose(activity, "Alpha", R.id.action_play_store).getData());
    }

    @Test
    public void tapsChooseAppsAndSelectAllTogglesAll() {
        AppsActivity activity = openApps(startMain(), R.id.action_installed_apps);
        RecyclerView list = apps(activity);
        app(list, "Beta").performClick();
        ActionMode mode = adapterOf(activity).actionMode;
        // The title counts chosen rows over all rows, and zip is enabled while at least one row is
        // chosen.
        assertEquals("1/3", mode.getTitle());
        assertTrue(mode.getMenu().findItem(R.id.action_zip).isEnabled());
        app(list, "Beta").performClick();
        assertEquals("0/3", mode.getTitle());
        assertFalse(mode.getMenu().findItem(R.id.action_zip).isEnabled());
        // action_select acts as a toggle: from none chosen it picks all three, and a second press
        // clears them all.
        mode.getMenu().performIdentifierAction(R.id.action_select, 0);
        assertEquals("3/3", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_select, 0);
        assertEquals("0/3", mode.getTitle());
    }

    private static AppListAdapter adapterOf(AppsActivity activity) {
        return (AppListAdapter) apps(activity).getAdapter();
    }

    /**
     * Entry names are sorted so the check does not depend on the order the entries were written.
     */
    private static List<String> entries(File archive) throws IOException {
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive)) {
            for (FileHeader header : zip.getFileHeaders()) entries.add(header.getFileName());
        }
        Collections.sort(entries);
        return entries;
    }

    @Test
    public void zipPutsTheChosenApksIntoANewArchiveOnceWritingIsAllowed() throws IOException {
        MainNavActivity main = startMain();
        AppsActivity activity = openApps(main, R.id.action_installed_apps);
        RecyclerView list = apps(activity);
        app(list, "Alpha").performClick();
        app(list, "Beta").performClick();
        ActionMode mode = adapterOf(activity).actionMode;
        // Without the write permission the zip only asks for it, with request code 1001, and
        // creates no archive.
        mode.getMenu().performIdentifierAction(R.id.action_zip, 0);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(zips, "apps.zip").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View progress = activity.findViewById(R.id.progressBar);
        // A second run with the same apps makes apps_1.zip instead of overwriting apps.zip.
        // Entries are named by app label plus .apk, the tmp folder is left empty, and the action
        // mode ends. Because the mode ends, the loop picks both rows again whenever it is null.
        for (String name : new String[]{"apps.zip", "apps_1.zip"}) {
            if (adapterOf(activity).actionMode == null) {
                app(list, "Alpha").performClick();
                app(list, "Beta").performClick();
            }
            adapterOf(activity).actionMode.getMenu().performIdentifierAction(R.id.action_zip, 0);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // Also waits for the main activity's tabs, which reload after the zip, so the new
            // archive can be found in the zip tab at the end.
            idleUntil(() -> progress.getVisibility() == View.GONE && tabsLoaded());
            assertEquals(Arrays.asList("Alpha.apk", "Beta.apk"), entries(new File(zips, name)));
            assertEquals(0, new File(zips, "tmp").list().length);
            assertNull(adapterOf(activity).actionMode);
        }
        row(list(main, R.id.pageZip), "apps_1.zip");
    }

    @Test
    public void shareSendsCopiesOfTheChosenApks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppsActivity activity = openApps(startMain(), R.id.action_installed_apps);
        app(apps(activity), "Beta").performClick();
        adapterOf(activity).actionMode.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share ends after the tap returns, so the test waits until an activity has been started.
        // The send intent sits inside it as EXTRA_INTENT.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        File copy = new File(zips, "tmp/Beta.apk");
        assertEquals(Arrays.asList(Utils.getUri(activity, copy.getPath())), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The copy under MyZipFiles/tmp is named by the label and keeps the full 1,572,864-byte
        // length of Beta's apk.
        assertEquals(3 * 1024 * 1024 / 2, copy.length());
    }

    @Test
    public void uninstallAsksForEachChosenAppButThisOne() {
        AppsActivity activity = openApps(startMain(), R.id.action_installed_apps);
        RecyclerView list = apps(activity);
        app(list, "Alpha").performClick();
        app(list, "Files").performClick();
        // Files, this app, is skipped: only one delete intent, for Alpha, is started, and the next
        // call finds none.
        adapterOf(activity).actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("package:com.example.alpha"), delete.getData());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppsActivity.appsChanged);

        // Deleting the package and calling onResume acts out a return from the system uninstaller.
        // onResume clears the flag and reloads the list, so Alpha is gone once loading ends.
        shadowOf(packageManager).deletePackage("com.example.alpha");
        activity.onResume();
        assertFalse(AppsActivity.appsChanged);
        View progress = activity.findViewById(R.id.progressBar);
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Beta", "Files"), appNames(list));
    }
}
