package com.selverel.libs.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.selverel.libs.activities.R;
import com.selverel.server.LocalServerAccess;
import com.selverel.utils.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    @Test public void sentFeedbackIsKeptByTheServerAndThanked() throws Exception {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.editText)).setText("More nude shades, please");

        activity.findViewById(R.id.sendBtn).performClick();
        LocalServerAccess.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Thank you so much :)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JsonObject kept = LocalServerAccess.stored("feedback.json").get(0).getAsJsonObject();
        assertEquals("More nude shades, please", kept.get("message").getAsString());
        assertEquals(AppContext.getAppId(), kept.get("id").getAsString());
    }
}
