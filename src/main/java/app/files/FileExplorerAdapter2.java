/*
 * Lists the subfolders of one folder as rows and lets the user walk the tree: tapping a row opens
 * that folder, and upDirectory moves to the parent. Every move goes through refreshData, which
 * rebuilds the whole row list, shows the empty view when there are no subfolders, and updates the
 * path text and its icon. The constructor reads two values from the app's shared preferences: the
 * stored radio-button id that picks the home location, and the starting folder.
 */
package app.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.magdalm.unzipfiles.R;

import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import objects.FileObject;

public class FileExplorerAdapter2 extends RecyclerView.Adapter {

    /**
     * Holds only the directories found by the last refreshData call. The constructor creates it,
     * so it is never null after construction.
     */
    public ArrayList<FileObject> items;
    /**
     * The last non-null path passed to refreshData. upDirectory derives the parent from it.
     */
    public String currentPath = "";
    public LinearLayout emptyView;
    public ImageView iconView;
    public TextView pathView;
    /**
     * 0 means internal storage and 1 means SD card; getHomePath maps these values and returns ""
     * for any other value.
     */
    public int homeType = 0;

    public static class ExplorerViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView size;

        public ExplorerViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvFileName);
            size = itemView.findViewById(R.id.tvFileSize);
        }
    }

    /**
     * viewEmpty must be non-null, because refreshData (called below) sets its visibility without a
     * check; pathTV and iconImage may be null.
     */
    public FileExplorerAdapter2(AppCompatActivity context, LinearLayout viewEmpty, TextView pathTV, ImageView iconImage) {
        items = new ArrayList<>();
        this.emptyView = viewEmpty;
        this.pathView = pathTV;
        this.iconView = iconImage;
        final SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Any stored id other than rbInternalStorage, including an unknown one, selects homeType
        // 1.
        int homePath = sp.getInt("value_home_path", R.id.rbInternalStorage);
        if (homePath == R.id.rbInternalStorage)
            homeType = 0;
        else
            homeType = 1;
        refreshData(sp.getString("my_zip_folder_path", FileUtils.getMyZipFilesPath()));
    }

    /**
     * Used only to decide whether the path header shows the home icon.
     */
    public String getHomePath() {
        if (homeType == 0)
            return FileUtils.getExternalStorage();
        else if (homeType == 1)
            return FileUtils.getSdCardPath();
        else
            return "";
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_file, parent, false);
        return new ExplorerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final ExplorerViewHolder h = (ExplorerViewHolder) holder;

        if (items == null) return;
        if (items.get(position) == null) return;
        h.name.setText(String.valueOf(items.get(position).name));
        // Only folders are listed, so the size field is always hidden.
        h.size.setVisibility(View.GONE);
        // The position is read again at click time rather than captured at bind time, because
        // refreshData may have replaced the list since then; the checks drop clicks from stale or
        // detached holders.
        h.itemView.setOnClickListener(v -> {
            if (items == null) return;
            if (h.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (h.getAdapterPosition() >= getItemCount()) return;
            if (items.get(h.getAdapterPosition()) == null) return;
            refreshData(items.get(h.getAdapterPosition()).path);
        });
    }

    /**
     * For "/a/b" this opens "/a". At the filesystem root getParent returns null, and refreshData
     * ignores null, so nothing changes.
     */
    public void upDirectory() {
        String parentPath = new File(currentPath).getParent();
        refreshData(parentPath);
    }

    public void refreshData(String path) {

        if (path == null) return;
        this.currentPath = path;
        FileUtils.createFolder(path);
        String dir = this.currentPath;
        ArrayList<FileObject> temp = new ArrayList<>();
        if (dir != null && !dir.isEmpty()) {
            // listFiles returns null when the path is not a readable directory; the list then
            // stays empty and the empty view is shown.
            File[] fileList = new File(dir).listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file != null) {
                        // Plain files are skipped. Folders keep the order listFiles returns, with
                        // no sorting.
                        if (file.isDirectory()) {
                            FileObject newItem = FileUtils.fileToObject(file);
                            temp.add(newItem);
                        }
                    }
                }
            }
        }

        // The old size is captured before clearing, so the removal notice covers every old row.
        // Example: 3 old rows and 5 new folders give remove(0, 3) and then insert(0, 5).
        int prevSize = items.size();
        items.clear();
        notifyItemRangeRemoved(0, prevSize);

        items.addAll(temp);
        notifyItemRangeInserted(0, items.size());

        if (getItemCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else
            emptyView.setVisibility(View.VISIBLE);

        if (pathView != null) {
            File file = new File(path);
            if (iconView != null) {
                // The comparison ignores case but is otherwise exact, so "/a/" does not match a
                // home path of "/a".
                if (path.equalsIgnoreCase(getHomePath()))
                    iconView.setImageResource(R.drawable.ic_home);
                else
                    iconView.setImageResource(R.drawable.ic_folder);
            }
            pathView.setText(file.getAbsolutePath());
        }
    }

}
