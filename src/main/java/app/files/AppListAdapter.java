/*
 * Shows the installed apps of one type in a RecyclerView list, with text search, multi-select and
 * per-row actions. Loading runs in two background passes. AppsLoader fetches the list through
 * AppManager.getApps and fills both items (the shown, possibly filtered list) and allItems (the
 * full list); DetailsLoader then fills in the name, icon, version, APK path, size and dates of
 * each entry, sorts both lists by name and hides the progress bar. The loading flag is set by
 * refreshData and cleared by hideProgress; it blocks a second load and makes getFilter hand back a
 * filter that does nothing. Tapping a row toggles its selection and starts an action mode whose
 * buttons zip, share, delete or select over the selected entries of items.
 */
package app.files;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.magdalm.unzipfiles.AppsActivity;
import com.magdalm.unzipfiles.R;

import common.util.Utils;

import model.AppItem;

import tools.AppManager;
import utils.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The adapter is declared with the raw RecyclerView.Adapter type, so onBindViewHolder must cast
 * each holder to AppViewHolder; that cast holds because onCreateViewHolder only ever creates
 * AppViewHolder instances.
 */
public class AppListAdapter extends RecyclerView.Adapter implements Filterable {

    public AppCompatActivity activity;
    /**
     * The list the RecyclerView shows. getItemCount, the selection methods and every action-mode
     * button index into this list, so after a search they only see the entries that matched.
     */
    public ArrayList<AppItem> items;
    /**
     * The full, unfiltered list. performFiltering reads only this list, so each new query starts
     * from every app rather than narrowing the previous result.
     */
    public ArrayList<AppItem> allItems;

    /**
     * True from refreshData until hideProgress runs after the detail pass, or right after
     * AppsLoader when the list is empty. While it is true, refreshData ignores calls and getFilter
     * returns a no-op filter.
     */
    public boolean loading = false;

    public ProgressBar progressBar;
    /**
     * Passed unchanged to AppManager.getApps to choose which apps are listed.
     */
    public int appType;
    /**
     * toggleSelection recomputes this from the counts before reading it, so a stale value between
     * calls does no harm.
     */
    public boolean allSelected;
    /**
     * Null while no contextual bar is shown. The first row tap creates it; closeActionMode and the
     * callback set it back to null.
     */
    public ActionMode actionMode;

    /**
     * Both lists are created before refreshData so that AppsLoader.onPostExecute has lists to
     * fill. The first load therefore starts as soon as the adapter is built.
     */
    public AppListAdapter(AppCompatActivity ct, ProgressBar pg,
                                   int type) {    
        progressBar = pg;
        activity = ct;
        allSelected = false;
        appType = type;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        refreshData();
    }

    /**
     * Notifies only the rows whose flag actually changes. It then disables the first three
     * action-bar items, which requires the inflated action menu to hold at least three items.
     */
    public final void deselectAll() {
        for(int i=0; i<getItemCount();i++) {
            if(items.get(i).isSelected()) {
                items.get(i).setSelected(false);
                notifyItemChanged(i);
            }
        }
        allSelected = false;
        if(actionMode!=null) {
            actionMode.getMenu().getItem(0).setEnabled(false);
            actionMode.getMenu().getItem(1).setEnabled(false);
            actionMode.getMenu().getItem(2).setEnabled(false);
        }
    }
    /**
     * Counts only visible rows. Because filtering reuses the same AppItem objects, an entry that
     * is selected but hidden by a search keeps its flag and is not counted here.
     */
    public final int countSelected() {
        int result = 0;
        for(int i = 0; i < getItemCount(); i++) {
            if(items.get(i).isSelected()) {
                result++;
            }
        }
        return result;
    }
    /**
     * Selects every visible row unless all are already selected, in which case it clears them all.
     * Example: with 3 of 5 selected, 3 < 5 sets allSelected to false and selectAll runs; with 5 of
     * 5 it becomes true and deselectAll runs. An empty list gives 0 == 0, so deselectAll runs. Any
     * Throwable is swallowed.
     */
    public final void toggleSelection() {
        try {
            if(countSelected() < getItemCount()) {
                allSelected = false;
            } else if(countSelected() == getItemCount()) {
                allSelected = true;
            }
            if(!allSelected) {
                selectAll();
            } else {
                deselectAll();
            }
        } catch(Throwable e) {
	    }
    }
    /**
     * ActionMode.finish triggers the callback's onDestroyActionMode, which clears the selection.
     * The field is then nulled so that the next row tap starts a fresh bar.
     */
    public final void closeActionMode() {
        if(actionMode!=null) {
            actionMode.finish();
            actionMode = null;
        }
    }
    /**
     * Mirror of deselectAll. It notifies only the rows that change and enables the first three
     * action-bar items.
     */
    public final void selectAll() {
        for(int i=0; i<getItemCount();i++) {
            if(!items.get(i).isSelected()) {
                items.get(i).setSelected(true);
                notifyItemChanged(i);
            }
        }
        allSelected = true;
        if(actionMode!=null) {
            actionMode.getMenu().getItem(0).setEnabled(true);
            actionMode.getMenu().getItem(1).setEnabled(true);
            actionMode.getMenu().getItem(2).setEnabled(true);
        }
    }
    
