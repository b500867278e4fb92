package com.selverel.gcmclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * GcmListenerService that sends the received data to a local broadcast receiver
 * (GCMClient)
 */
public class GCMMessageService extends GcmListenerService {

    /**
     * Forwards every message unchanged through a local broadcast. GCMClient reads the two extras
     * below to pick the bundle and to tell topic messages from direct ones.
     */
    private static final String TAG = "MFGCMListenerService";

    public static final String EXTRA_FROM_KEY = "com.selverel.gcmclient.GCMDataReceivedFromKey",
                               EXTRA_BUNDLE_KEY = "com.selverel.gcmclient.GCMDataReceivedBundleKey";

    /**
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        Intent broadcastIntent = new Intent(GCMActions.ACTION_DATA_RECEIVED);
        // These extra keys must match the ones GCMClient's data receiver reads.
        broadcastIntent.putExtra(EXTRA_BUNDLE_KEY, data);
        broadcastIntent.putExtra(EXTRA_FROM_KEY, from);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

}
