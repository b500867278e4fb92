// Stand-in for the Facebook SDK 3 LoginButton: a button that opens the active session, or closes it when open.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/**
 * A click closes an open active session, or else builds, activates and opens a new one for read;
 * the label stays fixed rather than switching to log out.
 */
public class LoginButton extends Button {
    private Session.StatusCallback sessionStatusCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                } else {
                    session = new Session.Builder(getContext()).build();
                    Session.setActiveSession(session);
                    session.openForRead(new Session.OpenRequest(null).setCallback(sessionStatusCallback));
                }
            }
        });
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        sessionStatusCallback = callback;
    }
}
