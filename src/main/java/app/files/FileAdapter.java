/*
 * Shows the entries of one storage folder in a RecyclerView list and lets the user browse into
 * folders and open, share, copy, zip, unzip, rename and delete entries. The current folder of each
 * tab lives in SharedPreferences. refreshData starts LoadFilesTask, which lists and sorts the
 * folder on a worker thread and then swaps the result into both items and allItems on the UI
 * thread, clearing the loading flag. The filter reads allItems and swaps its matches into items. A
 * long click starts a support action mode whose callback runs the bulk actions on the selected
 * entries; finishing that mode deselects them through onDestroyActionMode. The lists, views,
 * activity and newest adapter sit in static fields, so the static dialogs and UnzipTask reach the
 * live adapter through instance.
 */
package app.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.magdalm.unzipfiles.MainNavActivity;
import com.magdalm.unzipfiles.R;
import com.magdalm.unzipfiles.UnzipActivity;
import com.magdalm.unzipfiles.ZipFileActivity;

import common.util.Utils;

import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import objects.FileObject;

/**
 * Adapter and filter over the static items list. Each constructor call points the static fields at
 * its own views and fresh lists, so the most recently created adapter is the one that the static
 * helpers act on.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> implements Filterable {

    /**
     * Host activity used for preferences, strings, dialogs and starting other activities; every
     * nested class reads it.
     */
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity activity;
    /**
     * Rows currently shown, either the full folder listing or the filter's matches; the position
     * passed by RecyclerView indexes this list.
     */
    public static ArrayList<FileObject> items;
    /**
     * Full listing from the latest load, kept apart from items so that a later filter query can
     * widen again after a narrower one.
     */
    public static ArrayList<FileObject> allItems;
    public TabLayout tabLayout;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    /**
     * 0 selects the explorer preference keys and 1 the zip-folder keys; any other value falls back
     * to the explorer keys in getSavedPath.
     */
    public static int tabIndex;
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout emptyLayout;
    @SuppressLint("StaticFieldLeak")
    public static TextView emptyText;
    @SuppressLint("StaticFieldLeak")
    public static TextView pathText;
    @SuppressLint("StaticFieldLeak")
    public static ImageView homeIcon;
    /**
     * True from refreshData until LoadFilesTask.onPostExecute; while it is set, further
     * refreshData calls are dropped and getFilter hands out a filter that does nothing.
     */
    public static boolean loading;
    /**
     * Set by the select action to remember whether the last tap selected every row.
     */
    public boolean allSelected = false;
    /**
     * Non-null while selection mode is open; row clicks toggle selection instead of opening
     * entries while it is set.
     */
    public ActionMode actionMode;
    @SuppressLint("StaticFieldLeak")
    public static FileAdapter instance;

    /**
     * Reads the folder last saved for a tab. It defaults to external storage for tab 0 and to the
     * zip folder path for tab 1, and treats any other index like tab 0.
     */
    public final String getSavedPath(int tabIndex) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (tabIndex == 0)
            return prefs.getString("file_explorer_path", FileUtils.getExternalStorage());
        else if (tabIndex == 1)
            return prefs.getString("my_zip_folder_path", FileUtils.getMyZipFilesPath());
        return prefs.getString("file_explorer_path", FileUtils.getExternalStorage());
    }


    /**
     * Writes the key that getSavedPath reads for the adapter's tab.
     */
    public final void savePath(String path) {
        SharedPreferences myPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        // Any tab other than 1 writes the explorer key.
        editor.putString(tabIndex == 1 ? "my_zip_folder_path" : "file_explorer_path", path);
        editor.apply();
    }

    /**
     * Returns the static items list itself, so a caller that changes it changes what the adapter
     * shows.
     */
    public ArrayList<FileObject> getDataSet() {
        if (items != null)
            return items;
        else
            return null;
    }

    /**
     * Holds the row views, found once per inflated row so that binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView sizeText;
        public ImageView iconView;
        /**
         * Its background turns steel for a selected entry and white otherwise.
         */
        public LinearLayout selectedLayout;

        public ViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.tvFileName);
            sizeText = v.findViewById(R.id.tvFileSize);
            iconView = v.findViewById(R.id.ivFileIcon);
            selectedLayout = v.findViewById(R.id.llItemSelected);
        }
    }

    /**
     * Stores the views in the static fields before the first load, because refreshData and
     * LoadFilesTask read them, and then starts loading the folder saved for this tab.
     */
    public FileAdapter(AppCompatActivity activity, LinearLayout emptyLayout, TextView emptyText, TextView pathText,
                       ImageView homeIcon, int tabIndex, TabLayout tabLayout, ProgressBar progressBar) {
        this.tabLayout = tabLayout;
        this.loading = false;
        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.activity = activity;
        this.emptyText = emptyText;
        this.pathText = pathText;
        this.homeIcon = homeIcon;
        this.tabIndex = tabIndex;
        this.emptyLayout = emptyLayout;
        this.progressBar = progressBar;
        this.instance = this;
        refreshData(getSavedPath(this.tabIndex));
    }

    /**
     * Starts an asynchronous reload of path and updates the path label at once, before the listing
     * arrives.
     */
    public void refreshData(String path) {
        // Any open selection mode is finished first. That also clears selections through
        // onDestroyActionMode, so no stale selection survives into the new listing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        if (path == null)
            return;
        // A request made while a load is running is dropped, not queued.
        if (loading)
            return;

        loading = true;

        // FileUtils.createFolder runs before listing. The load goes to the thread-pool executor,
        // so it can run beside other tasks such as UnzipTask instead of waiting in the serial
        // AsyncTask queue.
        FileUtils.createFolder(path);
        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        if (pathText != null) {
            File file = new File(path);
            if (homeIcon != null) {
                // The home icon appears only when path matches the zip folder home path saved
                // under my_zip_folder_home_path, ignoring case and whatever the tab; every other
                // folder gets the folder icon.
                if (path.equalsIgnoreCase(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                        .getString("my_zip_folder_home_path", FileUtils.getMyZipFilesPath())))
                    homeIcon.setImageResource(R.drawable.ic_home);
                else
                    homeIcon.setImageResource(R.drawable.ic_folder);
            }
            pathText.setText(file.getAbsolutePath());
        }
    }

    // up directory
    public String getNameUpDirectory() {
        File currentFile = new File(getSavedPath(tabIndex));
        if (currentFile.getParent() != null)
            return new File(currentFile.getParent()).getName();
        else
            return "";
    }

    /**
     * Returns the parent of the saved folder when that parent exists as a directory. Otherwise, as
     * at the root or when the parent is gone, it returns the tab's home path from preferences,
     * with the same defaults as getSavedPath.
     */
    public String getPathUpDirectory() {
        File currentFile = new File(getSavedPath(tabIndex));
        if (currentFile.getParent() != null && !currentFile.getParent().isEmpty() && new File(currentFile.getParent()).isDirectory())
            return currentFile.getParent();
        else {
            if (tabIndex == 0) {
                SharedPreferences myPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                return myPrefs.getString("file_explorer_home_path", FileUtils.getExternalStorage());
            } else if (tabIndex == 1) {
                SharedPreferences myPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                return myPrefs.getString("my_zip_folder_home_path", FileUtils.getMyZipFilesPath());
            } else {
                SharedPreferences myPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                return myPrefs.getString("file_explorer_home_path", FileUtils.getExternalStorage());
            }
        }
    }

    /**
     * Filtering always starts from allItems, so queries never compound. While a load is running,
     * the returned filter does nothing and the list is left alone until the load finishes.
     */
    @Override
    public Filter getFilter() {
        if (!loading) {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matching is a case-insensitive substring test on the name or the size text;
                    // for example, the query doc keeps Docs and report.DOCX. An empty query copies
                    // back the whole listing.
                    String text = constraint.toString().toLowerCase();
                    ArrayList<FileObject> filteredList = new ArrayList<>();
                    if (!text.isEmpty()) {
                        for (FileObject item : allItems) {
                            String name = item.name.toLowerCase();
                            String size = item.size.toLowerCase();
                            if (name.contains(text) || size.contains(text)) {
                                filteredList.add(item);
                            }
                        }
                    } else
                        filteredList.addAll(allItems);

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    ArrayList<FileObject> list = (ArrayList<FileObject>) results.values;
                    if (items != null && list != null) {
                        sortBy(list);

                        // removed old elements
                        int size = items.size();
                        items.clear();
                        notifyItemRangeRemoved(0, size);
                        // added new elements
                        items.addAll(list);
                        notifyItemRangeInserted(0, items.size());
                    }
                }
            };
        } else {
            // Filter used while loading. It yields no results and publishes nothing, so items
            // keeps its current content.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                }
            };
        }
    }

    /**
     * Extracts a zip archive next to itself on a worker thread, then reloads the current folder
     * and reports the outcome. It is static and reaches the adapter and views only through the
     * static fields.
     */
    public static class UnzipTask extends AsyncTask<Void, Void, Void> {
        /**
         * An empty string means that the archive is opened without a password.
         */
        public String password;
        public String zipPath;
        /**
         * Set in doInBackground when zip4j throws a ZipException, and read by onPostExecute to
         * choose the toast over the notification.
         */
        public boolean failed;

        public UnzipTask(String password, String zipPath) {
            this.password = password;
            this.zipPath = zipPath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ZipFile zipFile;
                if (password.isEmpty()) {
                    zipFile = new ZipFile(zipPath);
                } else {
                    zipFile = new ZipFile(zipPath, password.toCharArray());
                }
                // Makes extractAll block until it is done, so the work stays inside doInBackground
                // and onPostExecute runs only after extraction ends.
                zipFile.setRunInThread(false);


                File currentNameFile = new File(zipPath);
                String zipFilePath = "";
                // Entries go into the archive's own folder. For a bare name with no parent,
                // nothing is extracted and failed stays false, so success is still reported.
                if (currentNameFile.getParent() != null) {
                    zipFilePath = currentNameFile.getParent();
                    zipFile.extractAll(zipFilePath);
                }
            } catch (ZipException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

            // Reloads the current folder so the extracted entries appear; refreshData skips this
            // if a load is already running.
            if (FileAdapter.instance != null)
                FileAdapter.instance.refreshData(FileAdapter.instance.getSavedPath(FileAdapter.tabIndex));

            // Messages need the activity; without it the task ends here, after the reload.
            if (FileAdapter.activity==null)
                return;
            // A failed extraction, such as a wrong password, is told in a toast and not notified.
            if (failed) {
                Toast.makeText(FileAdapter.activity, R.string.unzip_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // The success notification is opt-in through the notify preference, which defaults to
            // off.
            SharedPreferences prefs = FileAdapter.activity.getSharedPreferences(FileAdapter.activity.getPackageName(), Context.MODE_PRIVATE);
            if (prefs.getBoolean("notify", false)) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(FileAdapter.activity, "notify");
                mBuilder.setSmallIcon(R.drawable.ic_small_icon);
                mBuilder.setContentTitle(FileAdapter.activity.getString(R.string.unzip_done));
                mBuilder.setContentText(FileUtils.getPath(zipPath));
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                // The channel id notify_unzip replaces the one given to the builder. On Android O
                // and later, that channel is created before notifying, because notifications
                // posted to an unknown channel are not shown there.
                mBuilder.setChannelId("notify_unzip");
                mBuilder.setAutoCancel(true);
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager mNotificationManager =
                        (NotificationManager) FileAdapter.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("notify_unzip", "zip", NotificationManager.IMPORTANCE_HIGH);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                    // A fixed id of 2 means that each new success notification replaces the
                    // previous one.
                    mNotificationManager.notify(2, notification);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            FileAdapter.instance.closeActionMode();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<FileObject>> {

        @Override
        protected ArrayList<FileObject> doInBackground(String... strings) {
            // strings[0] is the folder path passed by refreshData.
            ArrayList<FileObject> newList = FileUtils.getFileListFromPath(activity, strings[0]);
            // Folder entries get their size computed here, on the worker thread. The size is
            // stored both as a number for sorting by size and as formatted text for display; files
            // keep the values FileUtils gave them.
            for (int i = 0; i < newList.size(); i++) {
                if (newList.get(i).isFolder) {
                    long size = FileUtils.getFileSize(new File(newList.get(i).path));
                    newList.get(i).setLongSize(size);
                    newList.get(i).setSize(FileUtils.fileSizeToMb(size));
                }
            }

            // Sorting happens here too, so the comparator reads the order preference on this
            // worker thread.
            sortBy(newList);
            return newList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileObject> newList) {
            if (items != null) {
                // removed old elements
                int size = items.size();
                items.clear();
                notifyItemRangeRemoved(0, size);
                // added new elements
                items.addAll(newList);
                notifyItemRangeInserted(0, items.size());

                if (FileAdapter.allItems != null) {
                    FileAdapter.allItems.clear();
                    FileAdapter.allItems.addAll(newList);
                }
            }
            // The empty view shows when no rows remain. On tab 0 with the system memory storage
            // choice, it shows the not-rooted message instead of the empty-folder text.
            if (getItemCount() > 0)
                emptyLayout.setVisibility(View.INVISIBLE);
            else {
                emptyLayout.setVisibility(View.VISIBLE);
                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                if (tabIndex == 0 && getItemCount() <= 0 && prefs.getInt("select_storage_id", R.id.rbInteralStorage) == R.id.rbSystemMemory) {
                    emptyText.setText(activity.getString(R.string.not_rooted));
                } else {
                    emptyText.setText(activity.getString(R.string.this_folder_is_empty));
                }
            }
            // Cleared last, so refreshData and getFilter behave normally again only after the rows
            // and empty view are updated.
            loading = false;
        }
    }

    /**
     * Sorts in place in two passes: first by the order_by_id preference, then folders before
     * files. Collections.sort is stable, so the second pass keeps the first pass's order inside
     * each group. For example, by name, [b.txt, Zed folder, a.txt, Abc folder] becomes [Abc, Zed,
     * a.txt, b.txt]. Lists of zero or one entry are left as they are.
     */
    public void sortBy(ArrayList<FileObject> items) {
        // Any Throwable from sorting is swallowed, and the caller goes on with the list in
        // whatever order it has.
        try {
            if (items.size() > 1) {
                Collections.sort(items, (u, v) -> {
                    // The preference is read inside every comparison rather than once per sort; an
                    // unknown id falls through to name order.
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    if (prefs.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileName) {
                        return u.name.compareToIgnoreCase(v.name);
                    } else if (prefs.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileSize) {
                        // Size order is largest first: when v is smaller than u the result is -1,
                        // which puts u ahead.
                        return (v.longSize < u.longSize) ? -1 : ((v.longSize == u.longSize) ? 0 : 1);
                    } else if (prefs.getInt("order_by_id", R.id.rbFileName) == R.id.rbFolderItems) {
                        // Folder item counts also sort largest first, because the arguments to
                        // Integer.compare are swapped.
                        return Integer.compare(v.folderItems, u.folderItems);
                    } else if (prefs.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileExtension) {
                        return u.extension.compareToIgnoreCase(v.extension);
                    } else if (prefs.getInt("order_by_id", R.id.rbFileName) == R.id.rbFileLastModified) {
                        // Last-modified order is oldest first.
                        return (u.lastModified < v.lastModified) ? -1 : ((u.lastModified == v.lastModified) ? 0 : 1);
                    }
                    return u.name.compareToIgnoreCase(v.name);
                });

                Collections.sort(items, (u, v) -> {
                    return Boolean.compare(v.isFolder, u.isFolder);
                });
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A null items list counts as empty; the selection loops rely on this when they run up to
     * getItemCount.
     */
    @Override
    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, leaving RecyclerView to add the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding is skipped while the static activity or list is unset.
        if (activity == null || items == null)
            return;

        FileObject fileObject = items.get(position);

        if (!fileObject.selected) {
            holder.selectedLayout.setBackgroundColor(Utils.getColor(activity, R.color.white));
        } else {
            holder.selectedLayout.setBackgroundColor(Utils.getColor(activity, R.color.steel));
        }

        // -1 marks an entry without an icon resource, so the cleared view is left without a
        // picture.
        int idDrawable = fileObject.idDrawable;
        // A thumbnail still loading for the row's earlier entry is cancelled first.
        Glide.with(activity).clear(holder.iconView);
        if (idDrawable != -1)
            holder.iconView.setImageDrawable(Utils.getDrawable(activity, idDrawable));
        try {
            // Image files then get a Glide thumbnail that is center-cropped and faded in over the
            // icon; any failure is swallowed and the plain icon stays.
            if (fileObject.isFile && FileUtils.isImageFile(fileObject.extension)) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                        .load(new File(fileObject.path))
                        .apply(RequestOptions.centerCropTransform()
                        );
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                requestBuilder.into(holder.iconView);
            }
        } catch (Throwable e) {
        }

        holder.nameText.setText(String.valueOf(fileObject.name));
        // The size text gains an item count. One item uses the element string, more items use the
        // files string with the count, an empty folder shows 0 with the files string, and a plain
        // file shows only its size. For example, a folder with 3 items shows its size, then / 3
        // and the files string.
        String itemsFolderText = "";
        if (fileObject.folderItems == 1)
            itemsFolderText = "/ " + fileObject.folderItems + " " + activity.getString(R.string.element);
        else if (fileObject.folderItems > 1)
            itemsFolderText = "/ " + fileObject.folderItems + " " + activity.getString(R.string.files);
        else if (fileObject.isFolder)
            itemsFolderText = "/ 0 " + activity.getString(R.string.files);

        String text = fileObject.size + " " + itemsFolderText;
        holder.sizeText.setText(text);

        // The position is read again at click time through getAdapterPosition, because deletes and
        // filters can move the row after binding. A click on a row without a valid position is
        // ignored.
        holder.itemView.setOnClickListener(view -> {
            if (activity == null || items == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION || holder.getAdapterPosition() >= items.size())
                return;

            FileObject currentFile = items.get(holder.getAdapterPosition());
            if (currentFile == null)
                return;

            String extensionFile = String.valueOf(currentFile.extension);
            // In selection mode, a click toggles the entry and then recomputes which of the six
            // action menu items, by index, are visible. The title shows selected over total, such
            // as 2/10.
            if (actionMode != null) {
                if (!currentFile.selected)
                    currentFile.selected = true;
                else
                    currentFile.selected = false;

                notifyItemChanged(holder.getAdapterPosition());
                actionMode.setTitle(countSelected() + "/" + getItemCount());

                // With nothing selected, all six items are hidden.
                if (!anySelected()) {
                    actionMode.getMenu().getItem(0).setVisible(false);
                    actionMode.getMenu().getItem(1).setVisible(false);
                    actionMode.getMenu().getItem(2).setVisible(false);
                    actionMode.getMenu().getItem(3).setVisible(false);
                    actionMode.getMenu().getItem(4).setVisible(false);
                    actionMode.getMenu().getItem(5).setVisible(false);
                } else {
                    // check how many zip files are selected
                    boolean moreThanOneSelectedZip = false;
                    int selectedZipItems = 0;
                    for (int i = 0; i < getItemCount(); i++) {
                        if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("zip")) {
                            selectedZipItems++;
                        }
                    }
                    if (selectedZipItems > 1) {
                        moreThanOneSelectedZip = true;
                    }


                    // Several zip archives, or zip and non-zip entries together, hide items 0 and
                    // 1; only non-zip entries show item 0, and only zip entries show item 1. All
                    // three cases hide item 4 and show 2, 3 and 5. Anything whose extension isn't
                    // zip, ignoring case, counts as non-zip.
                    if (moreThanOneSelectedZip || (countSelectedZip() > 0 && countSelectedNonZip() > 0)) {
                        actionMode.getMenu().getItem(0).setVisible(false);
                        actionMode.getMenu().getItem(1).setVisible(false);
                        actionMode.getMenu().getItem(2).setVisible(true);
                        actionMode.getMenu().getItem(3).setVisible(true);
                        actionMode.getMenu().getItem(4).setVisible(false);
                        actionMode.getMenu().getItem(5).setVisible(true);
                    } else if (countSelectedNonZip() > 0) {
                        actionMode.getMenu().getItem(0).setVisible(true);
                        actionMode.getMenu().getItem(1).setVisible(false);
                        actionMode.getMenu().getItem(2).setVisible(true);
                        actionMode.getMenu().getItem(3).setVisible(true);
                        actionMode.getMenu().getItem(4).setVisible(false);
                        actionMode.getMenu().getItem(5).setVisible(true);
                    } else if (countSelectedZip() > 0) {
                        actionMode.getMenu().getItem(0).setVisible(false);
                        actionMode.getMenu().getItem(1).setVisible(true);
                        actionMode.getMenu().getItem(2).setVisible(true);
                        actionMode.getMenu().getItem(3).setVisible(true);
                        actionMode.getMenu().getItem(4).setVisible(false);
                        actionMode.getMenu().getItem(5).setVisible(true);
                    } else if (currentFile.isFile) {
                        if (countSelectedZip() > 0 || currentFile.extension.equalsIgnoreCase("zip")) {
                            actionMode.getMenu().getItem(0).setVisible(false);
                            actionMode.getMenu().getItem(1).setVisible(true);
                        } else {
                            actionMode.getMenu().getItem(0).setVisible(true);
                            actionMode.getMenu().getItem(1).setVisible(false);
                        }
                        actionMode.getMenu().getItem(2).setVisible(true);
                        actionMode.getMenu().getItem(3).setVisible(true);
                        actionMode.getMenu().getItem(4).setVisible(true);
                        actionMode.getMenu().getItem(5).setVisible(true);
                    } else if (currentFile.isFolder) {
                        actionMode.getMenu().getItem(0).setVisible(true);
                        actionMode.getMenu().getItem(1).setVisible(false);
                        actionMode.getMenu().getItem(2).setVisible(true);
                        actionMode.getMenu().getItem(3).setVisible(false);
                        actionMode.getMenu().getItem(4).setVisible(true);
                        actionMode.getMenu().getItem(5).setVisible(true);
                    }
                }

                // Item 3 is then overridden so it shows only when every selected entry is a file;
                // for example, one selected folder hides it.
                if (anySelected()) {
                    boolean allFiles = true;
                    for (int i = 0; i < getItemCount() && allFiles; i++) {
                        if (items.get(i).selected && !items.get(i).isFile) {
                            allFiles = false;
                            break;
                        }
                    }

                    if (allFiles) {
                        actionMode.getMenu().getItem(3).setVisible(true);
                    } else {
                        actionMode.getMenu().getItem(3).setVisible(false);
                    }
                } else
                    actionMode.getMenu().getItem(3).setVisible(false);

                // Item 4 is overridden last so it shows only when exactly one entry is selected.
                if (countSelected() == 1)
                    actionMode.getMenu().getItem(4).setVisible(true);
                else
                    actionMode.getMenu().getItem(4).setVisible(false);
            } else {
                // if is folder
                if (currentFile.isFolder) {
                    // Opening a folder relabels this tab with the folder name, stores that label
                    // under the tab's own key, saves the path so getPathUpDirectory and
                    // UnzipTask's reload read it later, and reloads the list.
                    TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                    if (tab != null)
                        tab.setText(currentFile.name);

                    if (tabIndex == 1) {
                        SharedPreferences myPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = myPrefs.edit();
                        editor.putString("tab_zip_name", currentFile.name);
                        editor.apply();
                    } else {
                        SharedPreferences myPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = myPrefs.edit();
                        editor.putString("tab_explorer_name", currentFile.name);
                        editor.apply();
                    }

                    savePath(currentFile.path);
                    refreshData(currentFile.path);
                } else if (extensionFile.contains("zip")) {
                    try {
                        Intent intent = new Intent(activity, UnzipActivity.class);
                        intent.putExtra("file_object", currentFile);
                        // The activity starts only when the intent resolves; any error is
                        // swallowed.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        }
                    } catch (Throwable e) {
                    }

                } else if (extensionFile.contains("apk")) {
                    Utils.installApp(activity, currentFile.path);
                } else {
                    Utils.openFileWith(activity, currentFile.path);
                }
            }
        });

        // While selection mode is already open, a long click returns false and is not consumed; it
        // is also ignored for a row without a valid position.
        holder.itemView.setOnLongClickListener(v -> {
            if (activity == null || items == null || actionMode != null || holder.getAdapterPosition() == RecyclerView.NO_POSITION || holder.getAdapterPosition() >= items.size())
                return false;

            FileObject currentFile = items.get(holder.getAdapterPosition());
            if (currentFile == null)
                return false;

            // The pressed entry is toggled before selection mode starts, so the first count
            // already includes it and the title reads, for example, 1/12.
            if (!currentFile.selected) {
                currentFile.selected = true;
                notifyItemChanged(holder.getAdapterPosition());
            } else {
                currentFile.selected = false;
                notifyItemChanged(holder.getAdapterPosition());
            }
            // Starting the mode inflates the menu through ActionModeCallback, so its items can be
            // indexed right afterwards.
            actionMode = activity.startSupportActionMode(new ActionModeCallback());

            // Initial visibility: a folder shows items 0, 2 and 5 and hides 1 and 3. A file shows
            // 2, 3 and 5, plus item 1 if its extension contains zip or item 0 otherwise. Item 4
            // keeps the visibility it was inflated with.
            if (currentFile.isFolder) {
                actionMode.getMenu().getItem(0).setVisible(true);
                actionMode.getMenu().getItem(1).setVisible(false);
                actionMode.getMenu().getItem(2).setVisible(true);
                actionMode.getMenu().getItem(3).setVisible(false);
                actionMode.getMenu().getItem(5).setVisible(true);
            } else {
                if (currentFile.isFile) {
                    if (currentFile.extension.contains("zip")) {
                        actionMode.getMenu().getItem(0).setVisible(false);
                        actionMode.getMenu().getItem(1).setVisible(true);
                    } else {
                        actionMode.getMenu().getItem(0).setVisible(true);
                        actionMode.getMenu().getItem(1).setVisible(false);
                    }
                    actionMode.getMenu().getItem(2).setVisible(true);
                    actionMode.getMenu().getItem(3).setVisible(true);
                    actionMode.getMenu().getItem(5).setVisible(true);
                }
            }


            actionMode.setTitle(countSelected() + "/" + getItemCount());
            return true;
        });
    }

    /**
     * Menu callback of the selection mode. Its onDestroyActionMode deselects every entry, so
     * finishing the mode from any place clears the selection.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_app_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; the click handlers set
            // visibility directly instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            final int id = item.getItemId();
            // When no entry is selected, every action except select-all just closes the mode.
            if (!anySelected() && id != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }

            switch (id) {
                case R.id.action_edit:
                    // Rename uses the first selected entry in list order. Selection mode closes
                    // right after the dialog is shown, which deselects the rows.
                    boolean isAnySelected = false;
                    int position = 0;
                    for (int i = 0; i < getItemCount() && !isAnySelected; i++) {
                        if (items.get(i).selected) {
                            isAnySelected = true;
                            position = i;
                        }
                    }
                    if (isAnySelected) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("object", items.get(position));
                        RenameDialog renameDialog = new RenameDialog();
                        renameDialog.setArguments(bundle);
                        renameDialog.show(activity.getSupportFragmentManager(), "");
                    }
                    closeActionMode();
                    return true;
                case R.id.action_share:
                    shareSelected();
                    closeActionMode();
                    return true;
                case R.id.action_select:
                    // The select action toggles. With fewer than all rows selected it selects the
                    // rest; with all rows selected it deselects them all. For example, 3 of 10
                    // selected become 10/10, and tapping again gives 0/10 with the mode still
                    // open.
                    if (countSelected() < getItemCount())
                        allSelected = false;
                    else if (countSelected() == getItemCount())
                        allSelected = true;

                    if (!allSelected) {
                        for (int i = 0; i < getItemCount(); i++) {
                            if (!items.get(i).selected) {
                                items.get(i).selected = true;
                                notifyItemChanged(i);
                            }
                        }
                        allSelected = true;

                        // After select-all, item 4 hides because several entries are selected, and
                        // item 0 shows only if no zip archive is among them. Items 1 and 3 hide,
                        // and items 2 and 5 show.
                        if (actionMode != null) {
                            actionMode.getMenu().getItem(4).setVisible(false);

                            boolean isAnyZipSelected = false;
                            for (int i = 0; i < getItemCount() && !isAnyZipSelected; i++) {
                                if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("zip")) {
                                    isAnyZipSelected = true;
                                }
                            }

                            if (!isAnyZipSelected) {
                                actionMode.getMenu().getItem(0).setVisible(true);
                            } else {
                                actionMode.getMenu().getItem(0).setVisible(false);
                            }
                            actionMode.getMenu().getItem(1).setVisible(false);
                            actionMode.getMenu().getItem(2).setVisible(true);
                            actionMode.getMenu().getItem(3).setVisible(false);
                            actionMode.getMenu().getItem(5).setVisible(true);
                        }
                    } else
                        deselectAll();

                    mode.setTitle(countSelected() + "/" + getItemCount());
                    return true;
                case R.id.action_copy:
                    copySelected();
                    closeActionMode();
                    return true;
                case R.id.action_unzip:
                    // Unzip acts on the first selected entry. Encrypted archives ask for a
                    // password through PasswordDialog; others start UnzipTask with an empty
                    // password, and its onPreExecute closes selection mode.
                    boolean anySelected = false;
                    int pos = 0;
                    for (int i = 0; i < getItemCount() && !anySelected; i++) {
                        if (items.get(i).selected) {
                            anySelected = true;
                            pos = i;
                        }
                    }
                    if (anySelected) {
                        try {
                            String zipPath = items.get(pos).path;
                            ZipFile zipFile = new ZipFile(zipPath);
                            if (zipFile.isEncrypted()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("zip_path", zipPath);

                                PasswordDialog passwordDialog = new PasswordDialog();
                                passwordDialog.setArguments(bundle);
                                passwordDialog.show(activity.getSupportFragmentManager(), "");
                            } else {
                                new UnzipTask("", zipPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (ZipException e) {
                            // A ZipException while opening the archive is only logged, and
                            // selection mode stays open.
                            e.printStackTrace();
                        }
                    }
                    return true;
                case R.id.action_zip:
                    zipSelected();
                    closeActionMode();
                    return true;
                // Delete leaves selection mode open; the dialog's confirm button closes it after
                // removing the entries.
                case R.id.action_delete:
                    showDeleteDialog();
                    return true;
                default:
                    // Any other item clears the selection and ends the mode.
                    deselectAll();
                    mode.finish();
                    actionMode = null;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also reached through closeActionMode and refreshData, which call finish on the mode.
            deselectAll();
            mode.finish();
            actionMode = null;
        }
    }

    /**
     * Confirms deletion of every selected entry of the live adapter. The confirm button deletes
     * the files, removes them from both lists, closes selection mode and updates the empty view.
     */
    public static class DeleteDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            if (getActivity() == null)
                return super.onCreateDialog(savedInstanceState);

            View view = null;
            try {
                // Inflating against the content view with attachToRoot false gives the layout its
                // parameters without adding it. On failure the fragment dismisses itself and falls
                // back to the default dialog.
                ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_delete, viewGroup, false);
            } catch (Throwable e) {
                try {
                    dismiss();
                } catch (Throwable e2) {
                }
            }

            if (view == null)
                return super.onCreateDialog(savedInstanceState);

            Button okButton = view.findViewById(R.id.btnOk);
            okButton.setOnClickListener(v -> {
                if (instance != null) {
                    int numSelected = 0;
                    for (int i = 0; i < instance.getItemCount(); i++) {
                        if (items.get(i).selected) {
                            numSelected++;
                        }
                    }

                    // Runs from the last row to the first, so removing an entry never shifts the
                    // rows not yet visited. For example, with rows 1 and 3 selected, row 3 goes
                    // first and row 1 keeps its index.
                    for (int i = instance.getItemCount() - 1; i >= 0; i--) {
                        FileObject fileObject = items.get(i);
                        if (items.get(i).selected) {
                            // The file is deleted on disk before its row goes. The same entry is
                            // then looked up in allItems as well, so the filter source stays in
                            // step.
                            FileUtils.delete(activity, fileObject.path, progressBar, false);

                            int pos = items.indexOf(fileObject);
                            int posFromAll = allItems.indexOf(fileObject);
                            // With one selection, the following rows are also rebound through
                            // notifyItemRangeChanged; with several, only removal notifications are
                            // sent.
                            if (numSelected == 1) {
                                items.remove(pos);
                                instance.notifyItemRemoved(pos);
                                instance.notifyItemRangeChanged(pos, instance.getItemCount());


                                allItems.remove(posFromAll);
                            } else if (numSelected > 1) {
                                items.remove(pos);
                                instance.notifyItemRemoved(pos);

                                allItems.remove(posFromAll);
                            }
                        }
                    }
                    // Closing selection mode after the loop clears the selection of any rows left.
                    instance.closeActionMode();


                    if (instance.getItemCount() > 0)
                        emptyLayout.setVisibility(View.INVISIBLE);
                    else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        if (instance.getItemCount() <= 0 && prefs.getInt("select_storage_id", R.id.rbInteralStorage) == R.id.rbSystemMemory && tabIndex == 0) {
                            emptyText.setText(activity.getString(R.string.not_rooted));
                        } else {
                            emptyText.setText(activity.getString(R.string.this_folder_is_empty));
                        }
                    }
                }
                try {
                    dismiss();
                } catch (Throwable e) {
                }
            });

            Button cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(v -> {
                try {
                    dismiss();
                } catch (Throwable e) {
                }
            });

            // show() is tried first, and the dialog is then sized to 300 dp wide with the dialog
            // background. If show() throws, create() builds the same dialog without showing it.
            AlertDialog.Builder builderDelete = new AlertDialog.Builder(getActivity());
            builderDelete.setView(view);
            try {
                final AlertDialog dialog = builderDelete.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                    dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                return dialog;
            } catch (Throwable e) {
            }

            final AlertDialog dialog = builderDelete.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }

    /**
     * Asks for the password of an encrypted archive, whose path arrives in the zip_path argument,
     * and starts UnzipTask with it. The dialog is inflated, built and sized the same way as
     * DeleteDialog.
     */
    public static class PasswordDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            if (getActivity() == null)
                return super.onCreateDialog(savedInstanceState);

            View view = null;
            try {
                ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_password, viewGroup, false);
            } catch (Throwable e) {
                try {
                    dismiss();
                } catch (Throwable e2) {
                }
            }

            if (view == null)
                return super.onCreateDialog(savedInstanceState);

            EditText passwordEditText = view.findViewById(R.id.etZipPassword);

            Button okButton = view.findViewById(R.id.btnOk);
            okButton.setOnClickListener(v -> {
                Bundle bundle = getArguments();
                String zipPath = "";
                if (bundle != null)
                    zipPath = bundle.getString("zip_path");


                // An empty field keeps the dialog open. The check uses the raw text but the task
                // gets it trimmed, so a password of only spaces becomes empty and UnzipTask then
                // opens the archive without a password.
                if (!passwordEditText.getText().toString().isEmpty()) {
                    new UnzipTask(passwordEditText.getText().toString().trim(), zipPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    try {
                        dismiss();
                    } catch (Throwable e) {
                    }
                }
            });

            Button cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(v -> {
                try {
                    dismiss();
                } catch (Throwable e) {
                }
            });

            AlertDialog.Builder builderPassword = new AlertDialog.Builder(getActivity());
            builderPassword.setView(view);
            try {
                final AlertDialog dialog = builderPassword.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                    dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                return dialog;
            } catch (Throwable e) {
            }

            final AlertDialog dialog = builderPassword.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }

    /**
     * Renames the entry passed as the object argument and updates its row in both lists, built the
     * same way as the other dialogs.
     */
    public static class RenameDialog extends DialogFragment {
        public FileObject fileObject = null;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            if (getActivity() == null)
                return super.onCreateDialog(savedInstanceState);

            View view = null;
            try {
                ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit, viewGroup, false);
            } catch (Throwable e) {
                try {
                    dismiss();
                } catch (Throwable e2) {
                }
            }

            if (view == null)
                return super.onCreateDialog(savedInstanceState);

            Bundle bundle = getArguments();
            if (bundle != null)
                fileObject = bundle.getParcelable("object");
            // Without an entry, the confirm button gets no listener and cancel is the only button
            // that responds.
            if (fileObject != null) {
                EditText folderEditText = view.findViewById(R.id.etRename);
                folderEditText.setText(fileObject.name);


                Button okButton = view.findViewById(R.id.btnOk);
                okButton.setOnClickListener(v -> {
                    if (fileObject.path != null) {
                        // A non-empty name renames the file and rebuilds the path from
                        // FileUtils.getPath of the old path plus the new name. An empty field
                        // renames the file to its current name.
                        if (!folderEditText.getText().toString().isEmpty()) {
                            fileObject.name = folderEditText.getText().toString();
                            FileUtils.renameFile(fileObject.path, fileObject.name);
                            fileObject.path = new File(FileUtils.getPath(fileObject.path), fileObject.name).getPath();
                        } else {
                            FileUtils.renameFile(fileObject.path, fileObject.name);
                        }
                    }

                    // The entry is found again in items and allItems and set in place, so its row
                    // rebinds with the new name; selection mode then closes.
                    if (items != null && instance != null) {
                        int pos = items.indexOf(fileObject);
                        int posFromAll = allItems.indexOf(fileObject);
                        items.set(pos, fileObject);

                        instance.notifyItemChanged(pos);

                        allItems.set(posFromAll, fileObject);

                        instance.closeActionMode();
                    }
                    try {
                        dismiss();
                    } catch (Throwable e) {
                    }
                });
            }

            Button cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(v -> {
                try {
                    dismiss();
                } catch (Throwable e) {
                }
            });

            AlertDialog.Builder builderEdit = new AlertDialog.Builder(getActivity());
            builderEdit.setView(view);
            try {
                final AlertDialog dialog = builderEdit.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                    dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                return dialog;
            } catch (Throwable e) {
            }


            final AlertDialog dialog = builderEdit.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                dialog.getWindow().setLayout(Utils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }

    /**
     * Clears every selection, rebinding only the rows that were selected, and hides all six action
     * items; the mode itself stays open.
     */
    public final void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
                notifyItemChanged(i);
            }
        }
        allSelected = false;

        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(false);
            actionMode.getMenu().getItem(4).setVisible(false);
            actionMode.getMenu().getItem(5).setVisible(false);
        }
    }

    /**
     * Stops at the first selected entry, and returns false for an empty list.
     */
    public final boolean anySelected() {
        boolean any = false;
        for (int i = 0; i < getItemCount() && !any; i++) {
            if (items.get(i).selected) {
                any = true;
            }
        }
        return any;
    }

    public final int countSelected() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts selected entries whose extension is not zip, ignoring case. countSelectedZip counts
     * the rest, so the two counts add up to countSelected.
     */
    public final int countSelectedNonZip() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected && !items.get(i).extension.equalsIgnoreCase("zip")) {
                count++;
            }
        }
        return count;
    }

    public final int countSelectedZip() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("zip")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the selected entries as URIs and hands them to the share helper. On Android N and
     * later it uses a FileProvider content URI under the package name plus .provider, since
     * exposing file URIs to other apps throws there. Any error cancels sharing silently.
     */
    public final void shareSelected() {
        try {
            if (activity == null)
                return;

            ArrayList<Uri> urisShare = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++) {
                if (items.get(i).selected) {
                    File file = new File(items.get(i).path);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        uri = FileProvider.getUriForFile(
                                activity,
                                activity.getApplicationContext().getPackageName() + ".provider",
                                file);
                    else
                        uri = Uri.fromFile(file);
                    urisShare.add(uri);
                }
            }
            Utils.shareFilesVia(activity, urisShare);
        } catch (Throwable e) {
        }
    }

    /**
     * Replaces the shared copiedFiles list with the selected entries, then shows the paste menu
     * item and a toast; nothing happens while copiedFiles is null.
     */
    public final void copySelected() {
        try {
            if (MainNavActivity.copiedFiles != null) {
                MainNavActivity.copiedFiles.clear();
                for (int i = 0; i < getItemCount(); i++) {
                    if (items.get(i).selected) {
                        MainNavActivity.copiedFiles.add(items.get(i));
                    }
                }
                if (MainNavActivity.pasteItem != null)
                    MainNavActivity.pasteItem.setVisible(true);

                Toast.makeText(activity, R.string.copied_clipboard, Toast.LENGTH_LONG).show();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Passes the selected entries, in list order, to ZipFileActivity as one list extra; the
     * activity starts only if the intent resolves.
     */
    public final void zipSelected() {
        ArrayList<FileObject> fileObjects = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                fileObjects.add(items.get(i));
            }
        }
        try {
            Intent intent = new Intent(activity, ZipFileActivity.class);
            intent.putExtra("file_objects", fileObjects);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The dialog works through the static instance, so it deletes the newest adapter's selection.
     */
    public final void showDeleteDialog() {
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which deselects every entry.
     */
    public final void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Moves to the parent of the saved folder. At the root the parent is null: putString with null
     * removes the key, refreshData returns early, and the next getSavedPath falls back to the
     * tab's default.
     */
    public void upDirectory() {
        File file = new File(getSavedPath(tabIndex));
        savePath(file.getParent());
        refreshData(file.getParent());
    }
}
