package com.selverel.libs.activities.feedback;

import static com.selverel.server.LocalServerAccess.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.selverel.libs.activities.R;
import com.selverel.server.LocalServerAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The feedback screen against the feedback server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Test public void messageIsSentThankedForAndTheScreenCloses() throws Exception {
        LocalServerAccess.start();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText field = (EditText) activity.findViewById(R.id.editText);
        field.setText("More shades of kajal, please");

        activity.findViewById(R.id.sendBtn).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        JsonObject kept = LocalServerAccess.stored("feedback.json").get(0).getAsJsonObject();
        assertEquals("More shades of kajal, please", kept.get("message").getAsString());
        assertEquals("", field.getText().toString());
        Dialog thanks = ShadowDialog.getLatestDialog();
        thanks.dismiss();
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
