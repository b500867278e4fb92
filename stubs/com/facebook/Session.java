// Stand-in for the Facebook SDK 3 Session: signing in opens with the user of the local account file, granting what is asked.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account is the JSON file named by the system property "facebook.account" (see Request):
 * opening succeeds when it has a "me" object and fails (CLOSED_LOGIN_FAILED) otherwise. Results
 * reach the callbacks on the main thread, after the call that asked for them has returned.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<>();
        StatusCallback callback;

        /** The stand-in shows no login screen, so the activity may be null. */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<>(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The application id is ignored, where the SDK keeps it for its login requests.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    private static Session activeSession;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<String> permissions = new CopyOnWriteArrayList<>();
    private volatile SessionState state = SessionState.CREATED;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored and opening is always tried, where the SDK, given false, opens only
     * from a cached token.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(final OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
        }
        addCallback(request.callback);
        state = SessionState.OPENING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyCallbacks(null);
                org.json.JSONObject graph = Request.graph();
                // Success rests only on the account file having a "me" object: no login dialog is
                // shown and every asked permission is granted, including publish ones, which the
                // SDK refuses in a request for read permissions.
                if (graph == null || graph.optJSONObject("me") == null) {
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    notifyCallbacks(new FacebookException("No local Facebook account (system property facebook.account)"));
                } else {
                    permissions.addAll(request.permissions);
                    state = SessionState.OPENED;
                    notifyCallbacks(null);
                }
            }
        });
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    private void requestNewPermissions(final NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        }
        addCallback(request.callback);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every asked permission is granted at once, with no dialog such as the SDK shows
                // the user.
                for (String p : request.permissions) {
                    if (!permissions.contains(p)) permissions.add(p);
                }
                state = SessionState.OPENED_TOKEN_UPDATED;
                notifyCallbacks(null);
            }
        });
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        state = SessionState.CLOSED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyCallbacks(null);
            }
        });
    }

    /** No login activity is started by the stand-in, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void notifyCallbacks(Exception exception) {
        SessionState s = state;
        for (StatusCallback callback : callbacks) {
            callback.call(this, s, exception);
        }
    }
}
