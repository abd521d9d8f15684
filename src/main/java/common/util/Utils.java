/*
 * Small static helpers that fetch colours, drawables and dp sizes from resources. They also build
 * the intents that install, open, share and uninstall. Every file leaves as a content URI from
 * getUri, with read permission granted to the receiver. start swallows the case where no app
 * matches, shareFilesVia goes through a chooser, and openApp checks for a launch intent first. The
 * write-permission check requests the permission when it is missing.
 */
package common.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import utils.FileUtils;

/**
 * Resources, and the intents that hand files and packages to other apps. Files go out as
 * content URIs of the app's FileProvider ("<package>.provider").
 */
public class Utils {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density rather than a context's: at density 2.0, 16 dp gives 32
        // px, and at 1.5, 5 dp gives 7.5, rounded to 8.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The content URI that the app's FileProvider gives the file. */
    public static Uri getUri(Context context, String path) {
        // The authority must match the provider declared as package name plus ".provider".
        // FileProvider throws IllegalArgumentException for a file outside its configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    /** Starts the intent; without an app that takes it, nothing happens. */
    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void installApp(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(activity, path), "application/vnd.android.package-archive");
        // Without this flag the installer could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    public static void openFileWith(Activity activity, String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FileUtils.getFileExtension(path).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(activity, path), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    public static void shareFilesVia(Activity activity, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapped in a chooser so the user picks the receiving app each time.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Packages without a launcher entry give null and are left alone.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void deleteApp(Activity activity, String packageName) {
        // The "package:" URI tells the system uninstall screen which app to show.
        start(activity, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    /**
     * True when the storage write permission is held; otherwise asks for it and answers false.
     */
    public static boolean checkWriteSettings(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult with requestCode.
        // false here only means the permission is not held yet.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }
}
