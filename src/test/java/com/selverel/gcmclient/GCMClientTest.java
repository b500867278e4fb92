/*
 * Drives GCMClient under Robolectric with a listener that records every callback into lists, and
 * polls those lists with idleUntil until registration or delivery has reported. One test checks
 * that a second client in the same process adds a success without sending the token again, and
 * that a token refresh sends a different token. Another delivers a topic message through
 * GcmListenerService, running the started service by hand. The last builds the main activity
 * against the local server and checks the user API's stored devices before and after a refresh.
 */
package com.selverel.gcmclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.selverel.lakme.makeuppro.MakeupProActivity;
import com.selverel.lakme.makeuppro.R;
import com.selverel.server.LocalServerAccess;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static com.ralnedex.lakmemup1.StudioServerAccess.idleUntil;

/** GCMClient as the main activity uses it: its listener sends the token to the server and takes the messages. */
@RunWith(RobolectricTestRunner.class)
public class GCMClientTest {
    /**
     * Copy-on-write lists, so the polling lambdas can read them while callbacks append from
     * whichever thread runs them.
     */
    final List<String> sentTokens = new CopyOnWriteArrayList<>();
    final List<Bundle> messages = new CopyOnWriteArrayList<>();
    final List<GCMClient.MessageType> types = new CopyOnWriteArrayList<>();
    final List<Boolean> results = new CopyOnWriteArrayList<>();
    final GCMClient.Listener listener = new GCMClient.Listener() {
        // Records each offered token and returns true for every one, so the tests can count sends
        // and compare an old token with a new one.
        public boolean shouldSendToken(String token) { sentTokens.add(token); return true; }
        public void onRegistrationResult(boolean success) { results.add(success); }
        public void onMessage(Bundle data, GCMClient.MessageType messageType) { messages.add(data); types.add(messageType); }
    };
    Activity activity;
    GCMClient client;

    /**
     * Builds a fresh activity, creates the client with the sender id from resources and registers
     * its receivers on that activity; the first test expects this alone to end in one sent token
     * and one result.
     */
    void createClient() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new GCMClient(activity.getString(R.string.gcm_sender_id), activity, listener);
        client.registerReceivers(activity);
    }

    @Test
    public void theTokenIsSentOnceAndARefreshedOneIsSentAgain() throws Exception {
        createClient();
        // Both counts must settle before the second client is built, so the assertions below start
        // from a known state.
        idleUntil(() -> sentTokens.size() == 1 && results.size() == 1);
        // A second client with the same sender id; the assertions that follow expect it to add a
        // success to results but nothing to sentTokens.
        new GCMClient(activity.getString(R.string.gcm_sender_id), activity, listener);
        assertEquals(Arrays.asList(true, true), results);
        assertEquals(1, sentTokens.size());

        // Plays the system asking for a token refresh; exactly one started service must follow,
        // and running it is what sends the new token.
        InstanceIDListenerService.refreshTokens(activity);
        assertEquals(1, ManifestComponents.runStartedServices());
        idleUntil(() -> sentTokens.size() == 2);
        // The second token must differ from the first, so a new token was fetched rather than the
        // old one sent again.
        assertNotEquals(sentTokens.get(0), sentTokens.get(1));
    }

    @Test
    public void aTopicMessageReachesTheListener() throws Exception {
        createClient();
        Bundle data = new Bundle();
        data.putString("message", "New looks are in");
        // The sender is a topic path; the service this starts only runs when runStartedServices
        // runs it.
        GcmListenerService.deliver(activity, "/topics/looks", data);
        ManifestComponents.runStartedServices();
        idleUntil(() -> messages.size() == 1);
        assertEquals("New looks are in", messages.get(0).getString("message"));
        // A message from a topic path must reach the listener as TOPICS.
        assertEquals(GCMClient.MessageType.TOPICS, types.get(0));
    }

    /** After "yes" to notifications in the makeover, a token refreshed in the same session reaches the user API. */
    @Test
    public void afterYesToNotificationsARefreshedTokenReachesTheUserApi() throws Exception {
        // The local server must be running before the activity is built, so its calls to the user
        // API reach it.
        LocalServerAccess.start();
        MakeupProActivity makeover = Robolectric.buildActivity(MakeupProActivity.class, new Intent()).setup().get();
        makeover.findViewById(R.id.popup_alert_button_text_yes).performClick();  // optional answers
        makeover.findViewById(R.id.popup_alert_button_text_yes).performClick();  // notifications
        // Reads the current token through InstanceID with the app's sender id and the GCM scope.
        String token = token(makeover);
        idleUntil(() -> userApiHolds(token) && GCMRegistration.isTokenSent(makeover)); // sent, and marked so

        // After the refresh's service has run, token() must give a new value, and that value must
        // reach devices.json too.
        InstanceIDListenerService.refreshTokens(makeover);
        ManifestComponents.runStartedServices();
        String refreshed = token(makeover);
        assertNotEquals(token, refreshed);
        idleUntil(() -> userApiHolds(refreshed));
    }

    static String token(Context context) {
        return InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    static boolean userApiHolds(String token) {
        try {
            // Looks for the token as a quoted JSON string, so a token that is only part of another
            // stored string does not match.
            return LocalServerAccess.stored("devices.json").toString().contains("\"" + token + "\"");
        } catch (java.io.IOException e) {
            // A failed read fails the test.
            throw new AssertionError(e);
        }
    }
}
