/*
 * Hosts two pages under a TabLayout, a file explorer and the app's zip folder, and shows only the
 * page whose tab is selected. Each page is a RecyclerView with its own adapter. The adapters, the
 * copied-file list and the paste menu item sit in static fields, so other screens and helpers can
 * reload the tabs through refreshTabs or reach the zip folder adapter directly. Menu choices are
 * kept in the package-named SharedPreferences: the sort order, the storage home, the tab titles
 * and the notify flag. Paste, back and search all act on whichever tab is shown.
 */
package com.magdalm.unzipfiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.IntConsumer;

import app.files.FileAdapter;
import app.files.FileExplorerAdapter;
import objects.FileObject;
import settings.NotifySettings;
import utils.FileUtils;

/**
 * The start: two tabs, the file explorer (tab 0) and the app's own zip folder (tab 1), one page
 * each, with search, sort, storage, notify, paste and the apps screens in the options menu.
 */
public class MainNavActivity extends AppCompatActivity {

    /**
     * Entries waiting to be pasted. The list is reset to empty on each onCreate, and the paste
     * item is shown only while it holds something.
     */
    public static ArrayList<FileObject> copiedFiles;
    /**
     * The paste menu item, kept so paste can hide it. It stays null until the options menu is
     * built.
     */
    @SuppressLint("StaticFieldLeak")
    public static MenuItem pasteItem;
    @SuppressLint("StaticFieldLeak")
    public static FileAdapter myZipFolderAdapter;
    @SuppressLint("StaticFieldLeak")
    public static FileExplorerAdapter fileExplorerAdapter;

