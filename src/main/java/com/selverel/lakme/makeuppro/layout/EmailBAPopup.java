/*
 * Builds and wires an email-and-mobile-number popup on top of BasicPopup. setup() first runs
 * BasicPopup's own setup, then picks tablet or phone pixel sizes, inflates the layout with
 * setContent, styles each view, attaches the button and keyboard handlers, and ends with
 * setupCloseButton. Send and close both read the two fields at click time, report to
 * AnalyticsTracker with "submitted" or "aborted", and dismiss. updateStyle reads contentLayout and
 * closeButton, so it only works after setup has run.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.utils.DisplayUtils;

/**
 * Popup with an email field, a mobile number field, a send button and a close button. Either button
 * notifies the listener, logs the outcome, then dismisses the popup.
 */
public class EmailBAPopup extends BasicPopup {

    /**
     * onSubmit receives the first field's text and then the second field's text, whatever the
     * parameter names say.
     */
    public interface PopupListener {
        public void onSubmit(String email, String to);
        public void onCancel();
    }

    /**
     * May stay null: every call site checks it, and the popup still tracks and dismisses without
     * it.
     */
    EmailBAPopup.PopupListener listener;

    RelativeLayout contentLayout;
    TextView titleView;
    TextView heading1View;
    TextView heading2View;

    EditText emailField;
    /**
     * Holds popup_email_field2, whose text is always passed second to the listener and tracker.
     */
    EditText nameField;

    Button sendButton;
    TextView bottomDescView;

    ImageView closeButton;


    /**
     * One listener serves both submit and cancel; a later call replaces the earlier one.
     */
    public void setDismissListener(EmailBAPopup.PopupListener listener) {
        this.listener = listener;
    }

    public EmailBAPopup(Context context) {
        super(context);
    }

    public EmailBAPopup(Context context, AttributeSet set) {
        super(context, set);
    }

    public EmailBAPopup(Context context, AttributeSet set, int i) {
        super(context, set, i);
    }


    /**
     * Order matters: sizes are fixed before setContent inflates the layout, and every findViewById
     * comes after it. The send handler refers to emailField and nameField, which are assigned
     * further down, but it only runs on a click after setup returns.
     */
    @Override
    protected void setup() {

        super.setup();

        int titleTextSize;
        int heading1TextSize;
        int sendTextSize;
        int bottomDescTextSize;

        int sendWidth;
        int sendHeight;

        int titleMargin1;
        int headingMargin2;
        int sendMargin2;

        // All sizes are dp converted to pixels, which is why the text sizes below use
        // COMPLEX_UNIT_PX.
        if (getResources().getBoolean(R.bool.isTablet)) {

            titleTextSize = DisplayUtils.dpToPx(22);
            heading1TextSize = DisplayUtils.dpToPx(20);
            sendTextSize = DisplayUtils.dpToPx(20);
            bottomDescTextSize = DisplayUtils.dpToPx(15);

            sendWidth = DisplayUtils.dpToPx(75);
            sendHeight = DisplayUtils.dpToPx(40);

            titleMargin1 = DisplayUtils.dpToPx(60);
            headingMargin2 = DisplayUtils.dpToPx(40);
            sendMargin2 = DisplayUtils.dpToPx(20);

        }

        else {

            titleTextSize = DisplayUtils.dpToPx(18);
            heading1TextSize = DisplayUtils.dpToPx(15);
            sendTextSize = DisplayUtils.dpToPx(15);
            bottomDescTextSize = DisplayUtils.dpToPx(12);

            sendWidth = DisplayUtils.dpToPx(60);
            sendHeight = DisplayUtils.dpToPx(33);

            titleMargin1 = DisplayUtils.dpToPx(50);
            headingMargin2 = DisplayUtils.dpToPx(25);
            sendMargin2 = DisplayUtils.dpToPx(18);

        }




        // content

        setContent(Dimens.emailPopupWidth, Dimens.emailPopupHeight, R.layout.popup_email_ba);

        contentLayout = (RelativeLayout) findViewById(R.id.popup_email_content);

        // Padding scales with the popup box, e.g. width 600 gives 600 × .094 = 56.4, truncated to
        // 56 px on left and right, and height 400 gives 40 px on top and bottom.
        int conP1 = (int) (Dimens.emailPopupWidth * .094);
        int conP2 = (int) (Dimens.emailPopupHeight * .1);

        contentLayout.setPadding(conP1, conP2, conP1, conP2);


        // title

        titleView = (TextView) findViewById(R.id.popup_email_title);
        titleView.setTypeface(FontManager.getBold());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        // Only a bottom margin, separating the title from the first heading; setMargins2 needs the
        // parent to supply margin layout params.
        setMargins2(titleView, 0, 0, 0, titleMargin1);


        // heading 1

        heading1View = (TextView) findViewById(R.id.popup_email_field_heading1);
        heading1View.setTypeface(FontManager.getBold());
        heading1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, heading1TextSize);

