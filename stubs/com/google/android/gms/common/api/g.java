// Stand-in for Google Play services' GoogleApiClient (shrunk name g): connecting signs in the account of the local setting.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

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
public class g {
    /** ConnectionCallbacks */
    public interface b_2 {
        /** onConnected */
        void a(Bundle connectionHint);

        /** onConnectionSuspended */
        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c_2 {
        /** onConnectionFailed */
        void a(ConnectionResult result);
    }

    /** Builder */
    public static class a_2 {
        private final g client;

        public a_2(Context context) {
            client = new g();
        }

        /** addConnectionCallbacks */
        public a_2 a(b_2 callbacks) {
            client.connectionCallbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener */
        public a_2 a(c_2 listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /** addApi / addScope: the stand-in serves every API it is asked for */
        public a_2 a(String apiOrScope) {
            return this;
        }

        /** build */
        public g c() {
            return client;
        }
    }

    final List<b_2> connectionCallbacks = new ArrayList<>();
    final List<c_2> failedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected, connecting;
    private com.google.android.gms.plus.a.b.a_2 person;
    private String accountName;

    /** connect */
    public void e() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                JSONObject account = readAccount();
                if (account == null) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
                    for (c_2 l : new ArrayList<>(failedListeners)) l.a(result);
                    return;
                }
                person = new com.google.android.gms.plus.a.b.a_2(account.optString("id"),
                        account.optString("given_name"), account.optString("family_name"));
                accountName = account.optString("email");
                connected = true;
                for (b_2 c : new ArrayList<>(connectionCallbacks)) c.a((Bundle) null);
            }
        });
    }

    /** disconnect */
    public void g() {
        connected = false;
        connecting = false;
    }

    /** reconnect */
    public void h() {
        g();
        e();
    }

    /** isConnected */
    public boolean j() {
        return connected;
    }

    /** isConnecting */
    public boolean k() {
        return connecting;
    }

    /** the signed-in person, for Plus.PeopleApi */
    public com.google.android.gms.plus.a.b.a_2 currentPerson() {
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
