// Stand-in for the support library's WakefulBroadcastReceiver: starts the service under a framework wake lock.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    /** The lock is released by its timeout, as nothing here reports the service's end. */
    static final long WAKE_TIMEOUT_MILLIS = 60 * 1000;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        ComponentName started = context.startService(intent);
        if (started != null) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + started.flattenToShortString());
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_TIMEOUT_MILLIS);
        }
        return started;
    }
}
