/*
 * Wraps the PackageManager for the app screens. It lists installed packages split on the system
 * flag, looks up icons and the package name an APK file declares, and formats dates. Failed
 * lookups give null instead of throwing.
 */
package tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import model.AppItem;

/**
 * Reads installed packages through the PackageManager.
 */
public class AppManager {

    public Context context;

    public AppManager(Context context) {
        this.context = context;
    }

    /**
     * Type 0 gives the apps that are not system apps, type 1 the system apps. The items hold only
     * their package names; sorted by package name when asked.
     */
    public ArrayList<AppItem> getApps(int type, boolean sort) {
        ArrayList<AppItem> apps = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // A bit test on the flags. Updated system apps keep FLAG_SYSTEM and so land in type 1.
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Any type other than 1 gives the non-system apps; for example, type 0 or 2 both do.
            if (system == (type == 1)) {
                apps.add(new AppItem(info.packageName));
            }
        }
        if (sort) {
            // Case-insensitive, so "com.B" sorts after "com.a".
            Collections.sort(apps, (a, b) -> a.getPackageName().compareToIgnoreCase(b.getPackageName()));
        }
        return apps;
    }

    /**
     * The icon of an installed package, or null when it is not installed.
     */
    public Drawable getIcon(String packageName) {
        // A null name returns before PackageManager is asked.
        if (packageName == null) return null;
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The package name an APK file declares, or null when it can't be read.
     */
    public String getPackageNameFromApkFile(String path) {
        // Flags 0 reads only the basic package data, and the file need not be installed.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    public String formatDate(long millis) {
        // SHORT style in the device's default locale.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millis));
    }
}
