/*
 * Static helpers that turn disk files and zip4j headers into FileObject rows with icons and size
 * text. They also copy, move, delete and rename files, walking folders recursively. Size text for
 * files always comes from fileSizeToMb, so rows from disk and from archives read alike.
 * getFileSize and deleteRecursive don't descend into symbolic links. The one instance method,
 * extractAppsToFolder, starts a background task that copies APKs and may zip or share them, then
 * reloads MainNavActivity's zip folder tab.
 */
package utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.magdalm.unzipfiles.MainNavActivity;
import com.magdalm.unzipfiles.R;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;

import common.util.Utils;
import model.AppItem;
import objects.FileObject;

/**
 * Files and folders on disk, and the objects that list them.
 */
public class FileUtils {

    public static String getExternalStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The app's own folder of archives, under external storage. */
    public static String getMyZipFilesPath() {
        // For example, external storage "/storage/emulated/0" gives
        // "/storage/emulated/0/MyZipFiles". The folder is not created here.
        return getExternalStorage() + File.separator + "MyZipFiles";
    }

    /** The first removable storage the system names, else external storage. */
    public static String getSdCardPath() {
        // The variable may list several paths joined by File.pathSeparator, so
        // "/storage/sdcard1:/storage/usb" gives "/storage/sdcard1".
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null && !secondary.isEmpty()) {
            return secondary.split(File.pathSeparator)[0];
        }
        return getExternalStorage();
    }

    public static boolean createFolder(String path) {
        File folder = new File(path);
        // True when the folder already exists or was made along with any missing parents. False
        // when a plain file stands at the path or making it failed.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Case-insensitive: "ZIP" and "zip" both get the zip icon, and any other extension gets the
     * generic file icon.
     */
    private static int iconFor(String extension) {
        if (extension.equalsIgnoreCase("zip")) return R.drawable.ic_zip;
        if (extension.equalsIgnoreCase("apk")) return R.drawable.ic_apk;
        return R.drawable.ic_file;
    }

    /**
     * A folder gets its number of entries and no size text yet (the adapters fill it in); a file
     * gets its length.
     */
    public static FileObject fileToObject(File file) {
        FileObject object = new FileObject();
        object.name = file.getName();
        object.path = file.getAbsolutePath();
        object.lastModified = file.lastModified();
        object.isFolder = file.isDirectory();
        object.isFile = file.isFile();
        if (object.isFolder) {
            String[] children = file.list();
            // list() gives null for an unreadable folder, which is counted as 0 entries.
            object.folderItems = children == null ? 0 : children.length;
            object.idDrawable = R.drawable.ic_folder;
        } else {
            // Files only: a folder keeps an empty extension, a zero byte count and empty size
            // text.
            object.extension = getFileExtension(object.name);
            object.idDrawable = iconFor(object.extension);
            object.setLongSize(file.length());
            object.setSize(fileSizeToMb(file.length()));
        }
        return object;
    }

    public static ArrayList<FileObject> getFileListFromPath(Context context, String path) {
        ArrayList<FileObject> list = new ArrayList<>();
        // listFiles gives null when the path is not a folder or can't be read, and the result is
        // then an empty list. Order is whatever the file system returns.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                list.add(fileToObject(file));
            }
        }
        return list;
    }

    /** A file's length; a folder's is the sum of its contents (links are not followed). */
    public static long getFileSize(File file) {
        // Checked first, so a link to a file still counts its target's length.
        if (!file.isDirectory()) return file.length();
        // A linked folder counts as 0, which also keeps a link loop from recursing forever.
        if (Files.isSymbolicLink(file.toPath())) return 0;
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** Bytes as text in the largest unit that fits, e.g. 1536 gives "1.5 KB". */
    public static String fileSizeToMb(long size) {
        // Zero and negative counts both print "0 B", which also keeps log10 away from zero.
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the floor of log base 1024 of size. For example, 3,000,000 bytes gives
        // 2.15, so index 2; then 3,000,000 / 1,048,576 ≈ 2.86, printed as "2.9 MB".
        int group = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    public static boolean isImageFile(String extension) {
        // Compared in lowercase, so "PNG" counts as an image.
        String ext = extension.toLowerCase();
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp");
    }

    /** The folder that holds the given file. */
    public static String getPath(String path) {
        // Null when the path has no parent part, e.g. "file.txt".
        return new File(path).getParent();
    }

    /** Deletes a file, or a folder with its contents; the bar shows meanwhile when asked. */
    public static boolean delete(Context context, String path, ProgressBar progressBar, boolean showProgress) {
        // A null bar, or showProgress false, leaves the bar untouched.
        if (showProgress && progressBar != null) progressBar.setVisibility(View.VISIBLE);
        boolean deleted = deleteRecursive(new File(path));
        if (showProgress && progressBar != null) progressBar.setVisibility(View.GONE);
        return deleted;
    }

    private static boolean deleteRecursive(File file) {
        // A symbolic link is deleted as a link, with its target left alone. listFiles is null for
        // plain files, so only real folders recurse.
        File[] files = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        // Children go first because a folder deletes only when empty. The result reports only
        // whether this one entry went.
        return file.delete();
    }

    public static boolean renameFile(String path, String newName) {
        File file = new File(path);
        // The file stays in the same folder; only the name changes.
        return file.renameTo(new File(file.getParent(), newName));
    }

    /** Moves a file or folder; a folder is merged into one that already stands at the target. */
    public static void moveFile(File source, File target) {
        if (source.isDirectory()) {
            // For a folder, the target is made or reused and each child is moved in by name. The
            // emptied source is then removed, but that delete fails and the folder stays if any
            // child is still inside.
            target.mkdirs();
            File[] files = source.listFiles();
            if (files != null) {
                for (File child : files) {
                    moveFile(child, new File(target, child.getName()));
                }
            }
            source.delete();
        } else if (source.exists()) {
            // An existing target file is removed first so the rename can take its place.
            target.delete();
            // Rename fails across file systems, for example between two storage volumes, so a copy
            // followed by a delete takes its place.
            if (!source.renameTo(target)) {
                try {
                    copy(source, target);
                    source.delete();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Copies a file, or a folder with its contents. */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // Files already in the target folder under other names stay; files with the same name
            // are overwritten.
            target.mkdirs();
            File[] files = source.listFiles();
            if (files != null) {
                for (File child : files) {
                    copy(child, new File(target, child.getName()));
                }
            }
            return;
        }
        // Both streams close even when a read or write throws. FileOutputStream truncates an
        // existing target.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** What follows the last dot of a name, as written; empty when there is none. */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // For example, "archive.tar.gz" gives "gz", ".nomedia" gives "nomedia", and "name." gives
        // "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The path of the "Android" folder among the files, or "" when there is none. */
    public static String getAndroidFolderFromFileList(File[] files) {
        for (File file : files) {
            // Exact, case-sensitive match on "Android"; the first one found wins.
            if (file.isDirectory() && file.getName().equals("Android")) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /** An archive entry: its inner path, the name after the last '/', and its uncompressed size. */
    public static FileObject fileHeaderToObject(FileHeader fileHeader) {
        FileObject object = new FileObject();
        // zip4j's entry name is the path inside the archive with '/' separators, e.g.
        // "docs/readme.txt", which makes name "readme.txt".
        object.path = fileHeader.getFileName();
        object.name = new File(object.path).getName();
        object.extension = getFileExtension(object.name);
        object.idDrawable = iconFor(object.extension);
        // Every archive entry is marked as a file, and isFolder stays false.
        object.isFile = true;
        object.lastModified = fileHeader.getLastModifiedTimeEpoch();
        object.setLongSize(fileHeader.getUncompressedSize());
        object.setSize(fileSizeToMb(fileHeader.getUncompressedSize()));
        // Kept so the entry can be reached in its archive later. It does not survive parcelling.
        object.fileHeader = fileHeader;
        return object;
    }

    /**
     * Copies each app's APK into dir as "<name>.apk", then either shares the copies, or zips them
     * into one new archive in dir's parent folder and removes the copies.
     */
    public void extractAppsToFolder(AppCompatActivity activity, String dir, ArrayList<AppItem> apps,
                                    boolean share, boolean zip, ProgressBar progressBar) {
        // Returns at once, and the work runs on the thread pool.
        new ExtractAppsTask(activity, dir, apps, share, zip, progressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ExtractAppsTask extends AsyncTask<Void, Void, ArrayList<File>> {
        private final AppCompatActivity activity;
        private final String dir;
        private final ArrayList<AppItem> apps;
        private final boolean share, zip;
        private final ProgressBar progressBar;

        ExtractAppsTask(AppCompatActivity activity, String dir, ArrayList<AppItem> apps, boolean share,
                        boolean zip, ProgressBar progressBar) {
            this.activity = activity;
            this.dir = dir;
            this.apps = apps;
            this.share = share;
            this.zip = zip;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            // A null bar is accepted here and in onPostExecute.
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<File> doInBackground(Void... voids) {
            ArrayList<File> copies = new ArrayList<>();
            // dir is created with any missing parents before the first copy.
            createFolder(dir);
            for (AppItem app : apps) {
                // Named after the app label; for example, label Maps gives Maps.apk.
                File copy = new File(dir, app.getName() + ".apk");
                try {
                    // A copy that throws is left out of the list, and the remaining apps still go.
                    copy(new File(app.getApkPath()), copy);
                    copies.add(copy);
                } catch (IOException ignored) {
                }
            }
            if (zip && !copies.isEmpty()) {
                // The archive goes next to dir, not inside it.
                String folder = new File(dir).getParent();
                File archive = new File(folder, "apps.zip");
                // Takes the first free name: apps.zip, then apps_1.zip, apps_2.zip, and so on.
                for (int i = 1; archive.exists(); i++) {
                    archive = new File(folder, "apps_" + i + ".zip");
                }
                try (ZipFile zipFile = new ZipFile(archive)) {
                    zipFile.addFiles(copies);
                } catch (IOException ignored) {
                }
                // Only the APK copies are removed; dir itself stays.
                for (File copy : copies) {
                    copy.delete();
                }
            }
            return copies;
        }

        @Override
        protected void onPostExecute(ArrayList<File> copies) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            // Each file in the list goes out as a content URI from Utils.getUri.
            if (share) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (File copy : copies) {
                    uris.add(Utils.getUri(activity, copy.getPath()));
                }
                Utils.shareFilesVia(activity, uris);
            }
            // Only the zip case reloads the zip tab, in the folder it currently shows. The null
            // check covers a MainNavActivity that hasn't created its adapters.
            if (zip && MainNavActivity.myZipFolderAdapter != null) {
                MainNavActivity.myZipFolderAdapter.refreshData(MainNavActivity.myZipFolderAdapter.getSavedPath(1));
            }
        }
    }
}
