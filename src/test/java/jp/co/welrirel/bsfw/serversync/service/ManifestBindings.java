package jp.co.welrirel.bsfw.serversync.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part of bindService for the app's own bind intents: each action (with the app's
 * package, as the app binds) is resolved through the package manager, so the manifest's filter is
 * what finds the service; that service is created once and its onBind answer is what the app gets.
 * Its part of startService and unbindService too: a service that a start reached stays until it
 * stops itself; one only bound is destroyed once the app unbinds.
 */
public final class ManifestBindings {

    /** The services a start reached (they stay started until they stop themselves). */
    private static final Set<Service> STARTED = Collections.newSetFromMap(new WeakHashMap<Service, Boolean>());
    private static int startId;
    /** The app's bind intents that the manifest answers. */
    private static final Set<Intent.FilterComparison> BINDS = new HashSet<>();

    private ManifestBindings() {
    }

    public static ServiceController<? extends Service> bind(Application app, String... actions)
            throws ClassNotFoundException {
        ServiceController<? extends Service> service = null;
        for (String action : actions) {
            Intent bind = new Intent(action).setPackage(app.getPackageName());
            BINDS.add(new Intent.FilterComparison(bind));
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

    /**
     * The starts the app made, in order, each resolved through the package manager and delivered to
     * the service it names, while they name one service: the running one if given (else one
     * created for the first start). Robolectric logs the app's binds with its starts; they are no
     * start and are passed over.
     */
    public static ServiceController<? extends Service> start(Application app,
            ServiceController<? extends Service> running) throws ClassNotFoundException {
        ServiceController<? extends Service> service = running;
        boolean delivered = false;
        for (Intent started; (started = shadowOf(app).peekNextStartedService()) != null;) {
            if (BINDS.contains(new Intent.FilterComparison(started))) {
                shadowOf(app).getNextStartedService();
                continue;
            }
            ResolveInfo resolved = app.getPackageManager().resolveService(started, 0);
            assertNotNull("the manifest answers " + started.getAction(), resolved);
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(resolved.serviceInfo.name).asSubclass(Service.class), started).create();
            } else if (!resolved.serviceInfo.name.equals(service.get().getClass().getName())) {
                break;
            }
            shadowOf(app).getNextStartedService();
            // a start after the service stopped itself makes it started again
            STARTED.add(service.get());
            ReflectionHelpers.setField(shadowOf(service.get()), "selfStopped", false);
            service.withIntent(started).startCommand(0, ++startId);
            delivered = true;
        }
        assertTrue("the app started the service", delivered);
        return service;
    }

    /**
     * After the app's unbind: with none of its connections left, a service that no start keeps
     * (never started, or stopped itself since) is destroyed. Answers the service while it runs,
     * null once destroyed.
     */
    public static ServiceController<? extends Service> unbound(Application app,
            ServiceController<? extends Service> service) {
        if (!shadowOf(app).getBoundServiceConnections().isEmpty()
                || STARTED.contains(service.get()) && !shadowOf(service.get()).isStoppedBySelf()) {
            return service;
        }
        service.destroy();
        return null;
    }
}
