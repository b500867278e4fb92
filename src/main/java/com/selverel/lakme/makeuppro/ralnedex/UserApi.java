/*
 * Sends blocking JSON requests to the user backend. captureDevice registers a device token, login
 * posts the current profile and stores the server's user id, and updateUser puts profile choices
 * to that user's path. Each call adds the common headers, runs synchronously, and reports results
 * through static callbacks that callers set beforehand. Run login before updateUser, because
 * updateUser builds its URL and payload from the id that login writes into the profile's firstName
 * field. Failures are only printed, and no callback fires when an exception is thrown.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.util.Log;

import com.selverel.lakme.makeuppro.profile.ProfileAccountInfo;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;

import org.json.JSONObject;

public class UserApi {
  public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
  /**
   * Not final, so it can be reassigned at runtime. The userapi.server system property overrides
   * the built-in default.
   */
  static String BASE_URL = System.getProperty("userapi.server", "https://api.example/laravel/public/index.php/");


  public interface LoginCallback {
    public void onResult(boolean success);
  }
  /**
   * Called when login gets a reply; if it is null, the result is dropped.
   */
  public static LoginCallback loginCallback = null;

  /**
   * Returns an error unless the reply parses and its response.error equals 0. Unparsable text or
   * missing keys leave the result true.
   */
  static boolean isErrorResponse(String strResponse) {
    boolean isError = true;

    try {
      JSONObject response = new JSONObject(strResponse);

      if (response != null) {
        JSONObject responseObj = response.getJSONObject("response");
        isError = (responseObj.getInt("error") != 0);
      }
    } catch (Exception e) {};

    return isError;
  }


  public static void captureDevice(String deviceToken) {
    OkHttpClient client = new OkHttpClient();
    Request.Builder request = new Request.Builder();

    request.url(BASE_URL + "capture_device");

    RequestHeaders.addCommonHeaders(request);

    try {
      JSONObject json = new JSONObject();
      json.put("device_token", deviceToken);

      // The ad identifier is sent only once AnalyticsTracker holds one.
      if (AnalyticsTracker.advertisingId != null) {
        json.put("ad_identifier", AnalyticsTracker.advertisingId);
      }

      RequestBody body = RequestBody.create(JSON_TYPE, json.toString());
      request.post(body);

      // The response is read and discarded; only exceptions are reported.
      client.newCall(request.build()).execute().body().string();

      Log.d("Backend Log in", "placeholder");
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public static void login() {
    OkHttpClient client = new OkHttpClient();
    Request.Builder request = new Request.Builder();

    request.url(BASE_URL + "login");

    RequestHeaders.addCommonHeaders(request);

    try {
      ProfileAccountInfo account = ProfileAccountInfo.getInstance();

      JSONObject json = new JSONObject();
      json.put("social_type", account.phone);
      json.put("social_email", account.email);
      json.put("name", account.accountId);
      json.put("access_token", account.avatarUrl);
      json.put("gender", account.locale);
      json.put("social_media_id", account.token);

      RequestBody body = RequestBody.create(JSON_TYPE, json.toString());
      request.post(body);

      String strResponse = client.newCall(request.build()).execute().body().string();

      if (isErrorResponse(strResponse) == false) {
        JSONObject responseJson = new JSONObject(strResponse);
        JSONObject contentJson = responseJson.getJSONObject("content");

        // Stores the server's user_id in firstName, which updateUser later uses for its URL and
        // payload.
        account.firstName = contentJson.getString("user_id");

        // The callback runs on the thread that made the request.
        if (loginCallback != null) {
          loginCallback.onResult(true);
        }
      } else {
        if (loginCallback != null) {
          loginCallback.onResult(false);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


public interface StatusCallback {
    public void onResult(boolean success);
}
  public static StatusCallback statusCallback;

  public interface UpdateCallback {
    public void onResult(boolean success);
  }
  public static UpdateCallback updateCallback = null;


  public static void updateUser() {
    OkHttpClient client = new OkHttpClient();
    ProfileAccountInfo account = ProfileAccountInfo.getInstance();

    Request.Builder request = new Request.Builder();
    // firstName holds the id set by login; before login it holds whatever value the profile had.
    request.url(BASE_URL + "user/" + account.firstName);
    RequestHeaders.addCommonHeaders(request);

    try {
      JSONObject json = new JSONObject();
      json.put("user_id", account.firstName);
      json.put("social_email", account.email);
      json.put("name", account.accountId);
      // Indexes are sent one-based, so an index of 0 goes out as 1.
      json.put("skin_type", account.toneIndex + 1);
      json.put("skin_tone", account.shapeIndex + 1);
      json.put("eye_shape", account.skinIndex + 1);
      json.put("lip_shape", account.colorIndex + 1);

      RequestBody body = RequestBody.create(JSON_TYPE, json.toString());
      // Uses PUT rather than POST.
      request.put(body);

      String strResponse = client.newCall(request.build()).execute().body().string();

      if (isErrorResponse(strResponse) == false) {
        JSONObject responseJson = new JSONObject(strResponse);
        JSONObject contentJson = responseJson.getJSONObject("content");

        // The stored id is refreshed from the reply.
        account.firstName = contentJson.getString("user_id");

        if (updateCallback != null) {
          updateCallback.onResult(true);
        }
      } else {
        if (updateCallback != null) {
          updateCallback.onResult(false);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
