/*
 * Runs as a background task that finds a user's profile-picture album through the Facebook Graph
 * API and downloads its photo list. loadPhotos pages through userId/albums with
 * findProfileIdFromAlbums. Each page is searched with findProfileIdInJson, and
 * buildNextAlbumsRequest builds the request for the next page. It then requests that album's
 * photos and fills the photos field via parsePhotoJson. A cancelable progress dialog runs
 * alongside; at the end the dialog is dismissed and the Callback hears onLoaded, or onCancelled
 * with photos cleared, and photos stays null whenever a step fails.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.selverel.libs.async.BasicTask;
import com.selverel.libs.util.LibraryLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads photos of the specified user.
 */
public class AlbumPhotosLoader extends BasicTask<Void, Void> {
    static final String TAG = AlbumPhotosLoader.class.getSimpleName();

    // input
    public String userId = null;

    // output
    public PhotoPickerActivity.Photo photos[] = null;

    /**
     * Receives the outcome: onLoaded after a normal finish whether or not photos were found, so
     * photos must be checked for null; onCancelled after cancellation, when photos has already
     * been reset to null.
     */
    public interface Callback {
        void onLoaded(final AlbumPhotosLoader which);
        void onCancelled(final AlbumPhotosLoader which);
    }
    /**
     * Called without a null check in notifyFinished and onCancelled, so a callback has to be
     * supplied through the constructor.
     */
    public Callback listener = null;

    /**
     * Created in onPreExecute and set back to null by dismissDialog, so a second dismissal does
     * nothing.
     */
    Dialog progressDialog = null;
    public Activity activity;



