package com.selverel.gcmclient;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.selverel.lakme.makeuppro.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static com.ralnedex.lakmemup1.StudioServerAccess.idleUntil;

/** GCMClient as the main activity uses it: its listener sends the token to the server and takes the messages. */
@RunWith(RobolectricTestRunner.class)
public class GCMClientTest {
    final List<String> sentTokens = new CopyOnWriteArrayList<>();
    final List<Bundle> messages = new CopyOnWriteArrayList<>();
    final List<GCMClient.MessageType> types = new CopyOnWriteArrayList<>();
    final List<Boolean> results = new CopyOnWriteArrayList<>();
    final GCMClient.Listener listener = new GCMClient.Listener() {
        public boolean shouldSendToken(String token) { sentTokens.add(token); return true; }
        public void onRegistrationResult(boolean success) { results.add(success); }
        public void onMessage(Bundle data, GCMClient.MessageType messageType) { messages.add(data); types.add(messageType); }
    };
    Activity activity;
    GCMClient client;

    @Before
    public void createClient() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new GCMClient(activity.getString(R.string.gcm_sender_id), activity, listener);
        client.registerReceivers(activity);
    }

    @Test
    public void theTokenIsSentOnceAndARefreshedOneIsSentAgain() throws Exception {
        idleUntil(() -> sentTokens.size() == 1 && results.size() == 1);
        new GCMClient(activity.getString(R.string.gcm_sender_id), activity, listener);
        assertEquals(Arrays.asList(true, true), results);
        assertEquals(1, sentTokens.size());

        InstanceIDListenerService.refreshTokens(activity);
        assertEquals(1, ManifestComponents.runStartedServices());
        idleUntil(() -> sentTokens.size() == 2);
        assertNotEquals(sentTokens.get(0), sentTokens.get(1));
    }

    @Test
    public void aTopicMessageReachesTheListener() throws Exception {
        Bundle data = new Bundle();
        data.putString("message", "New looks are in");
        GcmListenerService.deliver(activity, "/topics/looks", data);
        ManifestComponents.runStartedServices();
        idleUntil(() -> messages.size() == 1);
        assertEquals("New looks are in", messages.get(0).getString("message"));
        assertEquals(GCMClient.MessageType.TOPICS, types.get(0));
    }
}
