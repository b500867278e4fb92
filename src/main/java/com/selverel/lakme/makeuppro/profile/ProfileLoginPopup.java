/*
 * A popup that offers sign-in through a Facebook login button and a Google sign-in button, plus a
 * close button. setup, overriding the BasicPopup hook, inflates the login layout at the shared
 * popup size, pads the content and wires the three buttons. Close and Google taps are reported to
 * listener, and close also dismisses the popup. The Facebook button reports through the session
 * callback passed to setFacebookCallback. applyStyle switches the patterned background, the close
 * button's visibility, the backdrop color and the dismissOnTouch flag.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;

public class ProfileLoginPopup extends BasicPopup {
    public interface ProfileLoginListener {
        public void onCloseClicked();

        public void onGoogleClicked();
    }

    public ProfileLoginListener listener;

    RelativeLayout contentLayout;
    ImageView closeButton;
    LoginButton facebookButton;
    SignInButton googleButton;

    public ProfileLoginPopup(Context context) {
        super(context);

    }

    public ProfileLoginPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ProfileLoginPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void setup() {
        super.setup();

        setContent(com.selverel.lakme.makeuppro.Dimens.popupWidth, com.selverel.lakme.makeuppro.Dimens.popupHeight, R.layout.layout_profile_login);

        contentLayout = (RelativeLayout) findViewById(R.id.profile_login_content);

        // Padding is 9.4% of the popup width on the sides and 10% of its height at top and bottom;
        // a 600 by 400 popup gets 56 px and 40 px.
        int hPadding = (int) (com.selverel.lakme.makeuppro.Dimens.popupWidth * 0.094);
        int vPadding = (int) (com.selverel.lakme.makeuppro.Dimens.popupHeight * 0.10);

        contentLayout.setPadding(hPadding, vPadding, hPadding, vPadding);

        setupCloseButton();
        setupFacebookButton();
        setupGoogleButton();
    }

    public void applyStyle(boolean usePattern, boolean closeVisible, boolean clickableDismiss, int bgColor) {
        // With usePattern, the pink pattern image goes behind the content; otherwise the content
        // background is cleared, so the bgColor set below shows behind it.
        if (usePattern) {
            ViewHelper.setBackgroundImage(contentLayout, "asset://gui/alert_popup/popup_pink.jpg", false);
        } else {
            ViewHelper.setBackgroundCompat((View) contentLayout, (Drawable) null);
        }

        if (closeVisible) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        setBackgroundColor(bgColor);

        dismissOnTouch = clickableDismiss;
    }

    void setupCloseButton() {
        closeButton = (ImageView) findViewById(R.id.profile_login_close);
        // The button is 12% of the popup's width field wide, and its padding is 15% of that; with
        // width 500 the button is 60 px wide with about 9 px of padding.
        closeButton.getLayoutParams().width = (int) (width * 0.12);

        int padding = (int) (width * 0.12 * 0.15);
        closeButton.setPadding(padding, padding, padding, padding);
        ViewHelper.loadImage(closeButton, "asset://gui/close.png", 0, R.color.color_dim, 0);

        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener hears about the close before the popup is dismissed.
                if (listener != null) {
                    listener.onCloseClicked();
                }

                dismiss();
            }
        });
    }

    void setupFacebookButton() {
        facebookButton = (LoginButton) findViewById(R.id.profile_fb_login_button);
    }

    /**
     * Must be called after setup, which looks up facebookButton.
     */
    public void setFacebookCallback(Session.StatusCallback callback) {
        facebookButton.setSessionStatusCallback(callback);
    }

    void setupGoogleButton() {
        googleButton = (SignInButton) findViewById(R.id.profile_google_login_button);

        googleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike close, a Google tap leaves the popup open; the listener decides what
                // happens next.
                if (listener != null) {
                    listener.onGoogleClicked();
                }
            }
        });
    }
}
