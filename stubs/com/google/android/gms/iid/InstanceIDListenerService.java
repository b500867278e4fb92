// Stand-in for Google Play services' InstanceIDListenerService: a start intent means the token was refreshed.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    /** Refreshes the app's tokens as Play services does: they are renewed, and the package's listener service is started. */
    public static void refreshTokens(Context context) {
        InstanceID.getInstance(context).renewTokens();
        context.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(context.getPackageName()));
    }

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
