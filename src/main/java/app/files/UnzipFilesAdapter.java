/*
 * Shows the non-directory entries of one zip archive, loads them on a background thread, and lets
 * the user filter them by name or path. Tapping rows selects entries and opens a contextual action
 * bar. From that bar the user can extract the selected entries into the folder that holds the
 * archive; if the archive is encrypted, a dialog asks for the password first. The lists, archive
 * path, activity, progress bar and current adapter are static, so the nested static UnzipTask and
 * dialog reach the most recently constructed adapter through them. After extraction the task
 * reloads this list, refreshes two adapters held by MainNavActivity, and then shows either a
 * failure toast or a completion notification.
 */
package app.files;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;

import com.magdalm.unzipfiles.MainNavActivity;
import com.magdalm.unzipfiles.R;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import common.util.Utils;
import objects.FileObject;
import settings.NotifySettings;
import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnzipFilesAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * items is the visible, possibly filtered list. allItems is the full result of the last load
     * and is the source every filter starts from.
     */
    public static ArrayList<FileObject> items;
    public static ArrayList<FileObject> allItems;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity activity;
    /**
     * Set by the constructor. A task that finishes after a newer adapter is built therefore
     * refreshes the newer one.
     */
    @SuppressLint("StaticFieldLeak")
    public static UnzipFilesAdapter current;
    /**
     * Recorded by sortItems, but the comparator always sorts by name regardless of this value.
     */
    public int sortOrder = 0;
    /**
     * Recomputed from the selection count each time "select" is pressed, then flipped to match
     * what that press did.
     */
    public boolean allSelected = false;
    /**
     * Null while no contextual bar is shown; created on the first row tap and set back to null
     * whenever the bar closes.
     */
    public ActionMode actionMode;

    /**
     * Also used by UnzipTask, both as the archive to open and to find the output folder.
     */
    public static String zipPath;

    @SuppressLint("StaticFieldLeak")
    public static NotifySettings notifySettings;

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;
        public TextView fileSize;
        public ImageView icon;
        public LinearLayout selectedLayout;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.tvFileName);
            fileSize = itemView.findViewById(R.id.tvFileSize);
            icon = itemView.findViewById(R.id.ivFileIcon);
            selectedLayout = itemView.findViewById(R.id.llItemSelected);
        }
    }

    /**
     * The shared lists are replaced before the load starts, so the task's onPostExecute fills
     * these new lists. Loads run on the thread pool, so two loads can overlap; the one that
     * finishes last sets the list.
     */
    public UnzipFilesAdapter(AppCompatActivity activity, String zipPath, ProgressBar progressBar) {
        UnzipFilesAdapter.zipPath = zipPath;
        UnzipFilesAdapter.progressBar = progressBar;
        UnzipFilesAdapter.activity = activity;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        notifySettings = new NotifySettings(activity);
        current = this;
        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipPath);

    }

    /**
     * Sorts temp in place by name, ignoring case. Any exception is swallowed so callers always go
     * on to publish the list.
     */
    public final void sortItems(final ArrayList<FileObject> temp, final int method) {
        try {
            sortOrder = method;
            // Lists of zero or one entry need no sorting.
            if (temp.size() > 1) {
                Collections.sort(temp, (file1, file2) ->  file1.name.compareToIgnoreCase(file2.name));
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Scans only the visible items and stops at the first selected one. Entries hidden by a filter
     * do not count.
     */
    public final boolean hasSelection() {
        boolean hasSelection = false;
        int i = 0;
        while (i < this.getItemCount() && !hasSelection) {
            if (items.get(i).selected) {
                hasSelection = true;
            }
            i++;
        }
        return hasSelection;
    }

    /**
     * Also counts only visible items. The action bar title shows this value over getItemCount, for
     * example "2/5".
     */
    public final int countSelected() {
        int count = 0;
        for (int i = 0; i < this.getItemCount(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only rows that actually change are re-bound. Hiding the menu's first item keeps it
     * consistent with an empty selection.
     */
    public final void clearSelection() {
        for (int i = 0; i < this.getItemCount(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
                this.notifyItemChanged(i);
            }
        }
        allSelected = false;
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
        }
    }

    /**
     * Selected entries are copied into a separate list, so clearing the selection later does not
     * change what is extracted. The archive is opened here only to test for encryption. An empty
     * password passed to UnzipTask means the archive is opened without one. A ZipException at this
     * point is swallowed, and nothing is extracted.
     */
    public final void unzipSelected() {
        try {
            ArrayList<FileObject> filesToUnzip = new ArrayList<>();
            for (int i = 0; i < this.getItemCount(); i++) {
                if (items.get(i).selected) {
                    filesToUnzip.add(items.get(i));
                }
            }
            ZipFile zipFile = new ZipFile(zipPath);
            if (!zipFile.isEncrypted()) {
                new UnzipTask(zipPath, "", filesToUnzip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                UnzipPasswordDialog sd = new UnzipPasswordDialog(filesToUnzip);
                sd.show(activity.getSupportFragmentManager(), "");
            }
        } catch (ZipException ignore) {
        }

    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and only reads allItems.
        // publishResults runs on the UI thread and swaps the visible list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                ArrayList<FileObject> filteredList = new ArrayList<>();
                // Matching is case-insensitive on name or path. For example, "doc" matches an
                // entry whose path is "Docs/a.txt". An empty pattern restores every loaded entry.
                String filterPattern = constraint.toString().toLowerCase();

                if (!filterPattern.isEmpty()) {
                    for (FileObject item : allItems) {
                        String itemName = item.name.toLowerCase();
                        String itemPath = item.path.toLowerCase();
                        if (itemName.contains(filterPattern) ||
                                itemPath.contains(filterPattern)) {
                            filteredList.add(item);
                        }
                    }
                } else {
                    filteredList.addAll(allItems);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only items is replaced; allItems is left intact, so later filters still search
                // the full load.
                ArrayList<FileObject> temp = (ArrayList<FileObject>) results.values;
                if (items != null && temp != null) {
                    sortItems(temp, sortOrder);
                    int prevSize = items.size();
                    items.clear();
                    notifyItemRangeRemoved(0, prevSize);
                    items.addAll(temp);
                    notifyItemRangeInserted(0, items.size());
                }
            }
        };
    }

    public static UnzipFilesAdapter getInstance() {
        return current;
    }

    /**
     * Reloads asynchronously. The static zipPath is not changed here, so UnzipTask keeps using the
     * path set by the constructor.
     */
    public final void refreshData(String zipPath) {
        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipPath);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_unzip_files, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final FileViewHolder h = (FileViewHolder) holder;

        if (activity == null) return;
        if (items == null) return;

        FileObject item = items.get(position);
        if (item == null) return;

        // Selected rows get the steel background; all other rows get white.
        if (!item.selected)
            h.selectedLayout.setBackgroundColor(Utils.getColor(activity, R.color.white));
        else
            h.selectedLayout.setBackgroundColor(Utils.getColor(activity, R.color.steel));

        h.icon.setImageResource(item.idDrawable);
        h.fileName.setText(item.name);
        h.fileSize.setText(String.valueOf(item.getSize()));

        // Each tap toggles that entry's selection. The position is re-read at click time because
        // the list may have been swapped by a filter or reload.
        h.itemView.setOnClickListener(v -> {

            if (activity == null) return;

            if (items == null) return;

            if (h.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (h.getAdapterPosition() >= items.size()) return;

            final FileObject item1 = items.get(h.getAdapterPosition());
            if (item1 != null) {

                if (!item1.selected){
                    item1.selected = true;
                } else {
                    item1.selected = false;
                }

                this.notifyItemChanged(h.getAdapterPosition());

                // The first tap opens the contextual bar; later taps reuse it until it is
                // finished.
                if (actionMode == null) {
                    actionMode = activity.startSupportActionMode(new ActionModeCallback());
                }

                if (actionMode != null) {
                    // Title shows selected over visible, for example "1/4". The first menu item is
                    // visible only while at least one entry is selected.
                    actionMode.setTitle(countSelected() + "/" + getItemCount());
                    if (hasSelection()) {
                        actionMode.getMenu().getItem(0).setVisible(true);
                    } else {
                        actionMode.getMenu().getItem(0).setVisible(false);
                    }
                }
            }

        });
    }

    /**
     * Fragments need the no-argument constructor for recreation. It leaves paths null, and
     * UnzipTask skips extraction when paths is null.
     */
    public static class UnzipPasswordDialog extends DialogFragment {

        public ArrayList<FileObject> paths;

        public UnzipPasswordDialog() {
        }

        public UnzipPasswordDialog(ArrayList<FileObject> paths) {
            this.paths = paths;
            // The chosen entries are kept when the screen is rebuilt, as on a rotation.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Without an activity, or if inflation fails, the method falls through to the default
            // dialog at the end.
            if (getActivity() != null) {

                View parentView = null;
                try {
                    // The content view is passed only so the layout gets proper layout params;
                    // attachToRoot is false, so nothing is added to it.
                    final ViewGroup nullParent = getActivity().findViewById(android.R.id.content);
                    parentView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_password, nullParent, false);
                } catch (Throwable t) {
                    try {
                        dismiss();
                    } catch (Throwable ignore) {
                    }
                }

                if (parentView != null) {
                    final EditText et = parentView.findViewById(R.id.etZipPassword);
                    Button btnOk = parentView.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(view -> {

                        // With an empty field the tap does nothing and the dialog stays open.
                        if (!et.getText().toString().isEmpty()) {
                            new UnzipTask(zipPath, et.getText().toString().trim(), paths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            try {
                                dismiss();
                            } catch (Throwable ignore) {
                            }
                        }

                    });
                    Button btnCancel = parentView.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(view -> {
                        try {
                            dismiss();
                        } catch (Throwable ignore) {
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(parentView);
                    try {
                        // show() displays the dialog and returns it; if that throws, a created but
                        // not yet shown dialog is returned instead. Both paths set the dialog
                        // background and a width of 300 dp.
                        Dialog d = builder.show();
                        if (d.getWindow() != null) {
                            d.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                            d.getWindow().setLayout(Utils.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return d;
                    } catch (Throwable t) {
                        Dialog d = builder.create();
                        if (d.getWindow() != null) {
                            d.getWindow().setBackgroundDrawable(Utils.getDrawable(getActivity(), R.drawable.dialog_bg));
                            d.getWindow().setLayout(Utils.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return d;
                    }
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * A static class, so it reaches the adapter and UI only through the static fields and current.
     */
    public static class UnzipTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<FileObject> paths;
        public String zipPass;
        public String zipPath;
        /**
         * Set when anything in doInBackground throws; read in onPostExecute on the UI thread.
         */
        public boolean failed;

        public UnzipTask(String zipPath, String zipPass, ArrayList<FileObject> paths) {
            this.zipPath = zipPath;
            this.zipPass = zipPass;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Finishing the bar triggers onDestroyActionMode, which clears the selection. paths is
            // a separate list, so the entries to extract are not affected.
            if (current.actionMode != null) {
                current.actionMode.finish();
                current.actionMode = null;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (paths != null && paths.size() > 0) {
                    ZipFile zipFile;
                    // An empty password means the archive is opened without one.
                    if (zipPass.isEmpty()) {
                        zipFile = new ZipFile(zipPath);
                    } else
                        zipFile = new ZipFile(zipPath, zipPass.toCharArray());

                    // With run-in-thread off, each extractFile call finishes before the loop
                    // continues, all within this background thread.
                    zipFile.setRunInThread(false);
                    for (FileObject fileItem : paths) {
                        if (fileItem != null) {
                            if (fileItem.fileHeader != null) {
                                // Output goes to the folder that contains the archive, taken from
                                // the static zipPath rather than this task's field. For example,
                                // "/a/b.zip" extracts into "/a".
                                zipFile.extractFile(fileItem.fileHeader, new File(UnzipFilesAdapter.zipPath).getParent());
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // The first failure stops the loop; entries already extracted are left on disk.
                failed = true;
            }
            return null;
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // The other two lists are reloaded from their saved folders, so the newly extracted
            // files appear in them.
            UnzipFilesAdapter.getInstance().refreshData(UnzipFilesAdapter.zipPath);
            if (MainNavActivity.myZipFolderAdapter != null) {
                final SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                MainNavActivity.myZipFolderAdapter.refreshData(sp.getString("my_zip_folder_path", FileUtils.getMyZipFilesPath()));
            }
            if (MainNavActivity.fileExplorerAdapter != null) {
                final SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                MainNavActivity.fileExplorerAdapter.refreshData(sp.getString("file_explorer_path", FileUtils.getExternalStorage()));
            }
            // A failure always shows a toast. Success shows a notification only when notifications
            // are enabled; otherwise no message is shown.
            if (failed) {
                Toast.makeText(activity, R.string.unzip_failed, Toast.LENGTH_LONG).show();
            } else if (notifySettings.isNotifyEnabled()) {
                String CHANNEL_ID = "notify_unzip";
                int NOTIFICATION_ID = 2;
                // The builder is created with the "notify" channel, but setChannelId replaces it
                // with CHANNEL_ID. On Android O and later that channel is created before posting.
                // The fixed id 2 means each new notification replaces the previous one.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "notify");
                builder.setSmallIcon(R.drawable.ic_small_icon);
                builder.setContentTitle((activity.getString(R.string.unzip_done)));
                builder.setContentText(FileUtils.getPath(UnzipFilesAdapter.zipPath));
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setChannelId(CHANNEL_ID);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager mNotificationManager =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "zip", NotificationManager.IMPORTANCE_HIGH));
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }
    }

    /**
     * An inner class, so it reads and changes this adapter's selection and actionMode directly.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_app_unzip_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on invalidation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Without a selection only "select all" stays usable
            if (!hasSelection() && itemId != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }
            switch (itemId) {
                case R.id.action_select:

                    // If all visible entries are selected, this press clears them; otherwise it
                    // selects the rest. Example: 3 of 5 selected becomes 5 of 5, and 5 of 5
                    // becomes 0 of 5.
                    if (countSelected() < getItemCount()) {
                        allSelected = false;
                    } else if (countSelected() == getItemCount()) {
                        allSelected = true;
                    }

                    if (!allSelected) {
                        for (int i = 0; i < getItemCount(); i++) {
                            if (!items.get(i).selected) {
                                items.get(i).selected = true;
                                notifyItemChanged(i);
                            }
                        }
                        allSelected = true;

                        if (actionMode != null) {

                            // After selecting all, the first menu item is shown only if no visible
                            // entry has the "zip" extension.
                            boolean zipFileSelected = false;
                            for (int i = 0; i < getItemCount() && !zipFileSelected; i++) {
                                if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("zip")) {
                                    zipFileSelected = true;
                                }
                            }

                            MenuItem item1 = actionMode.getMenu().getItem(0);
                            if (!zipFileSelected) {
                                item1.setVisible(true);
                            } else
                                item1.setVisible(false);
                        }

                    } else {
                        clearSelection();
                    }
                    mode.setTitle(countSelected() + "/" + getItemCount());
                    return true;
                case R.id.action_unzip:
                    unzipSelected();
                    return true;

                // Any other item clears the selection and closes the bar.
                default:
                    clearSelection();
                    mode.finish();
                    actionMode = null;
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
            mode.finish();
            actionMode = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<FileObject>> {

        @Override
        protected ArrayList<FileObject> doInBackground(String... dir) {

            ArrayList<FileObject> temp = new ArrayList<>();
            try {
                // Any failure, such as a missing or unreadable archive, is swallowed and yields an
                // empty list, which clears the screen.
                ZipFile zipFile = new ZipFile(dir[0]);
                List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
                if (fileHeaderList != null) {
                    for (int i = 0; i < fileHeaderList.size(); i++) {
                        FileHeader fileHeader = fileHeaderList.get(i);
                        if (fileHeader != null) {
                            // Directory entries are skipped; only file entries become rows.
                            if (!fileHeader.isDirectory()) {
                                FileObject newItem = FileUtils.fileHeaderToObject(fileHeader);
                                temp.add(newItem);
                            }
                        }
                    }
                }
            } catch (Throwable ignore) {
            }
            return temp;
        }

        @Override
        protected void onPostExecute(ArrayList<FileObject> result) {
            if (items == null)
                return;

            // Both the visible list and allItems are replaced with the fresh load. Any filter text
            // is not reapplied, so every entry is shown.
            sortItems(result, sortOrder);
            int prevSize = items.size();
            items.clear();
            notifyItemRangeRemoved(0, prevSize);
            items.addAll(result);
            notifyItemRangeInserted(0, items.size());

            if (allItems != null) {
                allItems.clear();
                allItems.addAll(result);
            }
        }
    }

}