    private TabLayout tabLayout;
    /**
     * Pages are in tab order: index 0 goes with tab 0 and index 1 with tab 1, which the tab
     * listener relies on.
     */
    private View[] pages;
    private SharedPreferences prefs;
    private NotifySettings notifySettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav);
        setSupportActionBar(findViewById(R.id.toolbar));
        copiedFiles = new ArrayList<>();
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        notifySettings = new NotifySettings(this);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        tabLayout = findViewById(R.id.tabLayout);
        // Tab titles come back from the names that onBackPressed stored, falling back to the
        // default strings.
        tabLayout.addTab(tabLayout.newTab().setText(prefs.getString("tab_explorer_name", getString(R.string.tab_explorer))));
        tabLayout.addTab(tabLayout.newTab().setText(prefs.getString("tab_zip_name", getString(R.string.tab_zip))));
        pages = new View[]{findViewById(R.id.pageExplorer), findViewById(R.id.pageZip)};

        // Both adapters share the one progress bar and the tab layout.
        fileExplorerAdapter = new FileExplorerAdapter(this, pages[0].findViewById(R.id.llEmpty),
                pages[0].findViewById(R.id.tvEmpty), pages[0].findViewById(R.id.tvPath),
                pages[0].findViewById(R.id.ivHome), 0, tabLayout, progressBar);
        showIn(pages[0], fileExplorerAdapter);
        myZipFolderAdapter = new FileAdapter(this, pages[1].findViewById(R.id.llEmpty),
                pages[1].findViewById(R.id.tvEmpty), pages[1].findViewById(R.id.tvPath),
                pages[1].findViewById(R.id.ivHome), 1, tabLayout, progressBar);
        showIn(pages[1], myZipFolderAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shows the selected tab's page and hides the other; no other code in this class
                // changes page visibility.
                for (int i = 0; i < pages.length; i++) {
                    pages[i].setVisibility(i == tab.getPosition() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showIn(View page, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = page.findViewById(R.id.rvFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /** Puts menu_search into the menu; its SearchView filters through the given adapter. */
    public static void addSearch(Activity activity, Menu menu, Filterable filterable) {
        // The menu is inflated first so the action_search item exists to be looked up.
        activity.getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submit returns false so the SearchView keeps its default handling. Every text change,
        // including clearing back to empty, filters again.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // getFilter is asked on every change rather than once, so a Filterable whose
                // answer varies, as in onCreateOptionsMenu, follows the current choice.
                filterable.getFilter().filter(text);
                return true;
            }
        });
    }

    /** Reloads both tabs in the folders they show. */
    public static void refreshTabs() {
        // The null checks let other screens call this before the adapters exist. Each tab reloads
        // in its current folder.
        if (fileExplorerAdapter != null)
            fileExplorerAdapter.refreshData(fileExplorerAdapter.getPathForTab(0));
        if (myZipFolderAdapter != null)
            myZipFolderAdapter.refreshData(myZipFolderAdapter.getSavedPath(1));
    }

    private boolean explorerShown() {
        // Any position other than 1, including -1 when no tab is selected, counts as the explorer.
        return tabLayout.getSelectedTabPosition() != 1;
    }

    /** The folder that the shown tab lists. */
    private String shownPath() {
        return explorerShown() ? fileExplorerAdapter.getPathForTab(0) : myZipFolderAdapter.getSavedPath(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Filterable has a single method, so this lambda picks the shown tab's filter at each
        // keystroke.
        addSearch(this, menu, () -> explorerShown() ? fileExplorerAdapter.getFilter() : myZipFolderAdapter.getFilter());
        getMenuInflater().inflate(R.menu.menu_main, menu);
        pasteItem = menu.findItem(R.id.action_paste);
        // The item is hidden until something has been copied; paste hides it again.
        pasteItem.setVisible(!copiedFiles.isEmpty());
        // The check box mirrors the stored notify flag each time the menu is built.
        menu.findItem(R.id.action_notify).setChecked(notifySettings.isNotifyEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_paste) {
            paste();
        } else if (id == R.id.action_sort) {
            // The sort choice is stored under order_by_id, and then both tabs reload in place.
            showChoiceDialog(R.layout.alert_dialog_sort, "order_by_id", R.id.rbFileName, checked -> refreshTabs());
        } else if (id == R.id.action_storage) {
            showChoiceDialog(R.layout.alert_dialog_storage, "select_storage_id", R.id.rbInteralStorage, checked -> {
                // The system memory choice makes the root "/" the explorer home; any other choice
                // uses external storage.
                String home = checked == R.id.rbSystemMemory ? "/" : FileUtils.getExternalStorage();
                // Both the home and the current explorer path move to the new storage, so back
                // navigation stops there.
                prefs.edit().putString("file_explorer_home_path", home).putString("file_explorer_path", home).apply();
                fileExplorerAdapter.refreshData(home);
            });
        } else if (id == R.id.action_notify) {
            // A checkable menu item doesn't toggle itself, so the state is flipped here and then
            // stored.
            item.setChecked(!item.isChecked());
            notifySettings.setNotifyEnabled(item.isChecked());
        } else if (id == R.id.action_installed_apps || id == R.id.action_system_apps) {
            // Installed apps map to type 0 and system apps to type 1, the values AppsActivity
            // reads.
            startActivity(new Intent(this, AppsActivity.class).putExtra("type", id == R.id.action_installed_apps ? 0 : 1));
        } else {
            // Unknown items go to the default handling, whose result is returned as is.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** A dialog of radio buttons: the one saved under key is checked; a choice is saved and closes it. */
    private void showChoiceDialog(int layout, String key, int defaultId, IntConsumer onChosen) {
        // The layout's root must be a RadioGroup. It is inflated without a parent because the
        // dialog holds it.
        RadioGroup group = (RadioGroup) getLayoutInflater().inflate(layout, null);
        // The button is checked before the listener is added, so restoring the stored choice
        // neither saves it, closes the dialog nor runs onChosen.
        group.check(prefs.getInt(key, defaultId));
        // The dialog is shown before the listener is set because the listener needs the dialog in
        // order to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(group).show();
        group.setOnCheckedChangeListener((radioGroup, checked) -> {
            // The value is saved and the dialog dismissed before onChosen runs, so the callback
            // already reads the new value.
            prefs.edit().putInt(key, checked).apply();
            dialog.dismiss();
            onChosen.accept(checked);
        });
    }

    /** Copies the copied entries into the shown tab's folder; a name that is taken is left alone. */
    private void paste() {
        String folder = shownPath();
        for (FileObject fileObject : copiedFiles) {
            // Each entry keeps its own name in the target folder; for example, /a/b.txt pasted
            // into /c becomes /c/b.txt.
            File target = new File(folder, fileObject.name);
            if (!target.exists()) {
                try {
                    // Folders are copied with their contents. A copy that throws is passed over
                    // and the remaining entries still go.
                    FileUtils.copy(new File(fileObject.path), target);
                } catch (IOException ignored) {
                }
            }
        }
        pasteItem.setVisible(false);
        // Only the shown tab reloads, in the folder that was pasted into.
        if (explorerShown())
            fileExplorerAdapter.refreshData(folder);
        else
            myZipFolderAdapter.refreshData(folder);
    }

    /** Goes up one folder in the shown tab, and names the tab after it, until the tab's home path. */
    @Override
    public void onBackPressed() {
        boolean explorer = explorerShown();
        String path = shownPath();
        // Each tab has its own home: the explorer's stored home defaults to external storage, and
        // the zip tab's defaults to MyZipFiles.
        String home = explorer ? prefs.getString("file_explorer_home_path", FileUtils.getExternalStorage())
                : prefs.getString("my_zip_folder_home_path", FileUtils.getMyZipFilesPath());
        // Paths are compared ignoring case. At the home folder, the default back action closes the
        // screen.
        if (path.equalsIgnoreCase(home)) {
            super.onBackPressed();
            return;
        }
        String name;
        if (explorer) {
            // The name is read before upDirectory, while the adapter still stands in the current
            // folder.
            name = fileExplorerAdapter.getNameUpDirectory();
            fileExplorerAdapter.upDirectory();
        } else {
            name = myZipFolderAdapter.getNameUpDirectory();
            myZipFolderAdapter.upDirectory();
        }
        tabLayout.getTabAt(explorer ? 0 : 1).setText(name);
        // Stored so that onCreate gives the tab this title again.
        prefs.edit().putString(explorer ? "tab_explorer_name" : "tab_zip_name", name).apply();
    }
}
