// Stand-in for Google Play services' GcmListenerService: hands each delivered message's extras to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Delivers a message to the app as Play services does: an ordered RECEIVE broadcast to the package's
     * receivers, and a start of the package's service declaring RECEIVE, as GCM's own receiver does.
     */
    public static void deliver(Context context, String from, Bundle data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtras(data).putExtra("from", from);
        context.sendOrderedBroadcast(new Intent(message).addCategory(context.getPackageName()), null);
        context.startService(message);
    }

    /** Called off the main thread with the sender ("from" extra) and the remaining extras. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
