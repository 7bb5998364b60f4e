/*
 * Resolves the server hosts from JVM system properties and the app's version and label from the
 * package manager, then builds URLs and User-Agent parts from them. Every host getter ends in
 * getApiHost or getServerName, and neither reads its Context, so all of them accept null. The
 * properties are read on each call, so changing one affects every URL built afterward.
 */
package config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The hosts and versions that the app builds its server URLs from.
 * <p>
 * The hosts are a setting, never a fixed address: the system property {@code exapps.api.host}
 * (host[:port] of the server the app reaches over https) and {@code exapps.http.host} (host[:port]
 * for the plain-http requests). Both default to this machine's loopback, where the server stand-in
 * in stubs/ answers.
 */
public final class ApiConfig {

    public static final String PROP_API_HOST = "exapps.api.host";
    public static final String PROP_HTTP_HOST = "exapps.http.host";

    private static final String DEFAULT_API_HOST = "127.0.0.1:18443";
    private static final String DEFAULT_HTTP_HOST = "127.0.0.1:18080";
    private static final String DEFAULT_VERSION = "1.0";

    private ApiConfig() {
    }

    /** Host[:port] of the API (login, delivery, sync, store) server, reached over https. */
    public static String getApiHost(Context context) {
        return System.getProperty(PROP_API_HOST, DEFAULT_API_HOST);
    }

    public static String getHost() {
        return getApiHost(null);
    }

    public static String getHost(Context context) {
        return getApiHost(context);
    }

    public static String getServerHost() {
        return getApiHost(null);
    }

    public static String getServerHost(Context context) {
        return getApiHost(context);
    }

    public static String getStoreHost(Context context) {
        return getApiHost(context);
    }

    public static String getShelfHostName() {
        return getApiHost(null);
    }

    /** Host[:port] of the server that the plain-http requests (font list) go to. */
    public static String getServerName(Context context) {
        // Reads its own property, so the plain-http host can differ from the API host.
        return System.getProperty(PROP_HTTP_HOST, DEFAULT_HTTP_HOST);
    }

    /** Page of the newspaper edition; callers add the date query. */
    public static String getUrl() {
        // Only the host varies; the path stays fixed whichever property is set.
        return "https://" + getApiHost(null) + "/device/periodical/nikkei";
    }

    /** The app's version name. */
    public static String getVersion(Context context) {
        // A null context, an unknown package or a missing versionName all yield DEFAULT_VERSION,
        // so this never returns null.
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null && info.versionName != null) {
                    return info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the default below
            }
        }
        return DEFAULT_VERSION;
    }

    /** Version of the sync client, sent in the User-Agent as bsfw/&lt;version&gt;. */
    public static String getClientVersion(Context context) {
        // Same value as getVersion, so the bsfw/<version> in the sync User-Agent moves with the
        // app version.
        return getVersion(context);
    }

    /** App name and version for the store's User-Agent, as name/version. */
    public static String getAppName(Context context) {
        // Example: label "Reader" with versionName "2.3" gives "Reader/2.3"; a null context gives
        // "exapps/1.0", and an empty label keeps "exapps".
        String name = "exapps";
        if (context != null && context.getApplicationInfo() != null) {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            if (label != null && label.length() > 0) {
                name = label.toString();
            }
        }
        return name + "/" + getVersion(context);
    }
}
