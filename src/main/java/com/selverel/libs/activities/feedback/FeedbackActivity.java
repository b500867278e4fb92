/*
 * Collects a free-text message, sends it with the app id to a feedback endpoint, then shows a
 * thank-you or error dialog. The send button, the keyboard's send action and an Enter key-down all
 * call startSending, which runs submitFeedback on a background thread. The volatile sendThread
 * field is the only guard against overlapping sends. It is set when a thread starts and cleared by
 * submitFeedback before the result is posted back to the UI thread. While a send runs, the back
 * button behaves differently.
 */
package com.selverel.libs.activities.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.activities.R;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.widget.BannerImage;
import com.selverel.libs.widget.ProgressOverlay;
import com.selverel.libs.widget.SizeView;
import com.selverel.libs.widget.ViewUtils;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends SignalActivity
{

    EditText messageField;
    /**
     * startSending copies the text here, so the background thread reads a fixed string rather than
     * the live view.
     */
    String message;
    /**
     * startSending sets it and submitFeedback clears it on the worker thread; it is volatile so
     * the UI thread sees the change.
     */
    volatile Thread sendThread;
    ProgressOverlay progressOverlay;
    /**
     * Lets onResume log the shown event only on the first resume of this instance.
     */
    boolean firstResume = true;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_idea);

        SizeView topView = (SizeView)findViewById(R.id.topView);
        // Caps the top view at 300 scaled units in each direction.
        topView.setMaxSize(DisplayUtils.scaled(300), DisplayUtils.scaled(300));

        messageField = (EditText)ViewUtils.find(this, R.id.editText);
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startSending();
            }
        });

        progressOverlay = new ProgressOverlay(this);
        // The overlay sits inside the top view and stays hidden until submitFeedback shows it.
        progressOverlay.attachTo((ViewGroup)findViewById(R.id.topView), new FrameLayout.LayoutParams(0, 0));
        progressOverlay.setShowing(false);

        messageField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The soft-keyboard send action sends, as does an Enter key-down. Returning false
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    startSending();
                }
                else if (event != null)
                {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        InputMethodManager imm =
                                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageField.getApplicationWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        startSending();
                    }
                }
                return false;
            }
        });

        // Makes the keyboard show a send action, which the listener above turns into a call to
        // startSending.
        messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);

        BannerImage image = (BannerImage) ViewUtils.find(this, R.id.ideaImage);
        Drawable drawable = getResources().getDrawable(R.drawable.ideabulb);
        image.setDrawable(drawable);
    }


    /**
     * Launches the screen with no extras.
     */
    public static void start(Activity activity)
    {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(intent);
    }



    public void startSending()
    {
        // hide kb
        InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageField.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // check for non-trivial response
        message = messageField.getText().toString();
        // At least two characters are needed after trimming, so "a" or only whitespace is ignored
        // without feedback. An accepted call starts a new thread unless one is still running.
        if (message.trim().length() > 1 && sendThread == null)
        {
            sendThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    submitFeedback();
                }
            });
            sendThread.start();
        }
    }




    /**
     * Runs on sendThread rather than the UI thread, because it makes a blocking network request.
     */
    public void submitFeedback()
    {
        progressOverlay.setShowing(true);

        String id = AppContext.getAppId();

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("message", message));

        // Form-encodes the pairs. For id abc and message hi there, the query is
        // id=abc&message=hi+there.
        String query = URLEncodedUtils.format(params, "utf-8");

        boolean succeeded = true;
        try {
            // When the feedback.server system property is set, it replaces the built-in host, and
            // the path and query are appended to it.
            URL url = new URL(System.getProperty("feedback.server", "https://api.company.example") + "/nativemobile/androidapps/feedback/add.php?" + query);
            InputStream in = url.openStream();
            try {
                String result = IOUtils.toString(in);
                // Only a body equal to ok, ignoring case, counts as success: OK passes, but ok
                // followed by a newline fails.
                succeeded = result.equalsIgnoreCase("ok");
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (MalformedURLException e) {
            // A malformed URL and any I/O failure both count as a failed send.
            succeeded = false;
        } catch (IOException e) {
            succeeded = false;
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean succeeded2 = succeeded;
        // Cleared before the result is posted, so the user can send again and the back button
        // finishes the screen instead of interrupting.
        sendThread = null;
        // showResult builds dialogs and edits the field, so it is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showResult(succeeded2);
            }
        });
        progressOverlay.setShowing(false);
    }

    /**
     * @param succeeded If true, show a success message. Else. show an error message.
     */
    public void showResult(boolean succeeded)
    {
        // On success the field is cleared and the screen finishes when the dialog is dismissed. On
        // failure the text is kept so the user can retry.
        if (succeeded)
        {
            Dialog dlg = MessageUtils.showMessage(this, "Thank you so much :)");
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    finish();
                }
            });
            messageField.setText("");
        }
        else
        {
            MessageUtils.showMessage(this, "There was an error sending your feed back. Please do try again.");
        }
    }




    @Override
    public void onResume()
    {
        super.onResume();

        // monitor idea
        if (firstResume)
        {
            // Logged only on the first resume of each activity instance; a recreated instance logs
            // it again.
            FlurryAgent.onEvent("idea_shown");
            firstResume = false;
        }
    }

    @Override
    public void onBackPressed()
    {
        // While a send runs, back interrupts the thread and keeps the screen open. Once sendThread
        // is cleared, back finishes the screen.
        if (sendThread != null)
        {
            sendThread.interrupt();
        }
        else
        {
            finish();
        }
    }

}
