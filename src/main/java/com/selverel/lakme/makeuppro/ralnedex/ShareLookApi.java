/*
 * Uploads a captured look image to the backend share endpoint and reports the outcome to the user.
 * shareLookByEmail builds a multipart form with the common headers, runs the request
 * synchronously, and checks the JSON reply with isError. Each result or failure is shown as a
 * message posted to the UI thread. Because execute blocks, the call belongs on a background
 * thread.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.MessageUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ShareLookApi {
  /**
   * The server root can be overridden with the userapi.server system property; otherwise a
   * built-in default is used.
   */
  final static String BASE_URL = System.getProperty("userapi.server", "https://api.example/laravel/public/index.php/");
  final static MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
  final static MediaType PNG_TYPE = MediaType.parse("image/png");

  /**
   * Sends the bitmap as a PNG file part in a multipart form, together with the trimmed email,
   * phone and pack id. A null destEmail throws inside the try, so the error message is shown.
   */
  public static void shareLookByEmail(String packId, Bitmap capImageBitamp, String destEmail, String phone) {
    OkHttpClient client = new OkHttpClient();
    Request.Builder request = new Request.Builder();

    request.url(BASE_URL + "share_look");

    RequestHeaders.addCommonHeaders(request);

    try {
      JSONObject json = new JSONObject();
      // bitmap to bytes[]
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Encodes as PNG, which is lossless, so the quality value of 100 does not change the output.
      capImageBitamp.compress(Bitmap.CompressFormat.PNG, 100, stream);
      RequestBody body = RequestBody.create(PNG_TYPE, stream.toByteArray());

      request.post(new MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("email", destEmail.trim())
          .addFormDataPart("phone_number", phone)
          .addFormDataPart("product_id", packId)
          .addFormDataPart("file", "profile.png", body)
          .build());

      // Blocks until the whole response body is read. A body that is not JSON makes the next line
      // throw and lands in the catch below.
      String strResponse = client.newCall(request.build()).execute().body().string();
      JSONObject result = new JSONObject(strResponse);
      if (isError(result)) {
        // Displaying the message is posted to the UI thread, so it does not matter which thread
        // runs this method.
        LibraryLoader.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            MessageUtils.showMessage("error sending email");
          }
        });
      } else {
        LibraryLoader.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            MessageUtils.showMessage("email sent");
          }
        });
      }
    } catch (IOException e) {
      e.printStackTrace();
      showSendError();
    } catch (Exception e) {
      e.printStackTrace();
      showSendError();
    }

  }

  private static void showSendError() {
    LibraryLoader.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MessageUtils.showMessage("error sending email");
      }
    });
  }

  private static File saveTempPng(Bitmap finalBitmap) {
    File BitmapFile = new File("temp.png");
    if (BitmapFile.exists()) {
      BitmapFile.delete();
      BitmapFile = new File("temp.png");
      Log.e("file exist", "" + BitmapFile + ",Bitmap=" + "temp.png");
    }
    try {
      FileOutputStream out = new FileOutputStream(BitmapFile);
      finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      out.close();

    } catch (Exception e) {
      e.printStackTrace();
    }

    Log.e("file", "" + BitmapFile);
    return BitmapFile;
  }

  /**
   * Starts as true, so a missing "response" object or "error" field counts as an error. A null
   * reply returns false, and otherwise only an error value of 0 counts as success.
   */
  static boolean isError(JSONObject json) {
    boolean isError = true;

    try {
      if (json != null) {
        JSONObject responseObj = json.getJSONObject("response");
        isError = (responseObj.getInt("error") != 0);
      } else {
        isError = false;
      }
    } catch (Exception e) {};

    return isError;
  }
}
