package com.selverel.gcmclient;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helper playing the system's part for the manifest's receivers and services, which Robolectric leaves to the test. */
public final class ManifestComponents {
    /** Registers the manifest's receivers for the action, so that its broadcasts reach them. */
    public static void registerDeclaredReceivers(String action) throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER)) {
            app.registerReceiver((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance(), info.filter);
        }
    }

    /** Delivers pending broadcasts, then creates and starts each started service, resolved from the manifest; returns their number. */
    public static int runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(getMainLooper()).idle();
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, count + 1);
        }
        return count;
    }
}
