/*
 * Reads and writes the notify flag in the package-named SharedPreferences, the same file
 * MainNavActivity uses. The flag reads false until it is set.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "notify" preference: whether a finished unzip posts a notification.
 */
public class NotifySettings {

    private final SharedPreferences prefs;

    public NotifySettings(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean isNotifyEnabled() {
        return prefs.getBoolean("notify", false);
    }

    public void setNotifyEnabled(boolean enabled) {
        prefs.edit().putBoolean("notify", enabled).apply();
    }
}
