package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part of bindService for the app's own bind intents: each action (with the app's
 * package, as the app binds) is resolved through the package manager, so the manifest's filter is
 * what finds the service; that service is created once and its onBind answer is what the app gets.
 */
public final class ManifestBindings {

    private ManifestBindings() {
    }

    public static ServiceController<? extends Service> bind(Application app, String... actions)
            throws ClassNotFoundException {
        ServiceController<? extends Service> service = null;
        for (String action : actions) {
            Intent bind = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo resolved = app.getPackageManager().resolveService(bind, 0);
            assertNotNull("the manifest answers " + action, resolved);
            ServiceInfo info = resolved.serviceInfo;
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(info.name).asSubclass(Service.class), bind).create();
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(info.packageName, info.name), service.get().onBind(bind));
        }
        return service;
    }
}
