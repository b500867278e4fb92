// Stand-in for the Facebook SDK 3 Request: graph requests answered from the local account file (see Session).
package com.facebook;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.UUID;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final boolean post;
    private Bundle parameters = new Bundle();
    private Callback callback;

    public Request(Session session, String graphPath) {
        this(session, graphPath, false, null);
    }

    private Request(Session session, String graphPath, boolean post, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.post = post;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", false, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject o = response.getGraphObject();
                callback.onCompleted(o == null ? null : new GraphUser(o.getInnerJSONObject()), response);
            }
        });
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Request request = new Request(session, "me/photos", true, callback);
        request.parameters.putParcelable("picture", image);
        return request;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK sends this request to the Graph API; here the answer comes from the local account
     * file, and any failure comes back as a Response carrying an error rather than being thrown.
     */
    public Response executeAndWait() {
        if (session == null || !session.isOpened()) return failure("Session is not open");
        if (post) {
            // an upload is accepted when publishing was granted; the new object gets a fresh id
            if (!session.getPermissions().contains("publish_actions")) return failure("publish_actions is not granted");
            try {
                // Nothing is uploaded, unlike the SDK: the picture is dropped and a random UUID
                // serves as the new photo's id.
                return new Response(new GraphObject(new JSONObject().put("id", UUID.randomUUID().toString())), null);
            } catch (org.json.JSONException e) {
                return failure(e.getMessage());
            }
        }
        JSONObject graph = graph();
        if (graph == null) return failure("No local Facebook account (system property facebook.account)");
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        StringBuilder query = new StringBuilder();
        for (String key : new TreeSet<>(parameters.keySet())) {
            query.append(query.length() == 0 ? "?" : "&").append(key).append('=').append(parameters.get(key));
        }
        JSONObject me = graph.optJSONObject("me");
        String myId = me == null ? null : me.optString("id", null);
        JSONObject answer = graph.optJSONObject(path + query);
        // "me" and the signed-in user's id name the same node
        if (answer == null && myId != null && (path.equals("me") || path.startsWith("me/"))) {
            answer = graph.optJSONObject(myId + path.substring(2) + query);
        } else if (answer == null && myId != null && (path.equals(myId) || path.startsWith(myId + "/"))) {
            answer = graph.optJSONObject("me" + path.substring(myId.length()) + query);
        }
        return answer == null ? failure("Unknown path " + path + query) : new Response(new GraphObject(answer), null);
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = executeAndWait();
                if (callback != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        });
    }

    private static Response failure(String message) {
        return new Response(null, new FacebookException(message));
    }

    /**
     * The local account: the JSON file named by the system property "facebook.account". Its "me"
     * object is the signed-in user; every other key is a graph path (with "?name=value" for
     * parameters) whose object a request for that path answers.
     */
    static JSONObject graph() {
        String path = System.getProperty("facebook.account");
        if (path == null || path.isEmpty()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
