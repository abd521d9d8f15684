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

import androidx.recyclerview.widget.RecyclerView;

import c.b.k.k;
import c.b.k.l;
import c.b.p.a_2;
import c.h.d.e_2;
import c.k.a.b_2;

import com.magdalm.unzipfiles.MainNavActivity;
import com.magdalm.unzipfiles.R;

import g.a.a.f.h_2;
import g.a.a.f.n;

import helpers.ResUtils;
import models.FileItem;
import settings.NotifySettings;
import utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnzipFilesAdapter extends RecyclerView.Adapter implements Filterable {

    public static ArrayList<FileItem> items;
    public static ArrayList<FileItem> allItems;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    public static l activity;
    @SuppressLint("StaticFieldLeak")
    public static UnzipFilesAdapter current;
    public int sortOrder = 0;
    public boolean allSelected = false;
    public a_2 actionMode;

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

    public UnzipFilesAdapter(l activity, String zipPath, ProgressBar Pb) {
        UnzipFilesAdapter.zipPath = zipPath;
        UnzipFilesAdapter.progressBar = Pb;
        UnzipFilesAdapter.activity = activity;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        notifySettings = new NotifySettings(activity);
        current = this;
        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipPath);

    }

    public final void sortItems(final ArrayList<FileItem> temp, final int method) {
        try {
            sortOrder = method;
            if (temp.size() > 1) {
                Collections.sort(temp, (file1, file2) ->  file1.name.compareToIgnoreCase(file2.name));
            }
        } catch (Throwable ignore) {
        }
    }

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

    public final int countSelected() {
        int count = 0;
        for (int i = 0; i < this.getItemCount(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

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

    public final void unzipSelected() {
        try {
            ArrayList<FileItem> filesToUnzip = new ArrayList<>();
            for (int i = 0; i < this.getItemCount(); i++) {
                if (items.get(i).selected) {
                    filesToUnzip.add(items.get(i));
                }
            }
            g.a.a.a_2 zipFile = new g.a.a.a_2(zipPath);
            if (!zipFile.isEncrypted()) {
                new UnzipTask(zipPath, "", filesToUnzip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                UnzipPasswordDialog sd = new UnzipPasswordDialog(filesToUnzip);
                sd.show(activity.getSupportFragmentManager(), "");
            }
        } catch (g.a.a.c.a_2 ignore) {
        }

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                ArrayList<FileItem> filteredList = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();

                if (!filterPattern.isEmpty()) {
                    for (FileItem item : allItems) {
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
                ArrayList<FileItem> temp = (ArrayList<FileItem>) results.values;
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

        FileItem item = items.get(position);
        if (item == null) return;

        if (!item.selected)
            h.selectedLayout.setBackgroundColor(ResUtils.getColor(activity, R.color.white));
        else
            h.selectedLayout.setBackgroundColor(ResUtils.getColor(activity, R.color.steel));

        h.icon.setImageResource(item.icon);
        h.fileName.setText(item.name);
        h.fileSize.setText(String.valueOf(item.getSize()));

        h.itemView.setOnClickListener(v -> {

            if (activity == null) return;

            if (items == null) return;

            if (h.getAdapterPosition() == -1) return;
            if (h.getAdapterPosition() >= items.size()) return;

            final FileItem item1 = items.get(h.getAdapterPosition());
            if (item1 != null) {

                if (!item1.selected){
                    item1.selected = true;
                } else {
                    item1.selected = false;
                }

                this.notifyItemChanged(h.getAdapterPosition());

                if (actionMode == null) {
                    actionMode = activity.startSupportActionMode(new ActionModeCallback());
                }

                if (actionMode != null) {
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

    public static class UnzipPasswordDialog extends b_2 {

        public ArrayList<FileItem> paths;

        public UnzipPasswordDialog(ArrayList<FileItem> paths) {
            this.paths = paths;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (getActivity() != null) {

                View parentView = null;
                try {
                    final ViewGroup nullParent = getActivity().findViewById(android.R.id.content);
                    parentView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_password, nullParent, false);
                } catch (Throwable t) {
                    try {
                        a(false, false);
                    } catch (Throwable ignore) {
                    }
                }

                if (parentView != null) {
                    final EditText et = parentView.findViewById(R.id.etZipPassword);
                    Button btnOk = parentView.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(view -> {

                        if (!et.getText().toString().isEmpty()) {
                            new UnzipTask(zipPath, et.getText().toString().trim(), paths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            try {
                                a(false, false);
                            } catch (Throwable ignore) {
                            }
                        }

                    });
                    Button btnCancel = parentView.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(view -> {
                        try {
                            a(false, false);
                        } catch (Throwable ignore) {
                        }
                    });
                    k.a_2 builder = new k.a_2(getActivity());
                    builder.a.z = parentView;
                    builder.a.y = 0;
                    builder.a.E = false;
                    try {
                        Dialog d = builder.show();
                        if (d.getWindow() != null) {
                            d.getWindow().setBackgroundDrawable(ResUtils.getDrawable(getActivity(), R.drawable.dialog_bg));
                            d.getWindow().setLayout(ResUtils.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return d;
                    } catch (Throwable t) {
                        Dialog d = builder.create();
                        if (d.getWindow() != null) {
                            d.getWindow().setBackgroundDrawable(ResUtils.getDrawable(getActivity(), R.drawable.dialog_bg));
                            d.getWindow().setLayout(ResUtils.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return d;
                    }
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public static class UnzipTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<FileItem> paths;
        public String zipPass;
        public String zipPath;

        public UnzipTask(String zipPath, String zipPass, ArrayList<FileItem> paths) {
            this.zipPath = zipPath;
            this.zipPass = zipPass;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
                    g.a.a.a_2 zipFile;
                    if (zipPass.isEmpty()) {
                        zipFile = new g.a.a.a_2(zipPath);
                    } else
                        zipFile = new g.a.a.a_2(zipPath, zipPass.toCharArray());

                    zipFile.e = false;
                    for (FileItem fileItem : paths) {
                        if (fileItem != null) {
                            if (fileItem.fileHeader != null) {
                                zipFile.extractFile(fileItem.fileHeader, new File(UnzipFilesAdapter.zipPath).getParent());
                            }
                        }
                    }
                }
            } catch (Throwable ignore) {
            }
            return null;
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            UnzipFilesAdapter.getInstance().refreshData(UnzipFilesAdapter.zipPath);
            if (MainNavActivity.myZipFolderAdapter != null) {
                final SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                MainNavActivity.myZipFolderAdapter.refreshData(sp.getString("my_zip_folder_path", FileUtils.getMyZipFilesPath()));
            }
            if (MainNavActivity.fileExplorerAdapter != null) {
                final SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                MainNavActivity.fileExplorerAdapter.refreshData(sp.getString("file_explorer_path", FileUtils.getExternalStorage()));
            }
            if (notifySettings.isNotifyEnabled()) {
                String CHANNEL_ID = "notify_unzip";
                int NOTIFICATION_ID = 2;
                e_2 builder = new e_2(activity, "notify");
                builder.N.icon = R.drawable.ic_small_icon;
                builder.setContentTitle((activity.getString(R.string.unzip_done)));
                builder.setContentText(FileUtils.getPath(UnzipFilesAdapter.zipPath));
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.I = CHANNEL_ID;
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

    public class ActionModeCallback implements a_2.a_3 {

        @Override
        public boolean onCreateActionMode(a_2 mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_app_unzip_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(a_2 mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(a_2 mode, MenuItem item) {
            int itemId = item.getItemId();
            // Without a selection only "select all" stays usable
            if (!hasSelection(UnzipFilesAdapter.this) && itemId != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }
            switch (itemId) {
                case R.id.action_select:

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

                default:
                    resetSelection(UnzipFilesAdapter.this);
                    mode.finish();
                    actionMode = null;
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(a_2 mode) {
            resetSelection(UnzipFilesAdapter.this);
            mode.finish();
            actionMode = null;
        }
    }

    private static void resetSelection(UnzipFilesAdapter adapter) {
        adapter.clearSelection();
    }

    private static void sortAndShow(UnzipFilesAdapter adapter, ArrayList<FileItem> data, int order) {
        adapter.sortItems(data, order);
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<FileItem>> {

        @Override
        protected ArrayList<FileItem> doInBackground(String... dir) {

            ArrayList<FileItem> temp = new ArrayList<>();
            try {
                g.a.a.a_2 zipFile = new g.a.a.a_2(dir[0]);
                zipFile.b();
                n zipModel = zipFile.b;
                g.a.a.f.c_2 centralDirectory;
                List<h_2> headers;
                if (zipModel != null && (centralDirectory = zipModel.c) != null) {
                    headers = centralDirectory.a;
                } else {
                    headers = Collections.emptyList();
                }
                ArrayList<h_2> fileHeaderList = (ArrayList<h_2>) headers;
                if (fileHeaderList != null) {
                    for (int i = 0; i < fileHeaderList.size(); i++) {
                        h_2 fileHeader = fileHeaderList.get(i);
                        if (fileHeader != null) {
                            if (!fileHeader.t) {
                                FileItem newItem = FileUtils.fileHeaderToObject(fileHeader);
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
        protected void onPostExecute(ArrayList<FileItem> result) {
            if (items == null)
                return;

            ArrayList<FileItem> temp = result;
            UnzipFilesAdapter.sortAndShow(UnzipFilesAdapter.this, temp, getSortOrder(UnzipFilesAdapter.this));
            int prevSize = items.size();
            items.clear();
            notifyItemRangeRemoved(0, prevSize);
            items.addAll(temp);
            notifyItemRangeInserted(0, items.size());

            if (allItems != null) {
                allItems.clear();
                allItems.addAll(temp);
            }
        }
    }

    private static int getSortOrder(UnzipFilesAdapter adapter) {
        return adapter.sortOrder;
    }

    private static boolean hasSelection(UnzipFilesAdapter adapter) {
        return adapter.hasSelection();
    }

}
