/*
 * Uploads a bitmap to the active Facebook session as a photo in a background task, with an
 * optional caption sent as the photo's "name" parameter. onPreExecute shows a progress dialog
 * whose cancellation cancels the task. doInBackground checks the session, runs the upload request
 * synchronously and records the outcome in uploadFailed and showFailure. onUploadFinished
 * dismisses the dialog, drops the bitmap and file references, and shows a failure toast unless
 * showFailure was cleared.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.Facebook;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PhotoUploader extends AsyncTask<Void, Void, Void> {
   /**
    * Shared by onPreExecute, onCancelled and onUploadFinished; each dismissal path sets it back to
    * null.
    */
   ProgressDialog progressDialog;

   static final String TAG = PhotoUploader.class.getSimpleName();

   public Bitmap bitmap = null;
   public File file = null;
   public Activity activity;
   public Facebook.DialogListener dialogListener = null;

   // True if failed to post to facebook due to an error
   boolean uploadFailed = false;
   // False if we do not want failure to post to be announced with a msg.
   boolean showFailure = true;

   String caption;

   public PhotoUploader(Bitmap bitmap, Activity activity, String caption) {
      this.bitmap = bitmap;
      this.activity = activity;
      this.caption = caption;
   }

   @Override
   protected Void doInBackground(Void... params) {
      // A closed session counts as a failure but clears showFailure, so no failure toast appears
      // in that case.
      if (!Session.getActiveSession().isOpened()) {
         uploadFailed = true;
         showFailure = false;
      } else {
         uploadFailed = false;
         Log.d(TAG, "entered do in Background");
         try {
            // The third argument is the callback; the result is taken from executeAndWait's return
            // value instead.
            Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), bitmap, null);
            // Facebook does not allow text here that wasn't user generated. Make sure this caption
            // has text that was user made.

            if (!TextUtils.isEmpty(caption)) {
               request.getParameters().putString("name", caption);
               Log.w(TAG, "Added caption to facebook photo post. Make sure the caption is user "
                     + "made or else we will get banned.");
            }
            Response response = request.executeAndWait();
            // An error response sets uploadFailed and leaves showFailure true, so onUploadFinished
            // shows the failure toast.
            if (response.getError() != null) {
               uploadFailed = true;
            } else {
               // The success toast is posted to the UI thread because doInBackground runs on the
               // AsyncTask worker thread.
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     Toast.makeText(activity, activity.getString(R.string.image_posted_to_facebook), Toast.LENGTH_SHORT).show();
                  }
               });
               showFailure = false;
            }
         } catch (OutOfMemoryError ex) {
            // An out-of-memory error while building or sending the request leaves showFailure
            // true, so the user still sees the failure toast.
            Log.d(TAG, "Ran out of memory");
         }
      }
      return null;

   }

   /**
    * Builds upload bytes from bitmap when set, otherwise from file; returns null when storage is
    * not ready, on an IOException or on an out-of-memory error. PNG is lossless, so the quality
    * argument of 100 has no effect.
    */
   private byte[] readImageBytes() {
      byte[] data = null;
      try {
         if (!DisplayUtils.isStorageReady(activity))
            return null;
         if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            data = baos.toByteArray();
            baos.close();
         } else {
            data = new byte[(int) file.length()];
            FileInputStream is = new FileInputStream(file);
            is.read(data);
            is.close();
         }
      } catch (IOException e) {
         data = null;
         Log.d("PIT", e.getMessage());
      } catch (OutOfMemoryError ex) {
         data = null;
         MessageUtils.showMessage("Failed to post to facebook, not enough memory");
      }
      return data;
   }

   @Override
   protected void onPreExecute() {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage("uploading to facebook");
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            cancel(true);
         }
      });
      progressDialog.show();
      // Only uploadFailed is reset here; showFailure keeps its default of true until
      // doInBackground clears it.
      uploadFailed = false;
   }

   @Override
   protected void onCancelled() {
      // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled upload
      // only removes the dialog and shows no toast.
      if (progressDialog != null) {
         progressDialog.dismiss();
      }

      progressDialog = null;
   }

   @Override
   protected void onPostExecute(Void result) {
      onUploadFinished(result);
   }

   protected void onUploadFinished(Void result) {
      Log.i("postexec", "postexec");
      if (progressDialog != null) {
         progressDialog.dismiss();
      }
      progressDialog = null;
      // Releases the image references once the upload has ended so the bitmap can be reclaimed.
      bitmap = null;
      file = null;

      // Show the user that they unsuccessfully posted to facebook 
      if (showFailure) {
         Toast.makeText(activity, R.string.facebook_upload_fail, Toast.LENGTH_SHORT).show();
      }

      if (uploadFailed) {
      }
   }

}
