/*
 * Performs the app's HTTP calls to a remote content API and returns, stores or hands back what the
 * server replies. Every request except image loading gets fresh signing values from
 * buildAuthHeaders and sends them as headers. These values are a timestamp in seconds, a client id
 * and an HMAC-SHA256 over the two keyed with LiveUrls.apiKey, alongside a Basic Authorization
 * header computed once per instance. fetchListing and fetchDetails block on the caller's thread
 * and return parsed JSON or null. The other calls start an AsyncTask and deliver results through
 * an ImageView, AppHelper's saved cache limit, a UserTypeCallback or only the log. getInstance
 * hands out one shared object that holds this header state.
 */
package com.ralnedex.lakmemup1.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.ralnedex.lakmemup1.c.UserTypeCallback;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.d.LiveUrls;
import com.ralnedex.lakmemup1.parser.ArticleParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApi {
    /**
     * Holds the shared object created by getInstance; being public, it can also be replaced from
     * outside.
     */
    public static RemoteApi instance = null;
    /**
     * Log tag used by every method here except hmacSha256Hex, which logs under its own tag.
     */
    public String tag = RemoteApi.class.getSimpleName();
    /**
     * Read once, when the instance is created, as a user:password pair in the form Basic
     * authentication encodes; the default applies when the property is unset.
     */
    String credentials = System.getProperty("studio.credentials", "API_USER:API_PASSWORD");
    /**
     * NO_WRAP keeps the Base64 output on one line, since a line break inside a header value would
     * corrupt the request. The value is fixed for the life of the instance, so changing the
     * property later does not affect an existing instance.
     */
    String authHeader = "Basic " + new String(Base64.encode(credentials.getBytes(),
            Base64.NO_WRAP));

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * Authorization header is built only once unless the public field is reassigned.
     */
    public static RemoteApi getInstance() {
        if (null == instance) {
            instance = new RemoteApi();
        }
        return instance;
    }

    /**
     * Blocking signed GET for a path appended to LiveUrls.categoryUrl. It returns the parsed body
     * for status 200 or 401 and null for any other status, a bad URL, an I/O failure or a body
     * that is not JSON. Android forbids network access on the main thread, so this must be called
     * from a background thread.
     */
    public JSONObject fetchListing(Context context, String url) {
        Map<String, String> authHeaders;
        String hash;
        String urlString = LiveUrls.categoryUrl + url;
        // Signing values are built per call because the timestamp is part of the signed message.
        authHeaders = buildAuthHeaders(System.currentTimeMillis(), context);
        hash = authHeaders.get("hash");
        Log.d(tag, "request url " + urlString);

        HttpURLConnection urlConnection = null;
        try {
            URL url1 = new URL(urlString);
            urlConnection = (HttpURLConnection) url1.openConnection();
            String method = "GET";
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "text/plain");
            String screenSize = AppHelper.getInstance().getSavedScreenSize(context);
            urlConnection.setRequestProperty("screen_size", screenSize);
            urlConnection.setRequestProperty("Authorization", authHeader);
            urlConnection.setRequestProperty("timestamp", authHeaders.get("timestamp"));
            urlConnection.setRequestProperty("clientId", authHeaders.get("clientId"));
            urlConnection.setRequestProperty("hash", hash);
            // Only connection setup is bounded, at 15 seconds; no read timeout is set, so a server
            // that accepts the connection but stalls is not cut off by this setting.
            urlConnection.setConnectTimeout(15000);
            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();
            Log.e(tag, " statusCode code:" + statusCode);

            // A 401 body is parsed and returned like a success, so the caller receives the
            // server's JSON either way. The error stream must be used for it, because
            // getInputStream throws on error statuses.
            if (statusCode == 401 ||
                    statusCode == 200) {
                InputStream is = new BufferedInputStream(statusCode == 401
                        ? urlConnection.getErrorStream() : urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine strips line terminators; joining lines without them is harmless for
                // JSON, where raw newlines can appear only as whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject jsonObject = new JSONObject(buffer.toString());
                Log.d(tag, "listing  response string " + jsonObject.toString());
                return jsonObject;
            } else {
                // Any other status falls through to the null return after the finally block.
                Log.e(tag, " error in connecting error:" + statusCode);
            }

        } catch (MalformedURLException e) {
            Log.d(tag, "Invalid URL!");
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(tag, "could not read response body " + e.getMessage());
        } catch (JSONException e) {
            Log.d(tag, "Not a valid Json");
        } finally {
            // The finally block also runs after the return above, so the connection is released on
            // every path.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Blocking signed GET for one item, addressed by appending newsId to LiveUrls.detailsUrl, with
     * the same headers and connect timeout as fetchListing.
     */
    public JSONObject fetchDetails(Context context, int newsId) {
        String urlString = LiveUrls.detailsUrl + newsId;
        Map<String, String> authHeaders = buildAuthHeaders(System.currentTimeMillis(), context);
        String hash = authHeaders.get("hash");
        Log.d(tag, "request url " + urlString);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            String method = "GET";
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "text/plain");
            String screenSize = AppHelper.getInstance().getSavedScreenSize(context);
            urlConnection.setRequestProperty("screen_size", screenSize);
            urlConnection.setRequestProperty("Authorization", authHeader);
            urlConnection.setRequestProperty("timestamp", authHeaders.get("timestamp"));
            urlConnection.setRequestProperty("clientId", authHeaders.get("clientId"));
            urlConnection.setRequestProperty("hash", hash);
            urlConnection.setConnectTimeout(15000);

            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == 401 ||
                    statusCode == 200) {
            } else {
                Log.e(tag, " error in connecting error:" + statusCode);
            }

            // Unlike fetchListing, the body is read through getInputStream whatever the status.
            // For 401 or any other error status, HttpURLConnection throws an IOException here, and
            // the catch below turns it into a null result.
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            JSONObject jsonObject = new JSONObject(buffer.toString());
            Log.d(tag, " details response string " + buffer.toString());
            return jsonObject;


        } catch (MalformedURLException e) {

        } catch (SocketTimeoutException e) {

        } catch (IOException e) {

        } catch (JSONException e) {

        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Every caught exception ends here silently, so null is the only sign of failure to the
        // caller.
        return null;
    }

    /**
     * Downloads and decodes an image in the background, then sets it on the view in onPostExecute,
     * which AsyncTask runs on the main thread where view updates must happen.
     */
    public void loadImage(ImageView imageView, String url) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(params);
            }

            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }

            // An IOException leaves bm null, and decodeStream returns null for data it cannot
            // decode, so both failures produce a null bitmap.
            protected Bitmap loadBitmap(Void... params) {
                Bitmap bm = null;
                URLConnection conn = null;
                InputStream is = null;
                try {
                    URL aURL = new URL(url);
                    conn = aURL.openConnection();
                    is = conn.getInputStream();
                    bm = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                } finally {
                    // The stream is closed before the connection is dropped, and an error while
                    // closing is ignored so cleanup cannot throw.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    // The connection is typed as URLConnection, so it is checked before the
                    // HTTP-only disconnect.
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                }
                return bm;

            }

            // A null bitmap from a failed load clears the view rather than leaving an older image.
            protected void showBitmap(Bitmap bm) {
                imageView.setImageBitmap(bm);
            }
        }.execute();

    }

    /**
     * Fetches LiveUrls.configUrl in the background and extracts a number with
     * ArticleParser.parseValue. Back on the main thread, it saves that number through
     * AppHelper.saveCacheLimit.
     */
    public void fetchCacheLimit(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask guarantees the
            // main-thread callback sees the value written on the worker thread.
            int cacheLimit = 0;

            @Override
            protected Void doInBackground(Void... params) {
                long currentTime = System.currentTimeMillis();
                Map<String, String> authHeaders = buildAuthHeaders(currentTime, context);
                String hash = authHeaders.get("hash");

                HttpURLConnection urlConnection = null;
                try {
                    // Unlike the content requests, no Content-Type, screen_size header or connect
                    // timeout is set for this one.
                    URL url = new URL(LiveUrls.configUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Authorization", authHeader);
                    urlConnection.setRequestProperty("timestamp", authHeaders.get("timestamp"));
                    urlConnection.setRequestProperty("clientId", authHeaders.get("clientId"));
                    urlConnection.setRequestProperty("hash", hash);
                    urlConnection.connect();

                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == 401 ||
                            statusCode == 200) {
                    } else {
                        Log.e(tag, " error in connecting error:" + statusCode);
                    }

                    // As in fetchDetails, an error status makes getInputStream throw, which leaves
                    // cacheLimit at 0.
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(buffer.toString());
                    Log.d(tag, "cache response string " + buffer.toString());
                    ArticleParser articleParser = new ArticleParser();
                    // Any exception before this assignment leaves cacheLimit at 0, so nothing is
                    // saved afterwards.
                    cacheLimit = articleParser.parseValue(jsonObject);
                    Log.d(tag, "cache Limit " + cacheLimit);
                } catch (MalformedURLException e) {
                    Log.d(tag, "url exception");
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    Log.d(tag, "time out exception");
                } catch (IOException e) {
                    Log.d(tag, "io exception");
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.d(tag, "json exception");
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A limit of 0 means none was received
                if (cacheLimit != 0)
                    AppHelper.getInstance().saveCacheLimit(context, cacheLimit);
            }
        }.execute();
    }

    /**
     * Posts the push token gcmDeviceId to LiveUrls.captureDeviceUrl in the background. The outcome
     * is only logged; nothing is returned, stored or passed back to the caller.
     */
    public void registerDeviceToken(final Context context, final String gcmDeviceId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                try {
                    String deviceId = AppHelper.getInstance().getAndroidId(context);
                    URL url = new URL(LiveUrls.captureDeviceUrl);
                    long currentTime = System.currentTimeMillis();
                    Map<String, String> authHeaders = buildAuthHeaders(currentTime, context);
                    String hash = authHeaders.get("hash");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Device details travel as headers (os, app_version, device_id, resolution),
                    // while the body carries only the token.
                    String os = AppHelper.getInstance().getPlatform();
                    urlConnection.setRequestProperty("Authorization", authHeader);
                    urlConnection.setRequestProperty("os", os);
                    String appversion =
                            AppHelper.getInstance().getAppVersion(context);
                    urlConnection.setRequestProperty("app_version", appversion);

                    urlConnection.setRequestProperty("device_id", AppHelper.getInstance().getAndroidId(context));
                    String resolution =
                            AppHelper.getInstance().getSavedResolution(context);
                    urlConnection.setRequestProperty("resolution", resolution);
                    urlConnection.setRequestProperty("timestamp", authHeaders.get("timestamp"));
                    urlConnection.setRequestProperty("clientId", authHeaders.get("clientId"));
                    urlConnection.setRequestProperty("hash", hash);
                    // Request properties and setDoOutput must be set before connect, because
                    // HttpURLConnection rejects such changes once the connection is made.
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();

                    // The body is a one-field object; for a token "abc" it is
                    // {"device_token":"abc"}.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("device_token", gcmDeviceId);

                    // Logs the Android ID read from AppHelper, not gcmDeviceId.
                    Log.d(tag, "gcm device id " + deviceId);

                    // Writes with the platform default charset, which is UTF-8 on Android. Closing
                    // the writer ends the request body before the status is read.
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(jsonParam.toString());
                    out.flush();
                    out.close();
                    Log.d(tag, "send GCM connected");

                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == 401 ||
                            statusCode == 200) {
                    } else {
                        Log.e(tag, " error in connecting error:" + statusCode);
                    }

                    // An error status makes this throw an IOException, which is caught and only
                    // logged.
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(buffer.toString());
                    Log.d(tag, "Gcm response string " + buffer.toString());
                    // The response envelope's error and status-code fields are read only for
                    // logging; if either is missing, a JSONException is caught and logged.
                    JSONObject response = jsonObject.getJSONObject("response");
                    int error = response.getInt("error");
                    int statusCode1 = response.getInt("status-code");
                    Log.d(tag, "gcm error " + error);
                    Log.d(tag, "gcm status code " + statusCode1);


                } catch (MalformedURLException e) {
                    Log.d(tag, "url exception");
                } catch (SocketTimeoutException e) {
                    Log.d(tag, "time out exception");
                } catch (IOException e) {
                    Log.d(tag, "io exception");
                } catch (JSONException e) {
                    Log.d(tag, "json exception");
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }
        }.execute();

    }

    /**
     * Posts to LiveUrls.userTypeUrl in the background and passes the content.user_type string from
     * the reply to callback.onResult.
     */
    public void fetchUserType(final Context context, final UserTypeCallback callback) {
        // Raw AsyncTask type, so params and result are plain Objects; doInBackground returns null
        // whenever it completes.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                HttpURLConnection urlConnection = null;
                try {
                    String deviceId = AppHelper.getInstance().getAndroidId(context);
                    URL url = new URL(LiveUrls.userTypeUrl);
                    long currentTime = System.currentTimeMillis();
                    Map<String, String> authHeaders = buildAuthHeaders(currentTime, context);
                    String hash = authHeaders.get("hash");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Authorization", authHeader);
                    // The device is identified by the device_id header; the JSON body carries only
                    // a user_id field.
                    urlConnection.setRequestProperty("device_id", AppHelper.getInstance().getAndroidId(context));
                    urlConnection.setRequestProperty("timestamp", authHeaders.get("timestamp"));
                    urlConnection.setRequestProperty("clientId", authHeaders.get("clientId"));
                    urlConnection.setRequestProperty("hash", hash);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();

                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("user_id", "");

                    Log.d(tag, "get user type device id " + deviceId);

                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(jsonParam.toString());
                    out.flush();
                    out.close();
                    Log.d(tag, "send get user type connected");

                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == 401 ||
                            statusCode == 200) {
                    } else {
                        Log.e(tag, " error in connecting error:" + statusCode);
                    }

                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(buffer.toString());
                    Log.d(tag, "get user type response string " + buffer.toString());
                    JSONObject content = jsonObject.getJSONObject("content");
                    String userType = content.getString("user_type");
                    // onResult runs on the AsyncTask worker thread, not the main thread, so any UI
                    // work must be moved back by the callback. The call happens before the
                    // response block is read: a missing response field still leaves the callback
                    // invoked. A missing content or user_type, or any earlier failure, means it is
                    // never called.
                    callback.onResult(userType);
                    JSONObject response = jsonObject.getJSONObject("response");
                    int error = response.getInt("error");
                    int statusCode1 = response.getInt("status-code");
                    Log.d(tag, "get user type error " + error);
                    Log.d(tag, "get user type status code " + statusCode1);


                } catch (MalformedURLException e) {
                    Log.d(tag, "url exception");
                } catch (SocketTimeoutException e) {
                    Log.d(tag, "time out exception");
                } catch (IOException e) {
                    Log.d(tag, "io exception");
                } catch (JSONException e) {
                    Log.d(tag, "json exception");
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns the lowercase hex SHA-256 digest of data's UTF-8 bytes. The digest is always 64
     * characters, because each of the 32 bytes becomes two characters. Any exception is rethrown
     * as a RuntimeException.
     */
    public static String sha256Hex(String data) {
        try {
            MessageDigest digest;
            byte[] input;
            digest = MessageDigest.getInstance("SHA-256");
            input = digest.digest(data.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < input.length; i++) {
                // Masking with 0xFF maps a negative byte into 0 to 255 before formatting, e.g.
                // byte -1 becomes 255, "ff". The byte 0x0A gives "a", which the check below pads
                // to "0a".
                String hex = Integer.toHexString(0xFF & input[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Computes the HMAC-SHA256 of data's UTF-8 bytes keyed by secret's UTF-8 bytes and returns it
     * as lowercase hex, 64 characters long.
     */
    private String hmacSha256Hex(String data, String secret) {
        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secretKey);
            String hash = new String(Hex.encodeHex(sha256_HMAC.doFinal(data.getBytes("UTF-8"))));
            Log.e("HASH", hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // doFinal resets the Mac after each use, so this second computation yields the same value
        // as the one logged above.
        String hash = "";
        try {
            hash = new String(Hex.encodeHex(sha256_HMAC.doFinal(data.getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;

    }

    // Request signature: HMAC-SHA256 over the timestamp in seconds followed by the client id
    public Map<String, String> buildAuthHeaders(long now, Context context) {
        // Callers read back exactly the keys timestamp, clientId and hash, so renaming one here
        // breaks the headers they send.
        Map<String, String> headers = new HashMap<String, String>();

        // Integer division truncates to whole seconds: now = 12345678 ms gives "12345".
        String timeStamp = String.valueOf(now / 1000);
        headers.put("timestamp", timeStamp);
        // For app version "2.1" this is "android_2.1", which with the timestamp above makes the
        // signed message "12345android_2.1".
        String clientId = "android_" + AppHelper.getInstance().getAppVersion(context);
        headers.put("clientId", clientId);
        String hmac = timeStamp + clientId;
        // The signing key is LiveUrls.apiKey, and the resulting hex string is sent as the hash
        // header.
        headers.put("hash", hmacSha256Hex(hmac, LiveUrls.apiKey));

        return headers;
    }
}
