package com.selverel.gcmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMRegistrationTest {
    @Test public void tokenIsFetchedOnceThenRegistrationReportsAtOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> tokens = new ArrayList<>();
        final List<Boolean> results = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        GCMRegistration.RegistrationCallback cb = new GCMRegistration.RegistrationCallback() {
            public boolean shouldSendToken(String token) { tokens.add(token); return true; }
            public void onRegistrationResult(boolean success) { results.add(success); done.countDown(); }
        };
        GCMRegistration.register("sender", context, cb);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, tokens.size());
        assertTrue(tokens.get(0).length() > 0);
        assertTrue(GCMRegistration.isTokenSent(context));

        GCMRegistration.register("sender", context, cb);
        assertEquals(1, tokens.size());
        assertEquals(2, results.size());
        assertTrue(results.get(1));
    }
}