    /**
     * Only stores the inputs; no request is made until the task runs.
     */
    public AlbumPhotosLoader(Activity activty, String userId, Callback callback) {
        this.activity = activty;
        this.userId = userId;
        this.listener = callback;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Parsing helpers
    public String findProfileIdInList(GraphObjectList<GraphObject> graphJson) {
        // Scans entries in order and returns the id of the first one whose type is "profile" in
        // any letter case and that has a name; missing keys are swallowed as null, so a matching
        // entry without an id yields null, as does a list with no match.
        for (int i = 0; i < graphJson.size(); ++i) {
            JSONObject json = graphJson.get(i).getInnerJSONObject();

            String name = null;
            String type = null;
            String id   = null;

            try {name = json.getString("name"); } catch (JSONException ex) { }
            try {type = json.getString("type"); } catch (JSONException ex) { }
            try {id   = json.getString("id"  ); } catch (JSONException ex) { }

            if (name != null && type != null && type.equalsIgnoreCase("profile")) {
                return id;
            }
        }

        return null;
    }

    public String findProfileIdInJson(JSONObject json) {
        // Same search as findProfileIdInList but over the raw response's "data" array; elements
        // that are not objects are skipped, and a null object or a missing "data" array gives
        // null.
        if (json == null) return null;  // failure case

        JSONArray array = null;
        try {array = json.getJSONArray("data"); } catch (JSONException ex) { }

        if (array == null) return null;  // failure case

        for (int i = 0; i < array.length(); ++i) {
            JSONObject el = null;
            try {
                el = array.getJSONObject(i);
            } catch (JSONException ex) {
                continue;
            }

            String name = null;
            String type = null;
            String id   = null;

            try {name = el.getString("name"); } catch (JSONException ex) { }
            try {type = el.getString("type"); } catch (JSONException ex) { }
            try {id   = el.getString("id"  ); } catch (JSONException ex) { }

            if (name != null && type != null && type.equalsIgnoreCase("profile")) {
                return id;
            }
        }

        return null;  // failure
    }

    public PhotoPickerActivity.Photo[] parsePhotoList(GraphObjectList<GraphObject> graphJson) {
        // The array is sized to the whole list and entries lacking "source" or "picture" are
        // skipped without compacting, so kept photos sit at the front and skipped ones leave null
        // slots at the end: for three entries where the second lacks "picture", the result is
        // [first, third, null].
        PhotoPickerActivity.Photo photos[] = new PhotoPickerActivity.Photo[graphJson.size()];
        int n = 0;

        for (int i = 0; i < graphJson.size(); ++i) {
            JSONObject json = graphJson.get(i).getInnerJSONObject();
            PhotoPickerActivity.Photo pe = new PhotoPickerActivity.Photo();

            try {
                pe.url          = json.getString("source");
                pe.thumbnailUrl = json.getString("picture");
            } catch (JSONException ex) {
                continue;
            }

            photos[n++] = pe;
        }

        return photos;
    }

    public PhotoPickerActivity.Photo[] parsePhotoJson(JSONObject json) {
        // Returns null for a null object, a missing "data" array, or when no element has both
        // "source" and "picture"; otherwise the array has data's length, kept photos first and
        // null slots after them, as in parsePhotoList.
        if (json == null) return null;  // failure case

        JSONArray array = null;
        try {array = json.getJSONArray("data"); } catch (JSONException ex) { }

        if (array == null) return null;  // failure case

        PhotoPickerActivity.Photo photos[] = new PhotoPickerActivity.Photo[array.length()];
        int n = 0;

        for (int i = 0; i < array.length(); ++i) {
            JSONObject el = null;
            try {
                el = array.getJSONObject(i);
            } catch (JSONException ex) {
                continue;
            }

            PhotoPickerActivity.Photo pe = new PhotoPickerActivity.Photo();

            try {
                pe.url          = el.getString("source");
                pe.thumbnailUrl = el.getString("picture");
            } catch (JSONException ex) {
                continue;
            }

            photos[n++] = pe;
        }

        // An album with no usable photos gives null instead of an array of nulls.
        if (n == 0) return null;  // failure

        return photos;
    }

    public Request buildNextAlbumsRequest(JSONObject json) {
        // Targets userId/albums with the "after" cursor from paging.cursors; a missing paging,
        // cursors or after key makes the JSON call throw and the method return null, which ends
        // the loop in findProfileIdFromAlbums.
        Request request = null;

        try {
            JSONObject paging = json.getJSONObject("paging");
            if (paging != null) {
                JSONObject cursors = paging.getJSONObject("cursors");
                if (cursors != null) {
                    String songGraphPath = userId + "/albums";
                    String afterId       = cursors.getString("after");

                    Bundle params = new Bundle();
                    params.putString("after", afterId);

                    request = new Request(Session.getActiveSession(), songGraphPath);
                    request.setParameters(params);
                }
            }
        } catch (JSONException ex) { }

        return request;
    }

    public String findProfileIdFromAlbums() {
        // Each page is fetched with executeAndWait, which blocks until the response arrives, so
        // this runs on the task's background path.
        Request albumsRequest = new Request(Session.getActiveSession(), userId + "/albums");

        String profileId = null;
        while (albumsRequest != null && ! isCancelled()) {
            Response response = albumsRequest.executeAndWait();

            // Checked again after the blocking call so a cancel during the request stops before
            // any parsing.
            if (isCancelled()) {
                break;
            }

            GraphObject graphObject = response.getGraphObject();
            // A response without a body ends the search with null; no further pages are tried.
            if (graphObject == null) break;  // failure

            JSONObject json = graphObject.getInnerJSONObject();
            if (json == null) break;

            String id = findProfileIdInJson(json);
            if (id != null) {
                profileId = id;
                break;
            }

            // follow the paging cursor to the next page of albums
            albumsRequest = buildNextAlbumsRequest(json);
        }

        return profileId;
    }


    //////////////////////////////////////////////////////////////////////////////
    // TASK
    @Override
    protected Void doInBackground() {
        return loadPhotos();
    }

    protected Void loadPhotos() {
        // Always returns null; the outcome is carried in the photos field, left null when no
        // profile album is found, the task is cancelled, or the photo response has no body.
        Log.d(TAG, "user id = " + userId);
        String profileId = findProfileIdFromAlbums();
        if (profileId == null || isCancelled())  // failure case
        {
            // failed to find the profile album
            return null;
        }

        // fetch the photos of the profile album
        Request request = new Request(Session.getActiveSession(), profileId + "/photos");
        Response response = request.executeAndWait();


        if (isCancelled()) {
            return null;
        }

        GraphObject graphObject = response.getGraphObject();
        if (graphObject == null) return null;  // failure

        // Only the first page of the album's photos is parsed; no paging cursor is followed here.
        this.photos = parsePhotoJson(graphObject.getInnerJSONObject());

        return null;
    }

    //////////////////////////////////////////////////////////////////////////////
    // POST UI
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        // Back cancels the dialog, and the listener turns that into a task cancellation that the
        // isCancelled checks in the loading code pick up.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        notifyFinished(aVoid);
    }

    protected void notifyFinished(final Void aVoid) {
        // The dialog is dismissed before reporting, and onLoaded fires even when photos is null.
        dismissDialog();

        listener.onLoaded(this);
    }

    @Override
    protected void onCancelled() {
        // Clearing photos here discards a result assigned before the cancel took effect, so
        // onCancelled listeners see null.
        LibraryLoader.getHandler().post(new Runnable() {
            @Override
            public void run() {
                photos = null;

                dismissDialog();
                listener.onCancelled(AlbumPhotosLoader.this);
            }
        });
    }

    public void dismissDialog() {
        // Nulling the field after dismissal makes repeated calls from the finish and cancel paths
        // harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
