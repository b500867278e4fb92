// Stand-in for Google Play services' InstanceID: one token per install, sender and scope, kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token comes back on every call until the tokens are renewed or the app's data is cleared. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) { // one install: callers on any thread get the one token
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).apply();
            }
            return token;
        }
    }

    /** Drops every token, so that getToken makes new ones. */
    void renewTokens() {
        synchronized (InstanceID.class) {
            prefs.edit().clear().apply();
        }
    }
}
