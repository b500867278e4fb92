/*
 * When the InstanceID token is refreshed, clears the stored sent flag and broadcasts
 * ACTION_REGISTER locally. The cleared flag makes the GCMClient that receives the broadcast fetch
 * and report a new token, rather than reporting the old one as sent.
 */
package com.selverel.gcmclient;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SelverelGCMInstanceIDListener extends InstanceIDListenerService {
    private static final String TAG = "MFGCMInstanceIDListener";

    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        GCMRegistration.setTokenSent(this, false);
        Intent intent = new Intent(GCMActions.ACTION_REGISTER);
        // asks GCMClient to register again
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
