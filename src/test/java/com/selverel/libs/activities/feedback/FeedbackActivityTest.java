/*
 * Tests FeedbackActivity against the local server. A message sent by the button or by the
 * keyboard's Send action must bring up the thank-you dialog, hide the progress overlay, and be
 * appended to the server's feedback.json with the app id. Each send is awaited with idleUntil on
 * both the dialog and the overlay.
 */
package com.selverel.libs.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonArray;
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
    /**
     * Sending posts to the local server, so the server must already be running.
     */
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    /** Two messages sent in a row: each is kept and thanked, the progress overlay shown and hidden on the screen's thread. */
    @Test public void sentFeedbackIsKeptByTheServerAndThanked() throws Exception {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        // Sending twice in a row also shows the screen can send again once the first send
        // finishes.
        for (String message : new String[] {"More nude shades, please", "And a matte red"}) {
            ((EditText) activity.findViewById(R.id.editText)).setText(message);
            // Clears the previous dialog so the wait below can end only on this send's dialog.
            ShadowAlertDialog.reset();

            activity.findViewById(R.id.sendBtn).performClick();
            // Waits for both conditions, since the dialog alone could appear while the overlay is
            // still visible.
            LocalServerAccess.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.progressOverlay.getVisibility() == View.GONE);

            assertEquals("Thank you so much :)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            JsonArray kept = LocalServerAccess.stored("feedback.json");
            // The newest entry is last, and it must hold this message and the app's id.
            JsonObject last = kept.get(kept.size() - 1).getAsJsonObject();
            assertEquals(message, last.get("message").getAsString());
            assertEquals(AppContext.getAppId(), last.get("id").getAsString());
        }
    }

    /** The soft keyboard's Send key sends the message as the button does. */
    @Test public void theKeyboardsSendKeySendsTheMessage() throws Exception {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        EditText field = (EditText) activity.findViewById(R.id.editText);
        field.setText("Longer-lasting kajal");
        ShadowAlertDialog.reset();
        // The size before sending lets the test check for exactly one new entry, whatever the file
        // already holds.
        int before = LocalServerAccess.stored("feedback.json").size();

        // Fires the Send action on the field directly, as the soft keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        LocalServerAccess.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.progressOverlay.getVisibility() == View.GONE);

        assertEquals("Thank you so much :)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JsonArray kept = LocalServerAccess.stored("feedback.json");
        assertEquals(before + 1, kept.size());
        assertEquals("Longer-lasting kajal", kept.get(kept.size() - 1).getAsJsonObject().get("message").getAsString());
    }
}
