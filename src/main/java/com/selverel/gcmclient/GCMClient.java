/*
 * Connects an activity and a listener to GCM registration and message delivery. The constructor
 * checks Play Services and starts registration through GCMRegistration, with this object as the
 * RegistrationCallback that forwards the token and the result to the Listener. Two local-broadcast
 * receivers, added and removed through registerReceivers and unregisterReceivers, carry messages
 * posted by GCMMessageService to Listener.onMessage and run registration again when an
 * ACTION_REGISTER broadcast arrives. The activity and the listener are held weakly, so once either
 * is collected its callbacks are dropped and shouldSendToken answers false.
 */
package com.selverel.gcmclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;

public class GCMClient implements GCMRegistration.RegistrationCallback {
    public enum MessageType {
        DOWNSTREAM_MESSAGE,
        TOPICS
    }

    public interface Listener {
        /** called with the registration token. Return true if it was sent to the server */
        public boolean shouldSendToken(String token);

        /** reports success/fail for registration */
        public void onRegistrationResult(boolean success);

        /**
         *
         * @param data
         * @param messageType
                                MessageType.DOWNSTREAM_MESSAGE - a message sent to device
                                MessageType.TOPICS - a message sent to a particular topic
         */
        public void onMessage(Bundle data, MessageType messageType);
    }
    private static final String TAG = "SelverelGCMClient";
    private static final int PLAY_SERVICES_REQUEST_CODE = 9000;


    private String senderId;

    private WeakReference<Activity> activityRef;
    private final WeakReference<Listener> listenerRef;

    /**
     * Reads the bundle and sender from the extras under the keys GCMMessageService writes. The
     * type comes from the sender prefix: "/topics/news" gives TOPICS, while a plain sender id such
     * as "12345" gives DOWNSTREAM_MESSAGE.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(listenerRef != null) {
                Listener l = listenerRef.get();
                if(l != null) {
                    l.onMessage(intent.getBundleExtra(GCMMessageService.EXTRA_BUNDLE_KEY),
                                intent.getStringExtra(GCMMessageService.EXTRA_FROM_KEY).startsWith("/topics/")
                                    ? MessageType.TOPICS : MessageType.DOWNSTREAM_MESSAGE);
                }
            }
        }
    };

    /**
     * Handles ACTION_REGISTER, which the instance-ID listener sends after clearing the sent flag.
     * Registration therefore fetches a fresh token rather than reporting success at once.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activityRef != null && senderId != null) {
                Activity a = activityRef.get();
                if(a != null) register(senderId, a);
            }
        }
    };

    /**
     * Registration starts before registerReceivers is called, so an ACTION_REGISTER broadcast sent
     * before then reaches no receiver of this client.
     */
    public GCMClient(String senderId, Activity activity, Listener listener) {
        this.senderId = senderId;

        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);

        // If the token was already sent, the callback fires synchronously.
        register(senderId, activity);
    }

    /**
     * Both receivers live in the LocalBroadcastManager of the given context's app; call
     * unregisterReceivers with a context of the same app to remove them.
     */
    public void registerReceivers(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, new IntentFilter(GCMActions.ACTION_DATA_RECEIVED));
        LocalBroadcastManager.getInstance(context).registerReceiver(registrationReceiver, new IntentFilter(GCMActions.ACTION_REGISTER));
    }
    public void unregisterReceivers(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(registrationReceiver);
    }

    private void register(String senderId, Activity activity) {
        if (checkPlayServices(activity)) {
            GCMRegistration.register(senderId, activity, this);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't and the error can be resolved by the user, show the error dialog.
     */
    private boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS stops registration, even when a dialog is shown. It is
        // tried again only on a later register call, from the constructor or an ACTION_REGISTER
        // broadcast.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                // The request code comes back to the activity's onActivityResult after the dialog
                // is resolved.
                availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_REQUEST_CODE)
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * When a token is fetched, this runs on the AsyncTask's background thread, so a Listener must
     * not touch views directly here. When the listener is gone, the false answer makes
     * GCMRegistration store the token as not sent, so the next register fetches it again.
     */
    @Override
    public boolean shouldSendToken(String token) {
        if(listenerRef != null) {
            Listener l = listenerRef.get();
            if(l != null) return l.shouldSendToken(token);
        }
        return false;
    }

    /**
     * Called on the caller's thread when the token was already sent, and on the background thread
     * after a fetch.
     */
    @Override
    public void onRegistrationResult(boolean success) {
        if(listenerRef != null) {
            Listener l = listenerRef.get();
            if(l != null) l.onRegistrationResult(success);
        }
    }
}
