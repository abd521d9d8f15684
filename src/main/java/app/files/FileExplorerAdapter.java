/*
 * Lists the entries of one folder in a RecyclerView for one of two tabs, opens an entry on tap,
 * and supports long-press multi-select with share, zip, unzip, copy, rename and delete through an
 * ActionMode. refreshData starts LoadFilesTask, which lists and sorts the folder off the UI thread
 * and fills both items (what is shown) and allItems (the unfiltered source for getFilter).
 * ComputeSizesTask then measures folders, re-sorts both lists and calls updateEmptyView, which
 * ends the load by clearing isLoading. Activity, lists, tab position, progress bar, action mode
 * and the newest adapter are held in static fields, so the static nested dialogs and
 * ExtractZipTask reach them without a reference. Each tab's current folder is kept in
 * SharedPreferences, written by savePath and read by getPathForTab.
 */
package app.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.magdalm.unzipfiles.MainNavActivity;
import com.magdalm.unzipfiles.R;
import com.magdalm.unzipfiles.UnzipActivity;
import com.magdalm.unzipfiles.ZipFileActivity;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import common.util.Utils;
import helpers.ActionMenuUtils;
import tools.AppManager;
import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import objects.FileObject;

/**
 * The raw RecyclerView.Adapter type is used; onCreateViewHolder always returns a FileViewHolder,
 * which onBindViewHolder casts back without checking.
 */
public class FileExplorerAdapter extends RecyclerView.Adapter implements Filterable
{
    /**
     * Shared by the static dialogs and ExtractZipTask; each constructor call overwrites it, so
     * they always work with the most recently constructed adapter's activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity activity;
    /**
     * Shown by the extract tasks and handed to FileUtils.delete by the delete dialog; the
     * constructor replaces it on each new adapter.
     */
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    /**
     * Tab 1 selects the zip folder keys in SharedPreferences; tab 0 and any other value select the
     * explorer keys in getPathForTab, and savePath likewise treats every value but 1 as the
     * explorer.
     */
    public static int tabPosition;
    @SuppressLint("StaticFieldLeak")
    public static FileExplorerAdapter instance = null;
    /**
     * The entries currently displayed, after filtering and sorting; getItemCount and every
     * selection count read this list, not allItems.
     */
    public static ArrayList<FileObject> items;
    /**
     * The unfiltered entries of the current folder; each filter pass reads from it, and it holds
     * the same FileObject references as items.
     */
    public static ArrayList<FileObject> allItems;
    /**
     * Non-null while multi-select is open; taps on rows then toggle selection instead of opening
     * the entry.
     */
    public static ActionMode actionMode;
    /**
     * Shown with emptyText by updateEmptyView and by the delete dialog whenever the list ends up
     * with no rows.
     */
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout emptyLayout;
    @SuppressLint("StaticFieldLeak")
    public static TextView emptyText;

    public ImageView homeIcon;
    public TabLayout tabLayout;
    /**
     * True from the start of refreshData until updateEmptyView; while true, refreshData ignores
     * new paths and getFilter hands out a filter that does nothing.
     */
    public boolean isLoading;
    public TextView pathText;
    /**
     * Toggle state for the select-all action; onActionItemClicked recomputes it from countSelected
     * before reading it, so a stale value here has no effect there.
     */
    public boolean selectAll = false;

    /**
     * Stores the views, replaces the shared static state, and immediately starts loading the
     * folder saved for the tab. Creating a second adapter replaces the lists and views the first
     * one was using.
     */
    public FileExplorerAdapter(AppCompatActivity activity, LinearLayout emptyLayout, TextView emptyText, TextView pathText, ImageView homeIcon, int tabPosition, TabLayout tabLayout, ProgressBar progressBar) {
        FileExplorerAdapter.activity = activity;
        FileExplorerAdapter.emptyText = emptyText;
        FileExplorerAdapter.emptyLayout = emptyLayout;
        this.pathText = pathText;
        this.homeIcon = homeIcon;
        FileExplorerAdapter.tabPosition = tabPosition;
        this.tabLayout = tabLayout;
        FileExplorerAdapter.progressBar = progressBar;
        // Fresh lists are assigned to the static fields, so anything still holding the previous
        // lists no longer sees what this adapter shows.
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        isLoading = false;

        // instance is set before refreshData so that anything started by the load can already
        // reach this adapter through it.
        instance = this;
        refreshData(getPathForTab(tabPosition));
    }