    /**
     * A new Filter is built on each call. While loading, the no-op branch is used, so a query
     * typed during a load leaves the list as it is until the filter runs again.
     */
    @Override
    public Filter getFilter() {
        if(!loading) {
    		return new Filter() {

    			@Override
    			public FilterResults performFiltering(CharSequence constraint) {
    				ArrayList<AppItem> filteredList = new ArrayList<>();

    				// Both the query and the fields are lower-cased, so the match ignores case.
    				// Version and size are matched too, so "cam" matches a name such as "Camera",
    				// and "mb" matches every app whose size string is in Mb.
    				String searchString = constraint.toString().toLowerCase();

    				if(!searchString.isEmpty()) {
    				    for(AppItem item : allItems) {
    				        String nameItem = item.getName().toLowerCase();
    				        String packageName = item.getPackageName().toLowerCase();
    				        String version = item.getVersion().toLowerCase();
    				        String size = item.getSize().toLowerCase();
    				        if(nameItem.contains(searchString) || packageName.contains(searchString)
    				            || version.contains(searchString) || size.contains(searchString)) {
    				            filteredList.add(item);
    				        }
    				    }                    
    				} else {
    				    // An empty query restores the full list.
    				    filteredList.addAll(allItems);
    				}

    				FilterResults results = new FilterResults();
    				results.values = filteredList;

    				return results;
    			}

    			@Override
    			public void publishResults(CharSequence arg0, FilterResults result) {
    			    // Sorts the matches by name, then removes every old row and inserts all new
    			    // rows instead of computing a diff. The selection flags travel with the
    			    // AppItem objects.
    			    if(result.values!=null) {
    			        ArrayList<AppItem> filteredItems = (ArrayList<AppItem>) result.values;
    			        if(items!=null) {
        			        sortBy(filteredItems);
        			        int sizeOldItems = items.size();
        			        items.clear();
        			        notifyItemRangeRemoved(0, sizeOldItems);
        			        items.addAll(filteredItems);
        				    notifyItemRangeInserted(0, items.size());
    			        }
    			    }
    			}
    		};
        } else {
            return new Filter() {

                @Override
                public FilterResults performFiltering(CharSequence arg0) {
                    // A null result makes publishResults below, which is empty, do nothing.
                    return null;
                }

                @Override
                public void publishResults(CharSequence arg0, FilterResults result) {
                }
             };
        }        
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The background shows selection: selected rows use the steel colour and all others use white.
     * Every listener reads the holder's adapter position again at click time instead of using the
     * bound position, because rows can move after binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(activity!=null&&items!=null) {            
            final AppViewHolder rowHolder = (AppViewHolder) holder;
            AppItem item = items.get(position);
            rowHolder.selectedOverlay.setBackgroundColor(!item.isSelected() ? Utils.getColor(activity, R.color.white) :
                    Utils.getColor(activity, R.color.steel));
            // Icons exist only after DetailsLoader has run. Until then the default drawable is
            // shown and this branch does not attach an open-app listener.
            if(item.getIcon()!=null) {
                rowHolder.icon.setImageDrawable(item.getIcon());
                rowHolder.icon.setOnClickListener(v -> {
                    // getAdapterPosition() is NO_POSITION while the row is being removed or laid out. The
                    // upper bound guards against the list having shrunk since binding.
                    if(activity!=null&&items!=null&&rowHolder.getAdapterPosition()!=RecyclerView.NO_POSITION&&rowHolder.getAdapterPosition()<getItemCount()) {
                        AppItem appItem = items.get(rowHolder.getAdapterPosition());
                        Utils.openApp(activity, appItem.getPackageName());
                    }
                });
            } else {
                rowHolder.icon.setImageResource(R.drawable.ic_default_icon);
            }            
            // Names are empty until DetailsLoader has loaded them, so the name view is hidden on
            // the first pass.
            if(!item.getName().isEmpty()) {
                rowHolder.name.setText(item.getName());
                rowHolder.name.setVisibility(View.VISIBLE);
            } else {
                rowHolder.name.setVisibility(View.GONE);
            }            
            rowHolder.packageName.setText(item.getPackageName());
            // With a size, the line reads size, the version label and the version, for example
            // "1.4 Mb <label> 2.0". Without a size it shows only the label and the version, and it
            // is hidden when the version is also missing.
            if(item.getSize()!=null&&!item.getSize().isEmpty()) {                
                rowHolder.version.setText(item.getSize()+" "+
                        activity.getString(R.string.version)+" "+item.getVersion());
                rowHolder.version.setVisibility(View.VISIBLE);
            } else {
                if(item.getVersion()==null||item.getVersion().isEmpty()) {
                    rowHolder.version.setVisibility(View.GONE);
                } else {
                    rowHolder.version.setText(activity.getString(R.string.version)+" "+item.getVersion());
                    rowHolder.version.setVisibility(View.VISIBLE);
                }
            }
            // The dates line needs both strings. If either lookup failed, DetailsLoader left it
            // empty and the line is hidden.
            if(!item.getInstalled().isEmpty()&&!item.getUpdated().isEmpty()) {
                String dates = activity.getString(R.string.installed) +
                                ": "+item.getInstalled() + " - " +
                        activity.getString(R.string.updated) +
                                ": "+item.getUpdated();
                rowHolder.dates.setText(dates);
                rowHolder.dates.setVisibility(View.VISIBLE);
            } else {
                rowHolder.dates.setVisibility(View.GONE);
            }
            // A tap flips the row's selection, starts the action mode on the first tap and sets
            // the title to selected over visible, for example "2/10". The first three action items
            // are enabled only when at least one row is selected.
            rowHolder.itemView.setOnClickListener(view -> {
                if(activity!=null&&items!=null&&rowHolder.getAdapterPosition()!=RecyclerView.NO_POSITION&&rowHolder.getAdapterPosition()<getItemCount()) {
                    AppItem selected = items.get(rowHolder.getAdapterPosition());
                    if(selected!=null) {
                        if(!selected.isSelected()) {
                            selected.setSelected(true);
                        } else {
                            selected.setSelected(false);
                        }
                        notifyItemChanged(rowHolder.getAdapterPosition());
                        if(actionMode == null) {
                            actionMode = activity.startSupportActionMode(new ActionModeCallback());
                        }
                        if(actionMode!=null) {
                            actionMode.setTitle(countSelected()+"/"+getItemCount());
                            int selectedCount = 0;
                            for(int i = 0; i < getItemCount(); i++) {
                                if(items.get(i).isSelected()) {
                                    selectedCount++;
                                }
                            }
                            if(selectedCount==0) {
                                actionMode.getMenu().getItem(0).setEnabled(false);
                                actionMode.getMenu().getItem(1).setEnabled(false);
                                actionMode.getMenu().getItem(2).setEnabled(false);
                            } else {
                                actionMode.getMenu().getItem(0).setEnabled(true);
                                actionMode.getMenu().getItem(1).setEnabled(true);
                                actionMode.getMenu().getItem(2).setEnabled(true);
                            }
                        }
                    }                    
                }
            });
            // A new popup is built on each press. Its handler checks the position again when an
            // item is chosen, because the list may change while the menu is open.
            rowHolder.menuButton.setOnClickListener(view -> {
                if(activity!=null) {
                    PopupMenu popupMenu = new PopupMenu(activity, view);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_app_item,popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        if(activity!=null&&items!=null&&rowHolder.getAdapterPosition()!=RecyclerView.NO_POSITION&&rowHolder.getAdapterPosition()<getItemCount()) {
                            AppItem appItem = items.get(rowHolder.getAdapterPosition());
                            if(appItem!=null) {
                                switch(menuItem.getItemId()) {
                                    case R.id.action_open:
                                        Utils.openApp(activity, appItem.getPackageName());
                                        return true;
                                    // Opens the system app-details screen for the package through
                                    // a package: URI. It starts only when some activity resolves
                                    // the intent, and any failure is swallowed.
                                    case R.id.action_app_info: {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            intent.setData(Uri.fromParts("package", appItem.getPackageName(), null));
                                            if(intent.resolveActivity(activity.getPackageManager())!=null) {
                                                activity.startActivity(intent);
                                            }
                                        } catch(Throwable ignored) {}
                                        return true;
                                    }
                                    // Passes the package to Utils.deleteApp and records the change
                                    // in the static AppsActivity.appsChanged field. The row is not
                                    // removed from this adapter here.
                                    case R.id.action_delete:
                                        Utils.deleteApp(activity, appItem.getPackageName());
                                        AppsActivity.appsChanged = true;
                                        return true;                                    
                                    case R.id.action_play_store: {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appItem.getPackageName()));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            // The market: link opens only when a store app handles
                                            // it. Otherwise the web link is tried.
                                            if(intent.resolveActivity(activity.getPackageManager())!=null) {
                                                activity.startActivity(intent);
                                            } else {
                                                throw new ActivityNotFoundException();
                                            }
                                        } catch(ActivityNotFoundException e) {
                                            // Fall back to the web store page
                                            try {
                                                // The same store page as an https link. It opens
                                                // only when something resolves it, so the tap may do
                                                // nothing at all.
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                                + appItem.getPackageName()));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                if(intent.resolveActivity(activity.getPackageManager())!=null) {
                                                    activity.startActivity(intent);
                                                }
                                            } catch(ActivityNotFoundException ignored) {}
                                        }
                                        return true;
                                    }
                                }
                            }                            
                        }
                        // Reached when the row position is no longer valid, the item is null, or
                        // the id matches no case.
                        return false;
                    });
                    popupMenu.show();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The row is inflated without attaching it to the parent, as RecyclerView requires.
        View rowView = layoutInflater.inflate(R.layout.custom_rv_app, parent, false);
        return new AppViewHolder(rowView);
    }

    /**
     * Caches the row's child views once per inflated row, so binding does no view lookups.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView  name, packageName, version;
        public LinearLayout selectedOverlay;
        public ImageButton menuButton;
        public TextView dates;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivIcon);
            name = itemView.findViewById(R.id.tvName);
            packageName = itemView.findViewById(R.id.tvPackage);
            version = itemView.findViewById(R.id.tvVersion);
            selectedOverlay = itemView.findViewById(R.id.llItemSelected);
            menuButton = itemView.findViewById(R.id.popUpMenu);
            dates = itemView.findViewById(R.id.tvInstalledUpdated);
        }
    }

    /**
     * Ignored while a load is running. Otherwise it shows the progress bar and runs AppsLoader on
     * the shared thread pool rather than the serial AsyncTask executor.
     */
    public void refreshData() {   
        if(!loading) {
            loading = true;
            if(progressBar!=null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            new AppsLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    @SuppressLint("StaticFieldLeak")
	public class AppsLoader extends AsyncTask<Void, Void, ArrayList<AppItem>> {
        public AppsLoader() {}

        @Override
        public ArrayList<AppItem> doInBackground(Void... voids) {
            return new AppManager(activity).getApps(appType, true);
        }

        @Override
        public void onPostExecute(ArrayList<AppItem> appItems) {
            // Both lists receive the same AppItem objects, so detail changes made later appear in
            // both. An empty result hides the progress bar at once, since there is nothing left to
            // load; otherwise loading stays true until DetailsLoader finishes.
            if(items!=null) {
                int oldSize = items.size();
                items.clear();
                notifyItemRangeRemoved(0, oldSize);
                items.addAll(appItems);
                notifyItemRangeInserted(0, items.size());
                if(allItems!=null) {
                    allItems.clear();
                    allItems.addAll(appItems);
                }
                if(getItemCount()>0) {
                    new DetailsLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    hideProgress(AppListAdapter.this);
                }                
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
	public class DetailsLoader extends AsyncTask<Void, Void, Void> {
	    public DetailsLoader() {}

        @Override
        public Void doInBackground(Void... voids) {
            // Runs off the UI thread and walks items in order. Each field falls back to an empty
            // string, or 0 for the byte size, when its lookup fails, so a removed package leaves
            // blank fields instead of stopping the loop.
            if(activity!=null&&items!=null) {
                AppManager appManager = new AppManager(activity);
                for(int i=0; i<getItemCount();i++) {
                    AppItem appItem = items.get(i);
                    // Positions of the current object in each list. -1 means the object is absent
                    // from that list, and the write-back at the end of the loop skips it.
                    int oldPosition = items.indexOf(appItem);
                    int oldPositionAL = allItems.indexOf(appItem);
                    String packageName = appItem.getPackageName();

                    String name = "";
                    try {
                        PackageManager packageManager = appManager.context.getPackageManager();
                        // The user-visible label of the app, loaded through the package manager.
                        // Any failure leaves the name empty, and onBindViewHolder then hides the
                        // name view.
                        name = packageManager.getPackageInfo(packageName, 0).applicationInfo.loadLabel(packageManager).toString();
                    } catch(Throwable ignored) {}
                    appItem.setName(name);
                    appItem.setIcon(appManager.getIcon(packageName));

                    String version = "";
                    try {
                        version = appManager.context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                    } catch(PackageManager.NameNotFoundException ignored) {}
                    appItem.setVersion(version);

                    String apkPath = "";
                    try {
                        apkPath = appManager.context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
                    } catch(PackageManager.NameNotFoundException ignored) {}
                    appItem.setApkPath(apkPath);

                    // Human readable size of the APK file
                    String size;
                    try {
                        ApplicationInfo applicationInfo = appManager.context.getPackageManager().getApplicationInfo(packageName, 0);
                        // File.length gives 0 for a missing file, which the branch below turns
                        // into "0". A null publicSourceDir throws NullPointerException, which is
                        // caught and gives an empty size.
                        long length = new File(applicationInfo.publicSourceDir).length();
                        if(length <= 0L) {
                            size = "0";
                        } else {
                            String[] units = new String[]{"B", "Kb", "Mb", "Gb", "Tb"};
                            // The number of 1024-sized steps. Example: 1,500,000 bytes gives log10
                            // 6.18 / log10(1024) 3.01 = 2.05, truncated to 2, and 1500000 /
                            // 1048576 = 1.43 is formatted as "1.4 Mb". The units array covers up
                            // to Tb.
                            int digitGroups = (int) (Math.log10(length) / Math.log10(1024.0));
                            size = new DecimalFormat("#,##0.#").format(length / Math.pow(1024.0, digitGroups))
                                    + " " + units[digitGroups];
                        }
                    } catch(NullPointerException | PackageManager.NameNotFoundException e) {
                        size = "";
                    }
                    appItem.setSize(size);

                    // The raw byte count is stored separately from the display string and stays 0
                    // when the package is not found.
                    long sizeBytes = 0L;
                    try {
                        ApplicationInfo applicationInfo = appManager.context.getPackageManager().getApplicationInfo(packageName, 0);
                        sizeBytes = new File(applicationInfo.publicSourceDir).length();
                    } catch(PackageManager.NameNotFoundException ignored) {}
                    appItem.setSizeBytes(sizeBytes);

                    // AppManager.formatDate formats both timestamps. Any failure leaves the string
                    // empty, which hides the dates line.
                    String installed = "";
                    try {
                        installed = appManager.formatDate(appManager.context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime);
                    } catch(Throwable ignored) {}
                    appItem.setInstalled(installed);

                    String updated = "";
                    try {
                        updated = appManager.formatDate(appManager.context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime);
                    } catch(Throwable ignored) {}
                    appItem.setUpdated(updated);

                    if(oldPosition!=-1) {
                        items.set(oldPosition, appItem);
                    }
                    if(oldPositionAL!=-1) {
                        allItems.set(oldPositionAL, appItem);
                    }                    
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Both lists are sorted by name only here, on the UI thread, after every name has been
            // loaded. Before this the names are empty, so the first load keeps the order returned
            // by getApps.
            sortBy(items);
            sortBy(allItems);
            // Every row is redrawn so that the new names, icons and sizes appear. hideProgress
            // then clears loading, which allows refreshData and filtering again.
            notifyItemRangeChanged(0, getItemCount());
            hideProgress(AppListAdapter.this);            
        }
    }

	/**
	 * Drives the contextual bar that starts on the first row tap. Its buttons work on the selected
	 * entries of the visible list.
	 */
	public class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflates the action-bar menu. Returning true tells the framework to show the bar.
			MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_apps_action_bar, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed on refresh.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    int id = item.getItemId();
            // Every button needs at least one selected visible row, except select, which must also
            // work when nothing is selected. Otherwise the code falls to the end and closes the
            // bar.
            if(hasSelection(AppListAdapter.this)||id == R.id.action_select) {
                switch(id) {
                    case R.id.action_zip:
                        // Runs only when Utils.checkWriteSettings with request code 1001 returns
                        // true. The output folder is the saved "my_zip_folder_home_path"
                        // preference, or FileUtils.getMyZipFilesPath() when none is saved, with a
                        // "tmp" subfolder added. The share case calls the same extraction with the
                        // two boolean flags swapped.
                        if(Utils.checkWriteSettings(activity, 1001)) {
                            ArrayList<AppItem> selected = new ArrayList<>();
                            for (int i = 0; i < getItemCount(); i++) {
                                if (items.get(i).isSelected())
                                    selected.add(items.get(i));
                            }

                            FileUtils fileUtils = new FileUtils();
                            SharedPreferences prefs = activity.getSharedPreferences(
                                    activity.getPackageName(), Context.MODE_PRIVATE);
                            String destDir = prefs.getString(
                                    "my_zip_folder_home_path",
                                    FileUtils.getMyZipFilesPath());
                            destDir = destDir + File.separator + "tmp";

                            fileUtils.extractAppsToFolder(activity, destDir, selected, false, true, progressBar);

                            closeActionMode();
                        }
                        return true;
                    case R.id.action_share:                        
                        if(Utils.checkWriteSettings(activity, 1001)) {    
                            FileUtils fileUtils = new FileUtils();
                            ArrayList<AppItem> selected = new ArrayList<>();
                            for(int i = 0; i < getItemCount(); i++) {
                                if(items.get(i).isSelected())
                                    selected.add(items.get(i));
                            }
                            SharedPreferences prefs = activity.getSharedPreferences(
                                    activity.getPackageName(), Context.MODE_PRIVATE);
                            String destDir = prefs.getString(
                                    "my_zip_folder_home_path",
                                    FileUtils.getMyZipFilesPath());
                            destDir = destDir + File.separator + "tmp";
                            fileUtils.extractAppsToFolder(activity, destDir, selected, true, false, progressBar);
                            closeActionMode();
                        }
                        return true;
                    case R.id.action_select:
                        // Updates the title after toggling so that the count matches the new
                        // selection, for example "10/10" or "0/10".
                        toggleSelection();
                        mode.setTitle(countSelected()+"/"+getItemCount());
                        return true;
                    case R.id.action_delete:
                        // Skips this app's own package, compared ignoring case, so it never asks
                        // to uninstall itself. The remaining selected packages are each passed to
                        // Utils.deleteApp.
                        for(int i = 0; i < getItemCount(); i++) {
                            if(items.get(i).isSelected() &&
                                    !activity.getPackageName().equalsIgnoreCase(items.get(i).getPackageName())) {
                                Utils.deleteApp(activity, items.get(i).getPackageName());
                            }
                        }
                        AppsActivity.appsChanged = true;
                        closeActionMode();
                        return true;
                    default:
                        // Any other id clears the selection, then breaks out of the switch so the
                        // bar is closed below.
                        deselectAll();
                        break;
                }
            }
			// Reached for unhandled ids and when nothing is selected: it closes the bar and
			// reports the click as not handled.
			mode.finish();
			actionMode = null;
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the bar is closed, by the back key, the close button or finish, so no
			// row stays selected after the bar is gone.
			deselectAll();
			mode.finish();
            actionMode = null;
		}
	}

    /**
     * Static, so the loaders can call it with the adapter instance. Clearing loading is what
     * allows the next refreshData and a working filter.
     */
    public static void hideProgress(AppListAdapter adapter) {
    	if(adapter.progressBar!=null) {
			adapter.progressBar.setVisibility(View.GONE);
		}
		adapter.loading = false;
    }

    /**
     * Stops at the first selected visible row. For an empty list it returns false.
     */
    public static boolean hasSelection(AppListAdapter adapter) {
        boolean selected = false;
        int i = 0;
        while(i < adapter.getItemCount() && !selected) {
            if(adapter.items.get(i).isSelected()) {
                selected = true;
            }
            i++;
        }
        return selected;
    }

	/**
	 * Sorts in place by name, ignoring case. Lists of zero or one items are left as they are. Any
	 * Throwable raised during the sort is swallowed, so the list is used in whatever order it ends
	 * up in.
	 */
	public final void sortBy(ArrayList<AppItem> listItems) {
    	try {
	        if(listItems.size()>1) {
	        	Collections.sort(listItems, (l1, l2) -> l1.getName().compareToIgnoreCase(l2.getName()));
	        }
        } catch(Throwable ignored) {}
    }
}
