/*
 * Sends signed requests by hand to the config URL and checks the status code the test server
 * returns for good and bad signatures. It also waits for RemoteApi's user type to reach a
 * callback.
 */
package com.ralnedex.lakmemup1.model;

import android.app.Application;

import com.ralnedex.lakmemup1.StudioServerAccess;
import com.ralnedex.lakmemup1.c.StringCallback;
import com.ralnedex.lakmemup1.d.LiveUrls;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** RemoteApi's signed requests against the server stand-in, which checks them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {
    Application app;
    /**
     * Set only by the callback in the user type test.
     */
    String userType;

    @Before
    public void setUp() throws Exception {
        StudioServerAccess.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the auth headers for the given time and sends them with the given Authorization.
     * tamper appends an x to clientId, so clientId no longer matches the hash.
     */
    int status(long now, String authorization, boolean tamper) throws Exception {
        Map<String, String> auth = RemoteApi.getInstance().buildAuthHeaders(now, app);
        HttpURLConnection connection = (HttpURLConnection) new URL(LiveUrls.configUrl).openConnection();
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("timestamp", auth.get("timestamp"));
        connection.setRequestProperty("clientId", auth.get("clientId") + (tamper ? "x" : ""));
        connection.setRequestProperty("hash", auth.get("hash"));
        return connection.getResponseCode();
    }

    @Test
    public void onlyCorrectlySignedRequestsAreServed() throws Exception {
        String basic = RemoteApi.getInstance().authHeader;
        long now = System.currentTimeMillis();
        assertEquals(200, status(now, basic, false));
        assertEquals(401, status(now, basic, true));
        assertEquals(401, status(now, "Basic dXNlcjpwYXNz", false));
        // 3600_000 ms is one hour, so a timestamp an hour old is rejected even though its hash was
        // built for that same time.
        assertEquals(401, status(now - 3600_000, basic, false));
        assertEquals("android_1.0", RemoteApi.getInstance().buildAuthHeaders(now, app).get("clientId"));
    }

    @Test
    public void theUserTypeReachesAStringCallback() throws Exception {
        // idleUntil runs the main looper until the callback has set the field.
        RemoteApi.getInstance().fetchUserType(app, new StringCallback() {
            @Override
            public void onResult(String s) { userType = s; }
        });
        StudioServerAccess.idleUntil(() -> userType != null);
        assertEquals("regular", userType);
    }
}
