/*
 * Holds the details of one package for the app list. The package name is fixed at construction and
 * everything else is set afterwards. Version and APK path map null to empty. selected records the
 * row's choice state, and the byte size sits beside the display text.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * One installed package. AppManager gives only the package name; AppListAdapter's DetailsLoader
 * fills in the rest. Texts start empty, never null.
 */
public class AppItem {

    private final String packageName;
    /**
     * The name setter passes null through, unlike the version and apkPath setters.
     */
    private String name = "";
    private String version = "";
    private String size = "";
    /**
     * Raw byte count written through setSizeBytes, while size holds the display text.
     */
    private long sizeBytes;
    private String apkPath = "";
    /**
     * Null until something calls setIcon.
     */
    private Drawable icon;
    private String installed = "";
    private String updated = "";
    /**
     * Choice state of the row, false for a new item.
     */
    private boolean selected;

    public AppItem(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version == null ? "" : version;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath == null ? "" : apkPath;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getInstalled() {
        return installed;
    }

    public void setInstalled(String installed) {
        this.installed = installed;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
