/*
 * Reads and writes the app's settings in the private "app_prefs" SharedPreferences through one
 * shared instance. Each call looks the store up again through AppApplication.getContext(), so it
 * works only after the application's onCreate has stored the context. Only the connect time is
 * written here; the custom server and disallowed app entries are only read.
 */
package master.app.vpnmaster.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import master.app.vpnmaster.AppApplication;

/**
 * The disallowed apps are one comma-separated string, in order.
 */
public class AppPrefs {
    private static final AppPrefs INSTANCE = new AppPrefs();

    public static AppPrefs getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppApplication.getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Split on commas, so "a,b" gives [a, b], and "a,b," also gives [a, b] because trailing empty
     * parts are dropped; the returned list has a fixed size.
     */
    public List<String> getDisallowedApps() {
        String apps = prefs().getString("disallowed_apps", "");
        return TextUtils.isEmpty(apps) ? Collections.emptyList() : Arrays.asList(apps.split(","));
    }

    public boolean isCustomServerEnabled() {
        return prefs().getBoolean("custom_server_enabled", false);
    }

    /**
     * Both parts must be set: a null or empty host, or the default port 0, means there is no
     * custom server.
     */
    public boolean hasCustomServer() {
        return !TextUtils.isEmpty(getCustomServerHost()) && getCustomServerPort() > 0;
    }

    public String getCustomServerHost() {
        return prefs().getString("custom_server_host", null);
    }

    public int getCustomServerPort() {
        return prefs().getInt("custom_server_port", 0);
    }

    public long getConnectTime() {
        return prefs().getLong("connect_time", 0);
    }

    public void setConnectTime(long connectTime) {
        prefs().edit().putLong("connect_time", connectTime).apply();
    }
}