    /***************************************************************************************************/
    /*****************************************SISTÈM METODES********************************************/
    /***************************************************************************************************/

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // passed only for layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_file, parent,
                false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FileViewHolder viewHolder = ((FileViewHolder) holder);
        // When activity or items is null nothing is bound and no listeners are set, so the
        // recycled row keeps whatever it showed before.
        if (activity != null && items != null) {
            FileObject file = items.get(position);
            if (file != null) {
                //SET THE BACKGROUND COLOR AND THE ICON.
                if (!file.selected) {
                    // Both states set a color explicitly, because a recycled row would otherwise
                    // keep the previous entry's highlight.
                    viewHolder.selectedLayout.setBackgroundColor(Utils.getColor(activity, R.color.white));
                } else {
                    viewHolder.selectedLayout.setBackgroundColor(Utils.getColor(activity, R.color.steel));
                }
                // A thumbnail still loading for the row's earlier entry is cancelled first.
                Glide.with(activity).clear(viewHolder.iconView);
                // An idDrawable of -1 means the entry has no resource icon, so none is set here.
                if (file.idDrawable != -1) {
                    viewHolder.iconView.setImageDrawable(Utils.getDrawable(activity, file.idDrawable));
                }

                //SET THE THUMBNAIL.
                try {
                    // Only files whose extension FileUtils.isImageFile accepts get a thumbnail,
                    // loaded from the file path, center-cropped and cross-faded over the resource
                    // icon; any throw leaves the resource icon in place.
                    if (file.isFile && FileUtils.isImageFile(file.extension)) {
                        Glide.with(activity)
                                .load(new File(file.path))
                                .apply(RequestOptions.centerCropTransform())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(viewHolder.iconView);
                    }
                } catch (Throwable ignored) {

                }

                //SET THE FILE NAME.
                String fileName = String.valueOf(file.name);
                viewHolder.fileNameView.setText(fileName);

                //SET FILE SIZE.
                String numberElements = "";
                // folderItems picks the suffix: 1 uses the element string, above 1 the files
                // string, 0 or below adds nothing. For example size "2 MB" with 3 items shows "2
                // MB / 3 " followed by the files string, while 0 items leaves "2 MB " with a
                // trailing space.
                if (file.folderItems == 1) {
                    numberElements = "/ " + file.folderItems + " " + activity.getString(R.string.element);
                } else if (file.folderItems > 1) {
                    numberElements = "/ " + file.folderItems + " " + activity.getString(R.string.files);
                }
                String fileSize = file.size + " " + numberElements;
                viewHolder.fileSizeView.setText(fileSize);

                //SET THE APK ICON.
                if (file.extension.equalsIgnoreCase("apk")) {
                    // For APK files the icon AppManager finds for the package name read from the
                    // file replaces the row icon; when it returns null the earlier icon stays.
                    AppManager appManager = new AppManager(activity);
                    Drawable iconApk = appManager.getIcon(appManager.getPackageNameFromApkFile(file.path));
                    if (iconApk != null) {
                        viewHolder.iconView.setImageDrawable(iconApk);
                    }
                }

                // Both listeners are reattached on every bind, so each closure refers to the
                // holder, not to the entry it was bound with.
                viewHolder.itemView.setOnClickListener(v -> {
                    // The position is read at tap time, not bind time, because rows may have moved
                    // since binding. NO_POSITION means the holder has none.
                    if (activity != null && items != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION
                            && viewHolder.getAdapterPosition() < items.size()) {
                        // The entry is looked up again at tap time, so the tap acts on whatever
                        // the row shows now, even after a filter or reload.
                        FileObject item = items.get(viewHolder.getAdapterPosition());
                        if (item != null) {
                            // String.valueOf turns a null extension into the text "null", so the
                            // comparisons below on this local never throw.
                            String extension = String.valueOf(item.extension);
                            //Check if the long press options are displayed.
                            if (actionMode != null) {
                                // In selection mode a tap only flips the entry's selected flag;
                                // nothing is opened.
                                if (!item.selected) {
                                    item.selected = true;
                                } else {
                                    item.selected = false;
                                }
                                //Refresh current item to change background color
                                notifyItemChanged(viewHolder.getAdapterPosition());
                                //Update action mode with size of selection items
                                actionMode.setTitle(countSelected() + "/" + getItemCount());

                                //Manage options.
                                if (!anySelected()) {
                                    // With nothing selected every option from 0 to 5 is hidden,
                                    // but the mode stays open and the title reads 0 over the row
                                    // count.
                                    ActionMenuUtils.setItemVisible(actionMode, 0, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 2, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 3, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 4, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 5, false);
                                }
                                else {
                                    //By default.
                                    boolean selectOnlyZipFiles = false;

                                    //Check if there are two or more zip compressed files.
                                    int count = 0;
                                    // Counts selected entries whose extension equals zip ignoring
                                    // case; a count above 1 means two or more archives are
                                    // selected.
                                    for (int i = 0; i < getItemCount(); i++) {
                                        if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("zip")) {
                                            count++;
                                        }
                                    }
                                    if (count > 1) {
                                        selectOnlyZipFiles = true;
                                    }

                                    // Branch order matters: several zips, or zips mixed with other
                                    // entries, are checked before the all-non-zip and single-zip
                                    // cases. For example one zip plus one text file gives
                                    // countSelectedZip 1 and countSelectedNonZip 1, so this branch
                                    // hides options 0 and 1. Options 3 and 4 set by these branches
                                    // are overwritten by the two checks further down, so only 0,
                                    // 1, 2 and 5 keep what the branches set.
                                    if (selectOnlyZipFiles || (countSelectedZip() > 0 && countSelectedNonZip() > 0)) {
                                        ActionMenuUtils.setItemVisible(actionMode, 0, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 3, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 4, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                    } else if (countSelectedNonZip() > 0) {
                                        // Reached when no selected entry has a zip extension;
                                        // folders count as non-zip here.
                                        ActionMenuUtils.setItemVisible(actionMode, 0, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 3, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 4, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                    } else if (countSelectedZip() > 0) {
                                        // Reached only with exactly one selected zip and nothing
                                        // else, since two or more zips or any mix took the first
                                        // branch.
                                        ActionMenuUtils.setItemVisible(actionMode, 0, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 1, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 3, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 4, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                    } else if (item.isFile) {
                                        if (countSelectedZip() > 0 || item.extension.equalsIgnoreCase("zip")) {
                                            ActionMenuUtils.setItemVisible(actionMode, 0, false);
                                            ActionMenuUtils.setItemVisible(actionMode, 1, true);
                                        } else {
                                            ActionMenuUtils.setItemVisible(actionMode, 0, true);
                                            ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                        }

                                        ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 3, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 4, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                    } else if (item.isFolder) {
                                        ActionMenuUtils.setItemVisible(actionMode, 0, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 3, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 4, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                    }
                                }

                                //Option 3 is only shown when every selected item is a file.
                                if (anySelected()) {
                                    // This pass overrides whatever the branches above set for
                                    // option 3. It stops at the first selected item whose isFile is
                                    // false.
                                    boolean allAreFiles = true;
                                    int i = 0;
                                    while (i < getItemCount() && allAreFiles) {
                                        if (items.get(i).selected && !items.get(i).isFile) {
                                            allAreFiles = false;
                                        } else {
                                            ++i;
                                        }
                                    }

                                    if (allAreFiles) {
                                        ActionMenuUtils.setItemVisible(actionMode, 3, true);
                                    } else {
                                        ActionMenuUtils.setItemVisible(actionMode, 3, false);
                                    }
                                } else {
                                    ActionMenuUtils.setItemVisible(actionMode, 3, false);
                                }

                                //Option 4 is only shown when exactly one item is selected.
                                if (countSelected() == 1) {
                                    // This final check decides option 4 whatever the branches
                                    // above set for it.
                                    ActionMenuUtils.setItemVisible(actionMode, 4, true);
                                } else {
                                    ActionMenuUtils.setItemVisible(actionMode, 4, false);
                                }
                            } else {
                                // Outside selection mode a tap opens the entry: folders are
                                // navigated into, zips go to UnzipActivity, APKs are opened or
                                // installed, xapk files are extracted, and everything else goes to
                                // Utils.openFileWith.
                                if (item.isFolder) {
                                    //Change tab name
                                    TabLayout.Tab tabSelected = tabLayout.getTabAt(FileExplorerAdapter.getTabPosition());
                                    // getTabAt can return null for an index the TabLayout does not
                                    // have; the label is then left unchanged.
                                    if (tabSelected != null) {
                                        tabSelected.setText(item.name);
                                    }
                                    // The folder name is stored under tab_zip_name for tab 1 and
                                    // tab_explorer_name otherwise, matching the tab whose label
                                    // just changed.
                                    SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (FileExplorerAdapter.getTabPosition() == 1) {
                                        editor.putString("tab_zip_name", item.name);
                                    } else {
                                        editor.putString("tab_explorer_name", item.name);
                                    }
                                    editor.apply();
                                    // savePath runs before refreshData so the stored path already
                                    // names the new folder; getPathUpDirectory, getNameUpDirectory
                                    // and upDirectory all read that stored path.
                                    savePath(item.path);
                                    // If a load is still running, refreshData returns without
                                    // loading, while the label and path saved above stay changed.
                                    refreshData(item.path);
                                } else {
                                    if (extension.equalsIgnoreCase("zip")) {
                                        try {
                                            // The whole FileObject goes along as the file_object
                                            // extra; resolveActivity keeps startActivity from
                                            // running when no activity matches, and any throw is
                                            // ignored.
                                            Intent viewIntent = new Intent(activity, UnzipActivity.class);
                                            viewIntent.putExtra("file_object", item);
                                            if (viewIntent.resolveActivity(activity.getPackageManager()) != null) {
                                                activity.startActivity(viewIntent);
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                    } else if (extension.equalsIgnoreCase("apk")) {
                                        // A non-null icon from AppManager for the APK's package
                                        // name leads to opening that package; a null icon hands
                                        // the APK file to Utils.installApp.
                                        AppManager appManager = new AppManager(activity);
                                        String packageName = appManager.getPackageNameFromApkFile(item.path);
                                        Drawable icon = appManager.getIcon(packageName);
                                        if (icon != null) {
                                            Utils.openApp(activity, packageName);
                                        } else {
                                            Utils.installApp(activity, item.path);
                                        }
                                    } else if (extension.equalsIgnoreCase("xapk")) {
                                        // xapk archives are extracted on the thread pool by
                                        // ExtractApkTask, which then looks for an APK inside and
                                        // starts the move and install.
                                        new ExtractApkTask(item.path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        // Every other extension, including the text "null" from a
                                        // missing extension, goes to the generic open-with
                                        // handling.
                                        Utils.openFileWith(activity, item.path);
                                    }
                                }
                            }
                        }
                    }
                });

                // A long press starts selection mode with the pressed entry selected and sets the
                // menu for that entry's kind.
                viewHolder.itemView.setOnLongClickListener(v -> {
                    // Returning false leaves the long press unconsumed, so while a mode is already
                    // open a long press ends as an ordinary tap that toggles the row.
                    if (activity == null || items == null || actionMode != null
                            || viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    // The position is checked against the list size because the row may outlive a
                    // shrink of items.
                    if (viewHolder.getAdapterPosition() < items.size()) {
                        FileObject item = items.get(viewHolder.getAdapterPosition());
                        if (item != null) {
                            // The mode is closed here, and closing it clears every flag, so this
                            // normally selects the entry.
                            if (!item.selected) {
                                item.selected = true;
                            } else {
                                item.selected = false;
                            }
                            //Refresh current item to change background color.
                            notifyItemChanged(viewHolder.getAdapterPosition());
                            // startSupportActionMode calls onCreateActionMode, which inflates the
                            // menu, before returning, so the visibility calls below act on
                            // inflated items; a null return means no mode started.
                            actionMode = activity.startSupportActionMode(new ActionModeCallback());
                            if (actionMode != null) {
                                // Folders hide option 3; files show options 2, 3 and 5 with 0 and
                                // 1 swapped by the zip test. Option 4 keeps its inflated state in
                                // both cases.
                                if (item.isFolder) {
                                    ActionMenuUtils.setItemVisible(actionMode, 0, true);
                                    ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setItemVisible(actionMode, 3, false);
                                    ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                } else if (item.isFile) {
                                    // contains rather than equals, so any extension with zip
                                    // inside it counts here, unlike the equalsIgnoreCase tests
                                    // used after taps.
                                    if (item.extension.contains("zip")) {
                                        ActionMenuUtils.setItemVisible(actionMode, 0, false);
                                        ActionMenuUtils.setItemVisible(actionMode, 1, true);
                                    } else {
                                        ActionMenuUtils.setItemVisible(actionMode, 0, true);
                                        ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                    }

                                    ActionMenuUtils.setItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setItemVisible(actionMode, 3, true);
                                    ActionMenuUtils.setItemVisible(actionMode, 5, true);
                                }

                                //Update action mode with size of selection items
                                actionMode.setTitle(countSelected() + "/" + getItemCount());

                                // With the pressed entry just selected, countSelected is 1 and
                                // selectAll becomes true; the select-all action recomputes it
                                // before use anyway.
                                selectAll = countSelected() != 0;
                            }
                        }
                    }
                    // true consumes the long press, so no click follows it.
                    return true; //Set true to listener is in long mode.
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, which also makes every selection loop below run zero
        // times.
        return items == null ? 0 : items.size();
    }

    @Override
    public Filter getFilter() {
        // The choice is made when getFilter is called: while a load runs, the returned Filter
        // yields null results and publishes nothing, so the list stays as it is.
        if (!isLoading) {
            return new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint) {
                    // performFiltering runs on the Filter's worker thread, and it reads allItems
                    // there.
                    ArrayList<FileObject> filteredList = new ArrayList<>();
                    // The query and each name and size are lowercased with the default locale, so
                    // matching ignores case.
                    String filterPattern = constraint.toString().toLowerCase();

                    // An empty query restores every entry of allItems. For example the query "mb"
                    // keeps any entry whose size text contains it, such as "1.2 MB", as well as
                    // any name containing "mb".
                    if (!filterPattern.isEmpty()) {
                        for (FileObject item : allItems) {
                            String fileName = item.name.toLowerCase();
                            String fileSize = item.size.toLowerCase();
                            // An entry matches on a substring of either name or size.
                            if (fileName.contains(filterPattern) || fileSize.contains(filterPattern)) {
                                filteredList.add(item);
                            }
                        }
                    } else {
                        // The same FileObject references are copied, so selection flags carry over
                        // into the filtered view.
                        filteredList.addAll(allItems);
                    }

                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                public void publishResults(CharSequence constraint, FilterResults results) {
                    // The cast holds because performFiltering above always stores an ArrayList of
                    // FileObject.
                    ArrayList<FileObject> filteredResults = (ArrayList<FileObject>) results.values;

                    if (items != null && filteredResults != null) {
                        // Sorting again here lets a changed order_by_id preference take effect on
                        // the next filter without a reload.
                        sortBy(filteredResults); //SORT THE DATASET THAT WILL BE DISPLAYED
                        // Removal is notified with the old size before the new entries are
                        // inserted, so RecyclerView drops every old row and binds each new one.
                        int itemCount = items.size();
                        items.clear();
                        notifyItemRangeRemoved(0, itemCount);

                        //SEND THE NEWS FILTERED DATASET AND NOTIFY TO UPDATE THE RecyclerView.
                        items.addAll(filteredResults);
                        notifyItemRangeInserted(0, items.size());
                    }
                }
            };
        } else {
            return new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint) {
                    // Returning null results makes publishResults receive null, and this version
                    // ignores it.
                    return null;
                }

                @Override
                public void publishResults(CharSequence constraint, FilterResults results) {

                }
            };
        }
    }

    /**
     * Reads the saved folder for a tab: tab 1 uses my_zip_folder_path with
     * FileUtils.getMyZipFilesPath as default, tab 0 and any other value use file_explorer_path
     * with FileUtils.getExternalStorage as default.
     */
    public final String getPathForTab(int tabPosition) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        if (tabPosition == 0) {
            return preferences.getString("file_explorer_path", FileUtils.getExternalStorage());
        } else if (tabPosition == 1) {
            return preferences.getString("my_zip_folder_path", FileUtils.getMyZipFilesPath());
        }
        return preferences.getString("file_explorer_path", FileUtils.getExternalStorage());
    }

    /**
     * This writes the key that getPathForTab reads for the adapter's tab.
     */
    public final void savePath(String path) {
        // Preferences are the app's private file named after the package, the same file every
        // other key in this class uses.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Tab 1 writes my_zip_folder_path and every other tab writes file_explorer_path, the keys
        // getPathForTab reads.
        editor.putString(tabPosition == 1 ? "my_zip_folder_path" : "file_explorer_path", path);
        editor.apply();
    }

    /***************************************************************************************************/
    /***************************************+FUNCIONES****************************************************/
    /***************************************************************************************************/
    public ArrayList<FileObject> getDataSet() {
        // The live static list itself is returned, so callers that change it change what the
        // adapter shows.
        return items != null ? items : null;
    }

    /**
     * The parent of the saved folder is returned only when it is a non-empty path naming an
     * existing directory; otherwise the tab's home path is used, read from my_zip_folder_home_path
     * on tab 1 and file_explorer_home_path elsewhere. For example a saved
     * /storage/emulated/0/Download gives /storage/emulated/0, while a saved / has no parent and
     * gives the home path. Anything thrown gives null.
     */
    public String getPathUpDirectory() {
        try {
            File directoryBack = new File(getPathForTab(tabPosition));
            String path = null;
            if (directoryBack.getParent() != null && !directoryBack.getParent().isEmpty() &&
                    new File(directoryBack.getParent()).isDirectory()) {
                path = directoryBack.getParent();
            }

            //CHECK WHETHER IT HAS REACHED THE ROOT AND IN THIS WAY RETURN THE HOME PATH.
            if (path == null) {
                SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                if (tabPosition == 1) {
                    path = preferences.getString("my_zip_folder_home_path", FileUtils.getMyZipFilesPath());
                } else {
                    path = preferences.getString("file_explorer_home_path", FileUtils.getExternalStorage());
                }
            }
            return path;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Name of the saved folder's parent, or "" when there is none. For example /a/b gives "a", and
     * /a gives "" because the parent / has an empty name.
     */
    public String getNameUpDirectory() {
        File directoryBack = new File(getPathForTab(tabPosition));
        String returnName = "";

        if (directoryBack.getParent() != null) {
            directoryBack = new File(directoryBack.getParent());
            returnName = directoryBack.getName();
        }
        return returnName;
    }

    /**
     * Unlike getPathUpDirectory this uses the raw parent without checks; at a root getParent is
     * null, that null is saved, and refreshData then returns without loading.
     */
    public void upDirectory() {
        File directoryBack = new File(getPathForTab(tabPosition));
        savePath(directoryBack.getParent());
        refreshData(directoryBack.getParent());
    }

    public void refreshData(String path) {
        // The mode is closed before the isLoading check, so every call clears the selection even
        // when the load itself is skipped.
        closeActionMode();
        // A call while a load is running returns here; isLoading is cleared only by
        // updateEmptyView at the end of the load chain.
        if (activity != null && path != null && !isLoading) {
            isLoading = true;
            //Hide empty text until the content has been obtained.
            if (emptyLayout != null) {
                // The empty view is hidden now and shown again by updateEmptyView only if the
                // folder turns out to have no rows.
                emptyLayout.setVisibility(View.GONE);
            }

            //SI EL DIRECTORIO NO EXISTE, SE CREA EL DIRECTORIO, UNA VEZ CREADO AHORA SI
            //PROCEDERÁ A OBTENER LA LISTA DE ARCHIVOS.
            FileUtils.createFolder(path);

            //GET LIST OF FILES ASYNCHRONOUSLY
            new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);

            //SHOW THE CURRENT DIRECTORY PATH.
            if (pathText != null) {
                // The path text and home icon update at once, while the rows change later in
                // LoadFilesTask.onPostExecute.
                File directory = new File(path);
                if (homeIcon != null) {
                    SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    // Both tabs compare against file_explorer_home_path, ignoring case, to choose
                    // between the home and folder icons.
                    if (path.equalsIgnoreCase(preferences.getString("file_explorer_home_path", FileUtils.getExternalStorage()))) {
                        homeIcon.setImageResource(R.drawable.ic_home);
                    } else {
                        homeIcon.setImageResource(R.drawable.ic_folder);
                    }
                }
                pathText.setText(directory.getAbsolutePath());
            }
        }
    }

    /**
     * Sorts the list in place by the order chosen in the order_by_id preference, whose values are
     * radio button ids; anything thrown while sorting is ignored.
     */
    public void sortBy(ArrayList<FileObject> oldContent) {
        try {
            // Lists of zero or one entry are returned untouched. Collections.sort is stable, so
            // the second pass puts every entry whose isFolder is true ahead of the rest and keeps the
            // order from the first pass inside each group. For example, [b.txt, A/, a.txt, C/]
            // sorted by name gives [A/, a.txt, b.txt, C/], and the second pass gives [A/, C/,
            // a.txt, b.txt].
            if (oldContent.size() > 1) {
                //SORT DEPENDING ON THE FILTER.
                Collections.sort(oldContent, (fileObject, t1) -> {
                    //DEFAULT BY FILE NAME.
                    SharedPreferences pr = activity.getSharedPreferences(activity.getPackageName(),
                            Context.MODE_PRIVATE);

                    // The preference is read for every comparison; a missing value means name
                    // order, and an id matching none of the branches also falls back to name
                    // order.
                    if (pr.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileName) {
                        return fileObject.name.compareToIgnoreCase(t1.name);
                    } else {
                        if (pr.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileSize) {
                            // The arguments are swapped, so larger longSize comes first. The folder-items
                            // order below is likewise descending by folderItems.
                            return Long.compare(t1.longSize, fileObject.longSize);
                        } else {
                            if (pr.getInt("order_by_id", R.id.rbFileName) == R.id.rbFolderItems) {
                                return Integer.compare(t1.folderItems, fileObject.folderItems);
                            } else {
                                if (pr.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileExtension) {
                                    return fileObject.extension.compareToIgnoreCase(t1.extension);
                                } else {
                                    // This order is ascending by lastModified. Name and extension compare
                                    // case-insensitively.
                                    if (pr.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileLastModified) {
                                        return Long.compare(fileObject.lastModified, t1.lastModified);
                                    } else {
                                        return fileObject.name.compareToIgnoreCase(t1.name);
                                    }
                                }
                            }
                        }
                    }
                });

                //FOLDERS GO FIRST.
                Collections.sort(oldContent, (fileObject, t1) -> Boolean.compare(t1.isFolder, fileObject.isFolder));
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Builds one Uri per selected entry, on Android N and above through FileProvider with the
     * authority packageName plus ".provider", below that as a file Uri. If anything throws, the
     * Uris gathered so far are still shared.
     */
    public final void shareSelected() {
        ArrayList<Uri> filesUri = new ArrayList<>();
        try {
            for (int i = 0; i < getItemCount(); i++) {
                if (items.get(i).selected) {
                    File file = new File(items.get(i).path);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    filesUri.add(uri);
                }
            }
        } catch (Throwable ignored) {

        }
        // Utils.shareFilesVia is called even when no Uri was gathered.
        Utils.shareFilesVia(activity, filesUri);
    }

    /**
     * Gathers the selected FileObjects in list order and sends them to ZipFileActivity as the
     * file_objects extra.
     */
    public final void zipSelected() {
        ArrayList<FileObject> fileObjects = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                fileObjects.add(items.get(i));
            }
        }

        try {
            Intent sendIntent = new Intent(activity, ZipFileActivity.class);
            sendIntent.putExtra("file_objects", fileObjects);
            // resolveActivity keeps startActivity from running when no activity matches, and any
            // throw is ignored.
            if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(sendIntent);
            }
        } catch (Throwable ignored) {

        }
    }

    public final void copyToClipboard() {
        // When MainNavActivity.copiedFiles is null, nothing is copied and no toast is shown.
        if (MainNavActivity.copiedFiles != null) {
            // The clipboard list is cleared first, so after this it holds exactly the current
            // selection, not earlier copies.
            MainNavActivity.copiedFiles.clear();
            for (int i = 0; i < getItemCount(); i++) {
                if (items.get(i).selected) {
                    MainNavActivity.copiedFiles.add(items.get(i));
                }
            }

            // Revealing the paste item lets the copied entries be pasted elsewhere; a null item is
            // skipped.
            if (MainNavActivity.pasteItem != null) {
                MainNavActivity.pasteItem.setVisible(true);
            }
            Toast.makeText(activity, R.string.copied_clipboard, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog reads the selection when confirmed, so the mode has to stay open until then;
     * action_delete therefore does not call closeActionMode.
     */
    public final void showDeleteDialog() {
        DeleteDialog customDialog = new DeleteDialog();
        customDialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which clears selected on every item. Code that acts on
     * the selection has to read it before calling this.
     */
    public void closeActionMode() {
        // actionMode is nulled here even though onDestroyActionMode also nulls it, so the field is
        // null as soon as this returns.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Only rows whose flag actually changes are redrawn. When a mode is open all six options are
     * hidden, leaving only what the mode shows outside those indexes.
     */
    public final void clearSelection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
                //REFRESCAR EL ELEMENTO ACTUAL PARA CAMBIAR EL COLOR DE FONDO.
                notifyItemChanged(i);
            }
        }
        // selectAll is reset so the next select-all press selects everything.
        selectAll = false;

        if (actionMode != null) {
            ActionMenuUtils.setItemVisible(actionMode, 0, false);
            ActionMenuUtils.setItemVisible(actionMode, 1, false);
            ActionMenuUtils.setItemVisible(actionMode, 2, false);
            ActionMenuUtils.setItemVisible(actionMode, 3, false);
            ActionMenuUtils.setItemVisible(actionMode, 4, false);
            ActionMenuUtils.setItemVisible(actionMode, 5, false);
        }
    }

    /**
     * Counts over items, the filtered list, so entries hidden by a filter are not counted even if
     * their flag is still set.
     */
    public final int countSelected() {
        int selectedItems = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                selectedItems++;
            }
        }
        return selectedItems;
    }

    /**
     * Stops at the first selected entry, so it can end before reaching the last row.
     */
    public final boolean anySelected() {
        boolean selectedItem = false;
        int i = 0;
        while (i < getItemCount() && !selectedItem) {
            if (items.get(i).selected) {
                selectedItem = true;
            }
            ++i;
        }
        return selectedItem;
    }

    /**
     * Folders count too, since only the extension is compared; this and countSelectedZip together
     * always add up to countSelected.
     */
    public final int countSelectedNonZip() {
        int selectedItems = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                if (!items.get(i).extension.equalsIgnoreCase("zip")) {
                    selectedItems++;
                }
            }
        }
        return selectedItems;
    }

    /**
     * Matches the extension zip ignoring case, so ZIP and Zip count as well.
     */
    public final int countSelectedZip() {
        int selectedItems = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                if (items.get(i).extension.equalsIgnoreCase("zip")) {
                    selectedItems++;
                }
            }
        }
        return selectedItems;
    }

    /***************************************************************************************************/
    /**********************************************METODOS**********************************************/
    /***************************************************************************************************/

    public static int getTabPosition() {
        // Static, so it returns the tab of the adapter constructed last.
        return tabPosition;
    }

    /**
     * Ends the load chain: shows or hides the empty view for the given adapter and clears its
     * isLoading, which lets refreshData and getFilter work again.
     */
    public static void updateEmptyView(FileExplorerAdapter adapter) {
        if (adapter.getItemCount() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            // The not_rooted text appears only on tab 0 with select_storage_id set to
            // rbSystemMemory; every other empty folder gets this_folder_is_empty.
            if (tabPosition == 0 && adapter.getItemCount() <= 0
                    && preferences.getInt("select_storage_id", R.id.rbInteralStorage) == R.id.rbSystemMemory) {
                emptyText.setText(activity.getString(R.string.not_rooted));
            } else {
                emptyText.setText(activity.getString(R.string.this_folder_is_empty));
            }
        }
        // This runs on both branches, so even a non-empty result ends the load.
        adapter.isLoading = false;
    }

    /**
     * Caches the four row views of custom_rv_file so binding does not search the view tree each
     * time.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView fileNameView;
        public TextView fileSizeView;
        public ImageView iconView;
        public LinearLayout selectedLayout;

        /**
         * The ids belong to custom_rv_file, the layout onCreateViewHolder inflates.
         */
        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.tvFileName);
            fileSizeView = itemView.findViewById(R.id.tvFileSize);
            iconView = itemView.findViewById(R.id.ivFileIcon);
            selectedLayout = itemView.findViewById(R.id.llItemSelected);
        }
    }

