/*
 * Fetches a GCM registration token in the background and records in default shared preferences
 * whether the callback reported it delivered. When that flag is set, register reports success at
 * once on the calling thread. Otherwise an AsyncTask runs fetchToken, which asks InstanceID for a
 * token, passes it to the callback's shouldSendToken, stores the returned boolean as the flag and
 * then reports the result. The instance-ID listener clears the same flag when the token is
 * refreshed.
 */
package com.selverel.gcmclient;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.lang.ref.WeakReference;

public class GCMRegistration {

    private static final String TAG = "RegIntentService";

    public interface RegistrationCallback {
        /** called with the registration token. Return true if it was sent to the server */
        public boolean shouldSendToken(String token);

        /** reports success/fail for registration */
        public void onRegistrationResult(boolean success);
    }

    /**
     * apply writes asynchronously, so a read right after this call in the same process already
     * sees the new value.
     */
    public static void setTokenSent(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(GCMActions.ACTION_TOKEN_SENT, value).apply();
    }
    public static boolean isTokenSent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GCMActions.ACTION_TOKEN_SENT, false);
    }



    public static void register(final String sender, Context context_, final RegistrationCallback cb) {
        // A null context returns without ever calling the callback.
        if(context_ == null) return;
        if(!isTokenSent(context_)) {
            // The weak references keep a pending task from holding the activity. If the context is
            // collected before the task runs, fetchToken is skipped and no result is reported.
            final WeakReference<Context> contextRef = new WeakReference<>(context_);
            final WeakReference<RegistrationCallback> cbRef = new WeakReference<>(cb);
            (new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground(Void[] params) {
                    Context ctx = contextRef.get();
                    RegistrationCallback cb = cbRef.get();
                    if(ctx != null) fetchToken(sender, ctx, cb);
                    return null;
                }
            }).execute();
        } else if(cb != null) {
            cb.onRegistrationResult(true);
        }
    }
    private static void fetchToken(String sender, Context context, RegistrationCallback cb) {
        boolean success = false;
        if(context!=null) {
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                String token = instanceID.getToken(sender,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration Token: " + token);

                // Success means a token was obtained, whatever the callback did with it. For
                // example, a fetched token with shouldSendToken returning false gives flag false
                // and onRegistrationResult(true), so the next register fetches again.
                boolean reportedToken = reportToken(token, cb);
                setTokenSent(context, reportedToken);
                success = true;
            } catch (Exception e) {
                // Any exception from InstanceID or the callback clears the flag and reports false.
                Log.d(TAG, "Failed to complete token refresh", e);
                setTokenSent(context, false);
            }
        }
        if(cb != null) cb.onRegistrationResult(success);
    }
    /** attempts to report the gcm token to the callback, returns true on success */
    private static boolean reportToken(String token, RegistrationCallback cb) {
        return cb != null ? cb.shouldSendToken(token) : false;
    }
}
