package com.selverel.lakme.makeuppro.ralnedex;

import android.util.Base64;

import com.ralnedex.lakmemup1.model.RemoteApi;
import com.selverel.utils.AppContext;

import java.util.Map;

import okhttp3.Request;

/**
 * The headers every backend request carries, the same as the studio's RemoteApi sends: Basic
 * authorization, and the timestamp, client id and hash of one signature.
 */
public class RequestHeaders {
    static final String CREDENTIALS = "API_USER:API_PASSWORD";

    public static void addCommonHeaders(Request.Builder request) {
        Map<String, String> auth = RemoteApi.getInstance().buildAuthHeaders(System.currentTimeMillis(), AppContext.getContext());
        request.header("Authorization", "Basic " + Base64.encodeToString(CREDENTIALS.getBytes(), Base64.NO_WRAP));
        request.header("timestamp", auth.get("timestamp"));
        request.header("clientId", auth.get("clientId"));
        request.header("hash", auth.get("hash"));
    }
}