        // heading 2

        heading2View = (TextView) findViewById(R.id.popup_email_field_heading2);
        heading2View.setTypeface(FontManager.getBold());
        // Uses heading1TextSize so both headings match.
        heading2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, heading1TextSize);
        setMargins2(heading2View, 0, headingMargin2, 0, 0);

        // send button

        sendButton = (Button) findViewById(R.id.popup_email_send_button);
        sendButton.setTypeface(FontManager.getBook());
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sendTextSize);

        sendButton.getLayoutParams().width = sendWidth;
        sendButton.getLayoutParams().height = sendHeight;

        setMargins2(sendButton, 0, sendMargin2, 0, 0);
        // setSize writes the same width and height into the same layout params as the two lines
        // above.
        setSize(sendButton, sendWidth, sendHeight);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null)
                    listener.onSubmit(emailField.getText().toString(), nameField.getText().toString());

                // Tracking runs whether or not a listener is set.
                AnalyticsTracker.trackMailLookToSelf(emailField.getText().toString(), nameField.getText().toString(), "submitted");

                dismiss();
            }
        });

        // little text at bottom

        bottomDescView = (TextView) findViewById(R.id.popup_email_bottom_desc);
        bottomDescView.setTypeface(FontManager.getBold());
        bottomDescView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomDescTextSize);


        // edit text

        emailField = (EditText) findViewById(R.id.popup_email_field1);
        // Makes the keyboard show a Done action, which the handler below answers by hiding the
        // keyboard.
        emailField.setImeOptions(EditorInfo.IME_ACTION_DONE );
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Any other action returns false, so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    handled = true;
                }

                return handled;
            }
        });

        nameField = (EditText) findViewById(R.id.popup_email_field2);
        nameField.setImeOptions(EditorInfo.IME_ACTION_DONE );
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                    handled = true;
                }

                return handled;
            }
        });

        // close button

        setupCloseButton();
    }




    /**
     * Must follow setup, since contentLayout and closeButton are null before it. Without pinkBack
     * the content background is cleared, not restored. blackishHue colours the popup view itself,
     * behind the content box. dismissOnTouch is stored in the field BasicPopup provides.
     */
    public void updateStyle(boolean pinkBack, boolean showX, boolean dismissOnTouch, int blackishHue) {

        if (pinkBack)
            ViewHelper.setBackgroundImage(contentLayout, "asset://gui/alert_popup/popup_pink.jpg", false);

        else
            ViewHelper.setBackgroundCompat(contentLayout, null);

        if (showX)
            closeButton.setVisibility(View.VISIBLE);

        else
            closeButton.setVisibility(View.GONE);

        setBackgroundColor(blackishHue);

        this.dismissOnTouch = dismissOnTouch;
    }




    /**
     * Sizes the close icon from the popup's width field, e.g. width 600 gives 72 px and padding
     * 600 × .12 × .15 = 10.8, truncated to 10 px. Only the width of the layout params is set.
     */
    void setupCloseButton() {

        closeButton = (ImageView) findViewById(R.id.popup_email_close);

        int closeSize = (int) (width * .12);

        closeButton.getLayoutParams().width = closeSize;

        int padding = (int) (width * .12 * .15);
        closeButton.setPadding(padding, padding, padding, padding);

        ViewHelper.loadImage(closeButton, "asset://gui/close.png", 0, R.color.color_dim, 0);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (listener != null)
                    listener.onCancel();

                // Logs whatever the fields hold at cancel time, even if they are empty.
                AnalyticsTracker.trackMailLookToSelf(emailField.getText().toString(), nameField.getText().toString(), "aborted");

                dismiss();

            }
        });
    }



    /**
     * Changes the view's current params object in place and makes no request for a new layout;
     * setup calls it before the first layout pass.
     */
    public void setMargins2 (View v, int l, int t, int r, int b) {

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.setMargins(l, t, r, b);

    }


    /**
     * Like setMargins2, edits the existing params object in place.
     */
    public void setSize (View v, int w, int h) {

        v.getLayoutParams().width = w;
        v.getLayoutParams().height = h;
    }


}