    /***************************************************************************************************/
    /***************************************ACTIONMODECALLBACK******************************************/
    /***************************************************************************************************/

    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Returning true after inflating lets the mode start; false would cancel it.
            inflater.inflate(R.menu.menu_app_action_bar, menu);
            return true;
        }

        /**
         * false tells the framework the menu was not changed here; option visibility is set
         * through ActionMenuUtils by the row listeners and the select action.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here, you can checked selected items to adapt available actions
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Respond to clicks on the menu action bar by ID
            int id = item.getItemId();
            // Every action except select-all needs at least one selected entry; without one the
            // mode is finished and the click reported unhandled.
            if (anySelected() || id == R.id.action_select) {
                switch (id) {
                    case R.id.action_unzip:
                        try {
                            //Only the first selected file is used.
                            String path = "";
                            // The loop stops at the first selected entry and keeps its path; path
                            // stays "" when none is found.
                            int i = 0;
                            boolean found = false;
                            while (i < getItemCount() && !found) {
                                if (items.get(i).selected) {
                                    found = true;
                                    path = items.get(i).path;
                                }
                                ++i;
                            }

                            if (found) {
                                // The archive is opened here only to ask isEncrypted; an
                                // unencrypted one is extracted at once with an empty password, an
                                // encrypted one first asks through ZipPasswordDialog with the path
                                // passed as zip_path.
                                ZipFile zipFile = new ZipFile(path);
                                if (!zipFile.isEncrypted()) {
                                    // This case does not close the mode;
                                    // ExtractZipTask.onPreExecute closes it.
                                    new ExtractZipTask("", path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("zip_path", path);

                                    ZipPasswordDialog zipPasswordDialog = new ZipPasswordDialog();
                                    zipPasswordDialog.setArguments(bundle);
                                    zipPasswordDialog.show(activity.getSupportFragmentManager(), "");
                                }
                            }
                        } catch (ZipException e) {
                            // A ZipException while opening or checking is only printed; no
                            // extraction starts and the mode stays open.
                            e.printStackTrace();
                        }
                        break;
                    case R.id.action_zip:
                        // zipSelected collects the items whose selected is set, so it must run before
                        // closeActionMode clears those flags. The same order holds for share and
                        // copy below.
                        zipSelected();
                        // Closing the mode here clears the selection after zipSelected has already
                        // read it.
                        closeActionMode();
                        break;
                    case R.id.action_share:
                        shareSelected();
                        closeActionMode();
                        break;
                    case R.id.action_copy:
                        copyToClipboard();
                        closeActionMode();
                        break;
                    case R.id.action_delete:
                        // The mode stays open so the dialog can read the selection when confirmed.
                        showDeleteDialog();
                        break;
                    case R.id.action_edit:
                        boolean fileSelected = false;
                        //With this loop we search the first selected file.
                        int i = 0;
                        // i stops at the first selected entry, so items.get(i) below is that
                        // entry.
                        while (i < getItemCount() && !fileSelected) {
                            if (items.get(i).selected) {
                                fileSelected = true;
                            } else {
                                ++i;
                            }
                        }
                        if (fileSelected) {
                            Bundle bundle = new Bundle();
                            // The first selected entry travels to RenameDialog as the object
                            // Parcelable argument.
                            bundle.putParcelable("object", items.get(i));

                            RenameDialog renameDialog = new RenameDialog();
                            renameDialog.setArguments(bundle);
                            renameDialog.show(activity.getSupportFragmentManager(), "");
                        }
                        // The mode closes, clearing every selected flag, once the dialog has been
                        // shown.
                        closeActionMode();
                        break;
                    case R.id.action_select:
                        // selectAll is derived fresh: false when some entry is unselected, true
                        // when all are. For example 3 of 5 selected gives false, so the other 2
                        // are flagged and the title becomes 5/5; pressing again with 5 of 5 gives
                        // true and clears them. An empty list has 0 of 0, which counts as all
                        // selected and clears.
                        if (countSelected() < getItemCount()) {
                            selectAll = false;
                        } else if (countSelected() == getItemCount()) {
                            selectAll = true;
                        }

                        if (!selectAll) {
                            //refresca todos los elementos visibles
                            for (int k = 0; k < getItemCount(); k++) {
                                // Only entries whose flag changes are redrawn.
                                if (!items.get(k).selected) {
                                    items.get(k).selected = true;
                                    notifyItemChanged(k);
                                }
                            }
                            selectAll = true;

                            if (actionMode != null) {
                                // After select-all, option 4 is hidden, option 0 shows only when
                                // no selected entry is a zip, options 2 and 5 show, and options 1
                                // and 3 are hidden.
                                ActionMenuUtils.setItemVisible(actionMode, 4, false);

                                boolean anyCompressedFile = false;
                                //Check whether any selected item is a compressed file.
                                int k = 0;
                                // Stops at the first selected zip found.
                                while (k < getItemCount() && !anyCompressedFile) {
                                    if (items.get(k).selected && items.get(k).extension.equalsIgnoreCase("zip")) {
                                        anyCompressedFile = true;
                                    }
                                    ++k;
                                }

                                if (!anyCompressedFile) {
                                    ActionMenuUtils.setItemVisible(actionMode, 0, true);
                                } else {
                                    ActionMenuUtils.setItemVisible(actionMode, 0, false);
                                }

                                ActionMenuUtils.setItemVisible(actionMode, 1, false);
                                ActionMenuUtils.setItemVisible(actionMode, 2, true);

                                ActionMenuUtils.setItemVisible(actionMode, 3, false);
                                ActionMenuUtils.setItemVisible(actionMode, 5, true);
                            }
                        } else {
                            clearSelection();
                        }
                        // The title is refreshed in both branches with the new selection count
                        // over the row count.
                        mode.setTitle(countSelected() + "/" + getItemCount());
                        break;
                    default:
                        // Any other menu id clears the selection, ends the mode and reports the
                        // click as unhandled.
                        clearSelection();
                        mode.finish();
                        actionMode = null;
                        return false;
                }
                return true;
            } else {
                mode.finish();
                actionMode = null;
                return false;
            }
        }

        /**
         * Every way of ending the mode arrives here, including finish from closeActionMode, so
         * leaving selection mode always clears the flags and hides the options.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
            mode.finish();
            actionMode = null;
        }
    }

    /***************************************************************************************************/
    /***************************************Renombrar Item**********************************************/
    /***************************************************************************************************/

    public static class RenameDialog extends DialogFragment {
        /**
         * The entry being renamed, taken from the object argument; it stays null when no argument
         * was given, and then only Cancel is wired.
         */
        public FileObject selectedFile = null;

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds an AlertDialog around alert_dialog_edit; when there is no activity or
            // inflation fails, the default dialog from super is returned instead.
            if (getActivity() != null) {
                View view = null;
                try {
                    // The content view is passed as parent only for layout parameters; the view is
                    // not attached to it.
                    ViewGroup parent = getActivity().findViewById(android.R.id.content);
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.alert_dialog_edit, parent, false);
                } catch (Throwable ignored) {
                    try {
                        dismiss();
                    } catch (Throwable ignored2) {

                    }
                }

                if (view != null) {
                    if (getArguments() != null) {
                        selectedFile = getArguments().getParcelable("object");
                    }
                    if (selectedFile != null) {
                        EditText fileName = view.findViewById(R.id.etRename);
                        fileName.setText(selectedFile.name);

                        Button btnOk = view.findViewById(R.id.btnOk);
                        // A non-empty name renames the file on disk, then updates the entry's name
                        // and rebuilds its path as FileUtils.getPath of the old path joined with
                        // the new name. An empty name renames the file to its current name.
                        btnOk.setOnClickListener(v -> {
                            if (selectedFile.path != null) {
                                String name = fileName.getText().toString();
                                System.out.println("Name: " + name);
                                if (!name.isEmpty()) {
                                    selectedFile.name = name;
                                    FileUtils.renameFile(selectedFile.path, name);
                                    selectedFile.path = new File(FileUtils.getPath(selectedFile.path), name).getPath();
                                } else {
                                    FileUtils.renameFile(selectedFile.path, selectedFile.name);
                                }
                            }
                            // The edited entry is written back at its index in both lists, its row
                            // redrawn, and the mode closed, which clears the selection.
                            if (items != null && instance != null) {
                                int pos = items.indexOf(selectedFile);
                                int posFromAll = allItems.indexOf(selectedFile);

                                items.set(pos, selectedFile);
                                instance.notifyItemChanged(pos);

                                allItems.set(posFromAll, selectedFile);

                                instance.closeActionMode();
                            }
                            // dismiss is wrapped because it can throw if the fragment is no longer
                            // in a state to be dismissed; the error is ignored.
                            try {
                                dismiss();
                            } catch (Throwable ignored) {

                            }
                        });
                    }

                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    // Cancel only dismisses; no file or list is touched.
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {

                        }
                    });

                    //Crear cuadro de diálogo
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);
                    try {
                        // builder.show() displays the dialog at once, then the window gets the
                        // dialog_bg background and a 300 dp width. If show throws, an unshown
                        // dialog with the same styling is created and returned instead.
                        AlertDialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),
                                    R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable ignored) {
                        AlertDialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),
                                    R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /***************************************************************************************************/
    /***************************************Eliminar Item***********************************************/
    /***************************************************************************************************/

    public static class DeleteDialog extends DialogFragment {

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Same structure as RenameDialog: alert_dialog_delete is inflated, and super's dialog
            // is used when there is no activity or inflation fails.
            if (getActivity() != null) {
                View view = null;
                try {
                    ViewGroup parent = getActivity().findViewById(android.R.id.content);
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.alert_dialog_delete, parent, false);
                } catch (Throwable ignored) {
                    try {
                        dismiss();
                    } catch (Throwable ignored2) {

                    }
                }

                if (view != null) {
                    Button btnOk = view.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(v -> {
                        if (instance != null) {
                            // The number of selected entries is taken before any deletion, because
                            // removing entries changes items.
                            int selectedItems = 0;
                            for (int j = 0; j < instance.getItemCount(); j++) {
                                if (items.get(j).selected) {
                                    selectedItems++;
                                }
                            }

                            // Walks backwards so removing an entry does not shift the entries
                            // still to be visited.
                            for (int i = instance.getItemCount() - 1; i >= 0; i--) {
                                FileObject file = items.get(i);
                                if (items.get(i).selected) {
                                    // Each selected path is deleted through FileUtils.delete, with
                                    // the shared progress bar, before its entry leaves the lists.
                                    FileUtils.delete(activity, file.path, progressBar, false);
                                    int pos = items.indexOf(file);
                                    int posFromAll = allItems.indexOf(file);

                                    // With one selected entry the rows after it are also rebound
                                    // after the removal; with several, only the removals are
                                    // notified.
                                    if (selectedItems == 1) {
                                        items.remove(pos);
                                        instance.notifyItemRemoved(pos);
                                        instance.notifyItemRangeChanged(pos, instance.getItemCount());
                                    } else if (selectedItems > 1) {
                                        items.remove(pos);
                                        instance.notifyItemRemoved(pos);
                                    } else {
                                        continue;
                                    }
                                    // The entry also leaves allItems, so clearing a filter later
                                    // does not bring it back.
                                    allItems.remove(posFromAll);
                                }
                            }
                            // Closing the mode after the loop clears the flags of any entries
                            // still in the list.
                            instance.closeActionMode();

                            //Show empty text view when adapter is empty.
                            if (instance.getItemCount() > 0) {
                                // Mirrors updateEmptyView, but reads preferences through the
                                // dialog's activity and leaves isLoading unchanged.
                                emptyLayout.setVisibility(View.GONE);
                            } else {
                                if (getActivity() != null) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                                    if (instance.getItemCount() <= 0 && preferences.getInt("select_storage_id", R.id.rbInteralStorage) == R.id.rbSystemMemory && tabPosition == 0) {
                                        emptyText.setText(activity.getString(R.string.not_rooted));
                                    } else {
                                        emptyText.setText(activity.getString(R.string.this_folder_is_empty));
                                    }
                                }
                            }
                        }
                        try {
                            dismiss();
                        } catch (Throwable ignored2) {

                        }
                    });

                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {

                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);

                    try {
                        AlertDialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),
                                    R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(Utils.dpToPx(300),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable ignored) {
                        AlertDialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),
                                    R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(Utils.dpToPx(300),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /***************************************************************************************************/
    /******************************************CONTRASEÑA***********************************************/
    /***************************************************************************************************/

    public static class ZipPasswordDialog extends DialogFragment {
        /**
         * Asks for the password of an encrypted archive and starts ExtractZipTask with it; the
         * path comes from the zip_path argument.
         */
        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                View view = null;
                try {
                    ViewGroup parent = getActivity().findViewById(android.R.id.content);
                    view = getActivity().getLayoutInflater().inflate(
                            R.layout.alert_dialog_password, parent, false);
                } catch (Throwable ignored) {
                    try {
                        dismiss();
                    } catch (Throwable ignored2) {

                    }
                }

                if (view != null) {
                    EditText etPassword = view.findViewById(R.id.etZipPassword);

                    Button btnOk = view.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(v -> {
                        String zipPath = "";
                        // An empty field does nothing and keeps the dialog open. The check uses
                        // the raw text but the password is trimmed, so a field of spaces passes
                        // the check and reaches ExtractZipTask as "", which then opens the archive
                        // without a password.
                        if (!etPassword.getText().toString().isEmpty()) {
                            if (getArguments() != null) {
                                // Without arguments zipPath stays "".
                                zipPath = getArguments().getString("zip_path");
                            }
                            new ExtractZipTask(etPassword.getText().toString().trim(), zipPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            try {
                                dismiss();
                            } catch (Throwable ignored2) {

                            }
                        }
                    });

                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {

                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);

                    try {
                        // Shown and styled the same way as the other dialogs, with the same
                        // fallback to an unshown dialog if show throws.
                        AlertDialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),
                                    R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(Utils.dpToPx(300),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable ignored) {
                        AlertDialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(),
                                    R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(Utils.dpToPx(300),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /***************************************************************************************************/
    /*****************************************ASYNCTASK*************************************************/
    /***************************************************************************************************/

    @SuppressLint("StaticFieldLeak")
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<FileObject>> {

        @Override
        protected ArrayList<FileObject> doInBackground(String... paths) {
            // Listing and the first sort both run off the UI thread; sortBy reads the order
            // preference there.
            ArrayList<FileObject> fileList = FileUtils.getFileListFromPath(activity, paths[0]);
            sortBy(fileList);
            return fileList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileObject> fileList) {
            if (items != null) {
                // The old rows are removed and notified before the new ones are added, so
                // RecyclerView rebinds every row.
                int itemCount = items.size();
                items.clear();
                notifyItemRangeRemoved(0, itemCount);

                // items and allItems receive the same FileObject references. Setting selected or a size
                // through one list is therefore seen through the other, and filtering never copies
                // entries.
                items.addAll(fileList);
                notifyItemRangeInserted(0, items.size());

                //Copy items to keep an original image of the data set
                if (allItems != null) {
                    allItems.clear();
                    allItems.addAll(fileList);
                }

                // A non-empty folder moves on to ComputeSizesTask, which ends the load; an empty
                // one ends it here through updateEmptyView.
                if (getItemCount() > 0) {
                    new ComputeSizesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    FileExplorerAdapter.updateEmptyView(FileExplorerAdapter.this);
                }
            }
        }
    }

    /**
     * Fills in sizes for entries whose isFolder is true, re-sorts both lists so that size orders take
     * effect, and then ends the load.
     */
    @SuppressLint("StaticFieldLeak")
    public class ComputeSizesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Takes no arguments; the task reads items and allItems directly.
         */
        public ComputeSizesTask() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (activity != null && items != null) {
                    long fileSize;
                    FileObject file;

                    // Walks items and changes the FileObjects in place; only folders are measured,
                    // while files keep the size given when the folder was listed.
                    for (int i = 0; i < items.size(); i++) {
                        file = items.get(i);
                        // An entry missing from allItems gets indexOf -1 and is skipped.
                        int pos = items.indexOf(file);
                        int posFromAll = allItems.indexOf(file);

                        //I verify if it is actually permitted to continue.
                        if (pos > -1 && posFromAll > -1 && file.isFolder) {
                            fileSize = FileUtils.getFileSize(new File(file.path));
                            // setLongSize stores the byte count that size order compares, and
                            // setSize the text from FileUtils.fileSizeToMb that the row shows.
                            file.setLongSize(fileSize);
                            file.setSize(FileUtils.fileSizeToMb(fileSize));

                            //AVOID ARRAYINDEXOUTOFBOUNDSEXCEPTION.
                            if (pos < items.size()) {
                                // The same object is set back at its index, so the list contents
                                // are unchanged apart from the fields set above.
                                items.set(pos, file);
                            }

                            if (posFromAll < allItems.size()) {
                                allItems.set(posFromAll, file);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {

            }
            // Anything thrown above stops the measuring early; onPostExecute still runs and ends
            // the load.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both lists are sorted again on the UI thread, because sizes may now order them
            // differently than at load time.
            sortBy(items);
            // allItems is sorted as well so later filter results start from the new order.
            sortBy(allItems);
            // Every row is rebound so the new size texts appear.
            notifyItemRangeChanged(0, getItemCount());
            updateEmptyView(FileExplorerAdapter.this);
        }
    }

    /**
     * Extracts a whole archive into the folder that contains it, optionally with a password, then
     * reloads the current folder.
     */
    public static class ExtractZipTask extends AsyncTask<Void, Void, Void> {
        public String password;
        public String zipPath;
        /**
         * Set only when a ZipException occurs during extraction; onPostExecute reads it to choose
         * between the failure toast and the notification.
         */
        public boolean failed;

        public ExtractZipTask(String password, String zipPath) {
            this.password = password;
            this.zipPath = zipPath;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before extraction, so the mode is closed and the
            // progress bar shown first.
            instance.closeActionMode();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ZipFile zipFile;
                // An empty password opens the archive without one; otherwise the password
                // characters are passed to zip4j.
                if (this.password.isEmpty()) {
                    zipFile = new ZipFile(zipPath);
                } else {
                    zipFile = new ZipFile(zipPath, this.password.toCharArray());
                }

                // setRunInThread(false) makes extractAll block, so extraction ends inside
                // doInBackground before onPostExecute runs.
                zipFile.setRunInThread(false);

                File file = new File(zipPath);
                // A path without a parent extracts nothing and is not counted as a failure.
                if (file.getParent() != null) {
                    zipFile.extractAll(file.getParent());
                }
            } catch (ZipException e) {
                failed = true;
            }
            return null;
        }

        /**
         * This runs even if extraction failed: the bar is hidden and the folder reloads. A failure
         * is then told in a toast, and only a success posts the notification when enabled.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (instance != null) {
                // The current tab's saved folder is reloaded so the extracted entries appear.
                instance.refreshData(instance.getPathForTab(getTabPosition()));
            }

            if (activity != null && failed) {
                Toast.makeText(activity, R.string.unzip_failed, Toast.LENGTH_LONG).show();
            } else if (activity != null) {
                SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                // The notification is posted only when the notify preference is true; it defaults
                // to false.
                if (preferences.getBoolean("notify", false)) {
                    Intent newIntent = new Intent(activity, MainNavActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent
                    // for every success, and tapping the notification opens MainNavActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                            newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The notification is built on the channel id notify.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity, "notify");
                    mBuilder.setSmallIcon(R.drawable.ic_small_icon);
                    mBuilder.setContentTitle(activity.getString(R.string.unzip_done));
                    mBuilder.setContentText(FileUtils.getPath(zipPath));
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setContentIntent(pendingIntent);

                    Notification notification = mBuilder.build();
                    // FLAG_AUTO_CANCEL removes the notification once it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // Id 0 is reused, so a later success replaces the earlier notification
                        // instead of adding one.
                        notificationManager.notify(0, notification);
                    }
                }
            }
        }
    }

    /**
     * Moves the file or folder at sourcePath into targetFolder unless it is already directly
     * inside it, then installs the APK at apkPath.
     */
    @SuppressLint("StaticFieldLeak")
    public class MoveApkTask extends AsyncTask<Void, Void, Void> {
        /**
         * This field shadows the adapter's static progressBar; the bar passed in is the one shown
         * and hidden.
         */
        public ProgressBar progressBar;
        public String targetFolder, sourcePath, apkPath;

        public MoveApkTask(ProgressBar progressBar, String targetFolder, String sourcePath, String apkPath) {
            this.progressBar = progressBar;
            this.targetFolder = targetFolder;
            this.sourcePath = sourcePath;
            this.apkPath = apkPath;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            File source = new File(sourcePath);
            // The parent is compared with targetFolder as an exact string, so a path spelled
            // differently counts as a different folder and the move goes ahead.
            if (source.getParent() != null &&
                    !source.getParent().equals(targetFolder)) {
                // The destination keeps the source's name inside targetFolder.
                File destination = new File(targetFolder + File.separator + source.getName());

                FileUtils.moveFile(source, destination);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // The install runs whether or not a move took place.
            Utils.installApp(activity, apkPath);
        }
    }

    /**
     * Extracts an archive into a sibling folder named after it, finds an APK at the top level of
     * that folder, and starts MoveApkTask to move what FileUtils.getAndroidFolderFromFileList
     * picks from the extracted entries into the parent of what it picks from the storage root.
     */
    @SuppressLint("StaticFieldLeak")
    public class ExtractApkTask extends AsyncTask<Void, Void, String> {
        public String zipPath;

        public ExtractApkTask(String zipPath) {
            this.zipPath = zipPath;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String apkSelectedFolder;
            try {
                ZipFile zipFile = new ZipFile(zipPath);

                // The extract folder is built from the archive's parent path and its name without
                // the last extension.
                File file = new File(zipPath);
                //Extract into a folder named like the archive without its extension.
                String zipName = zipFile.getFile().getName();
                String folderName = "";
                try {
                    // Without a dot lastIndexOf returns -1, substring throws, and folderName stays
                    // "", so the files extract into the archive's own folder. For example
                    // /d/game.xapk extracts into /d/game, while /d/game extracts into /d.
                    folderName = zipName.substring(0, zipName.lastIndexOf('.'));
                } catch (Throwable ignored) {

                }
                String extractFolder = file.getParent() + File.separator + folderName;
                apkSelectedFolder = extractFolder;
                // The target folder is created before extraction starts.
                FileUtils.createFolder(extractFolder);

                // setRunInThread(false) makes extractAll block, so the result path is returned
                // only after extraction has ended.
                zipFile.setRunInThread(false);
                zipFile.extractAll(extractFolder);
            } catch (Throwable ignored) {
                // On any failure the result is null, and onPostExecute only hides the bar.
                apkSelectedFolder = null;
            }
            return apkSelectedFolder;
        }

        @Override
        protected void onPostExecute(String path) {
            // MoveApkTask shows the bar again while it moves and installs.
            if (progressBar != null) {
                // The bar is hidden before looking for the APK, whatever the outcome.
                progressBar.setVisibility(View.GONE);
            }
            if (path != null) {
                // A null path means extraction failed, and nothing else happens.
                File[] files = new File(path).listFiles();

                if (files != null) {
                    int i = 0;
                    boolean apkFound = false;
                    //Get the path of apk file.
                    while (i < files.length && !apkFound) {
                        // Only the top level of the extracted folder is searched, and the
                        // extension must equal apk exactly, case included.
                        if (FileUtils.getFileExtension(files[i].getName()).equals("apk")) {
                            apkFound = true;
                        } else {
                            ++i;
                        }
                    }
                    // Without an APK there is nothing to install.
                    if (!apkFound) {
                        return;
                    }
                    // i stopped at the first APK, so this is its absolute path.
                    String fullApkPath = files[i].getAbsolutePath();

                    String apkSelectedFolder = FileUtils.getAndroidFolderFromFileList(files);
                    File[] rootFiles = new File(FileUtils.getExternalStorage()).listFiles();
                    // When the storage root cannot be listed, nothing is moved or installed.
                    if (rootFiles != null) {
                        String externalAndroidFolder = FileUtils.getAndroidFolderFromFileList(rootFiles);

                        File dataFolder = new File(externalAndroidFolder);
                        // MoveApkTask shows the same progress bar again during the move and
                        // installs the APK when done.
                        new MoveApkTask(progressBar, dataFolder.getParent(), apkSelectedFolder, fullApkPath)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }
}
