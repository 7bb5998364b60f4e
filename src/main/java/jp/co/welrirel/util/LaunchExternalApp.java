/*
 * Acts as a one-shot launcher: on creation or a new intent it reads a package name from the first
 * path segment of the launch intent's data URI. It opens DeskApp for three of the app's own
 * packages. For any other package it starts that package's launcher activity in a new task if one
 * is installed, and otherwise opens its store page through the Play Store app. It then finishes in
 * both cases.
 */
package jp.co.welrirel.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import app.log.Logger;

public class LaunchExternalApp extends BaseActivity{

    private static final String TAG = "LaunchSelectorActivity";
    /**
     * Set in onCreate before any launch, so the toast in openMarketPage has a context.
     */
    private Context context;
    
    /**
     * Scans every launcher activity and returns the first whose package equals packageName exactly
     * (case-sensitive), or null when none matches.
     */
    private ComponentName findInstalledApp(String packageName) {
        String className = null;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = getPackageManager();

        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
        Iterator<ResolveInfo> iterator = resolveInfo.iterator();

        while (iterator.hasNext()) {
            ResolveInfo res = iterator.next();

            String pn = res.activityInfo.packageName;
            String cn = res.activityInfo.name;

            if (packageName.equals(pn)) {
                className = cn;
                break;
            }
        }

        ComponentName componentName = null;
        if (className != null) {
            componentName = new ComponentName(packageName, className);
        }

        return componentName;
    }
    
    /**
     * Pins the VIEW intent to the store app package; if that app is missing, the failure is logged
     * and shown as a long toast, with no other fallback.
     */
    private void openMarketPage(String packageName) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.logError(TAG, "Google Play App was not found!");
            Toast.makeText(context, "Google Play App was not found.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Reads the data URI of getIntent() and returns early when there is no URI or no path segment;
     * for example a path /abc.def/x yields the package abc.def.
     */
    private void launchFromIntent(Intent intent) {
        Logger.logDebug(TAG, "selectiveLaunch, intent=" + intent);
        
        Uri uri = getIntent().getData();
        if (uri == null) {
            return;
        }
        
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Package is the first path segment; null when the URI has no path.
        List<String> segments = uri.getPathSegments();
        String package_name = segments.isEmpty() ? null : segments.get(0);
        Logger.logDebug(TAG, "scheme:" + scheme + ", host:" + host + ", package:" + package_name);

        if (package_name == null || package_name.equals("")) {
            return;
        } else if (package_name.equalsIgnoreCase("jp.co.welrirel.exapps")
                || package_name.equalsIgnoreCase("jp.co.welrirel.gpapps_mt")
                || package_name.equalsIgnoreCase("jp.co.welrirel.gpapps_mt2")) {
            // Own packages, matched ignoring case, open DeskApp with CloseViewerFlag set rather
            // than being looked up.
            Logger.logDebug(TAG, "Opening GalapagosApp");
            Intent activityLaunch = new Intent(Intent.ACTION_MAIN);
            activityLaunch.setClass(getApplicationContext(), DeskApp.class);
            activityLaunch.putExtra("CloseViewerFlag", true);
            startActivity(activityLaunch);
            return;
        }
        
        ComponentName componentName = findInstalledApp(package_name);
        Logger.logDebug(TAG, "componentname:" + componentName);
        if (componentName != null) {
            Logger.logDebug(TAG, "Installed application was found.");
            Intent activityLaunch = new Intent(Intent.ACTION_MAIN);
            activityLaunch.setComponent(componentName);
            // NEW_TASK starts the other app in its own task, separate from this short-lived
            // activity.
            activityLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(activityLaunch);
            } catch (ActivityNotFoundException ex) {
                // A component found by the scan but rejected at launch also falls back to the
                // store page.
                Logger.logDebug(TAG, "Activity was not found. Launching Market app...");
                openMarketPage(package_name);
            }
        } else {
            Logger.logDebug(TAG, "Application was not found. Launching Market app...");
            openMarketPage(package_name);
        }
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        context = this;

        Intent intent = getIntent();
        Logger.logDebug(TAG, "onCreate, intent=" + intent);
        if (intent != null) {
            launchFromIntent(intent);
        }
        
        // Finishes right after the launch attempt, whether or not anything was launched.
        finish();
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger.logDebug(TAG, "onNewIntent, intent=" + newIntent);
        
        if (newIntent != null) {
            launchFromIntent(newIntent);
        }
        
        finish();
    }
  
}
