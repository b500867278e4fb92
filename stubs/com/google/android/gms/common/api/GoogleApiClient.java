// Stand-in for Google Play services' GoogleApiClient: connecting signs in the account of the local setting.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in account is read on each connect from the JSON file named by the system property
 * "google.account": {"id", "given_name", "family_name", "email"}. Without it the connection fails
 * with SIGN_IN_REQUIRED and no resolution.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /** the stand-in serves every API it is asked for */
        public Builder addApi(String api) {
            return this;
        }

        /** the stand-in grants every scope it is asked for */
        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected, connecting;
    private Person person;
    private String accountName;

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                JSONObject account = readAccount();
                if (account == null) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
                    for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(result);
                    return;
                }
                person = new Person(account.optString("id"),
                        account.optString("given_name"), account.optString("family_name"));
                accountName = account.optString("email");
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(connectionCallbacks)) c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** the signed-in person, for Plus.PeopleApi */
    public Person currentPerson() {
        return person;
    }

    /** the signed-in account's e-mail, for Plus.AccountApi */
    public String accountName() {
        return accountName;
    }

    /** forgets the signed-in account, for Plus.AccountApi */
    public void clearAccount() {
        person = null;
        accountName = null;
    }

    private static JSONObject readAccount() {
        String path = System.getProperty("google.account");
        if (path == null || path.isEmpty()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
