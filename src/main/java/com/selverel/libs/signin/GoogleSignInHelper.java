package com.selverel.libs.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.selverel.libs.IdGenerator;
import com.selverel.libs.lifecycle.LifecycleHelper;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.lifecycle.SignalManager;

import java.lang.ref.WeakReference;

/**
 * Ties a client to a SignalActivity. It acts on the activity's ON_START, ON_STOP and
 * ON_ACTIVITY_RESULT signals and reports sign-in through Callback.
 */
public class GoogleSignInHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SignalManager.Listener
{
	final static String TAG = GoogleSignInHelper.class.getSimpleName();

	// weak so that the helper does not keep the activity in memory
	WeakReference<Activity> activityRef;

	GoogleApiClient client;

	/**
	 * Request code for the resolution intent; only activity results carrying this code are
	 * handled.
	 */
	private final static int REQUEST_CODE = IdGenerator.generateId(GoogleSignInHelper.class, "SignIn");
	private boolean resolving; // flag set when resolves error
	private boolean loginRequested; // flag set when sign-in is requested
	private boolean connected; // flag set when signed in, cleared on sign-out

	private Callback callback;

	public GoogleSignInHelper(SignalActivity a)
	{
		this.activityRef = new WeakReference<Activity>(a);
		this.client = new GoogleApiClient.Builder(a)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.build();

		// The manager holds this helper weakly, so the caller must keep a strong reference to it
		// or it stops receiving signals.
		a.getSignals().connectAll(this);
	}


	Activity getActivity() {
		// Null once the activity has been collected.
		return activityRef != null ? activityRef.get() : null;
	}


	public GoogleApiClient getClient() {
		return client;
	}

	public void signIn()
	{
		this.signIn(null);
	}

	public void signIn(Callback cb)
	{
		this.loginRequested = true;
		// A later call replaces the callback; null means no reports.
		this.callback = cb;
	    if (client.isConnected()) {
	        // already connected
	        client.reconnect();
	    }
	    else {
            // connect; a resolvable failure comes back through the connection-failed callback
	        client.connect();
	    }
	}

	public void signOut()
	{
		// only sign out if we are connected
		if (this.client.isConnected()) {
			// We clear the default account or sign out and disconnect
			Plus.AccountApi.clearDefaultAccount(this.client);
			this.client.disconnect();
		}

		// Cleared even when not connected, so ON_START will not reconnect after a sign-out.
		this.connected = false;
	}

	private void handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            // Any non-OK result, such as the user cancelling, ends the request and reports
            // failure.
            if (resultCode != Activity.RESULT_OK) {
            	// reject them all.
                this.loginRequested = false;
                if (callback != null) {
                	callback.onSignInResult(this, false, "Login failed");
                }
            }

            // Cleared for every result with this code, so a later failure can start a new
            // resolution.
            resolving = false;

            // connect again unless a connection is already in progress
            if (!client.isConnecting()) {
            	client.connect();	
            }
        }
    }

	public Person getCurrentPerson()
	{
		if (client.isConnected()) {
			Person me = Plus.PeopleApi.getCurrentPerson(client);
			return me;
		}
		else {
			return null;
		}
	}

	public String getAccountName()
	{
		if (client.isConnected()) {
			return Plus.AccountApi.getAccountName(client);
		}
		else {
			return null;
		}
	}

	public static interface Callback
	{
		void onSignInResult(GoogleSignInHelper gsih, boolean success, String reason);
		void onSignInFailed(GoogleSignInHelper gsih);
	}

	///////////////////////////////////////////////////////////////
	// Callbacks - when connection and signins are complete
	///////////////////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle connectionHint) {
        // Reaching onConnected means we consider the user signed in.
		// Turn off the flag for whether sign-in has been requested
    	loginRequested = false;
    	// Remembered so ON_START reconnects after the activity is stopped and started again.
    	connected = true;
        // send the callback
        if (callback != null) {
        	callback.onSignInResult(this, true, "Login success!");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Could not connect; try to resolve the failure if sign-in was requested

    	Activity a = this.getActivity();

        // Resolution needs a live activity and no resolution already running; otherwise, or when
        // result.hasResolution() is false, the callback gets onSignInFailed.
        if ((a != null) && !resolving && result.hasResolution()) {
        	// try log in from the connection fail result's information
            try {
            	// When sign-in was not requested, the failure is dropped with no callback.
            	if (loginRequested) {
            	    resolving = true;
                    // the result comes back through the activity result signal
                    a.startIntentSenderForResult(result.getResolution().getIntentSender(), REQUEST_CODE, null, 0, 0, 0);
            	}
            } catch (IntentSender.SendIntentException e) {
                // Errors with the pending intent are treated as failed connection attempts.
                resolving = false;
                client.connect();
            }
        }
        else {
        	// failed to resolve!
	        if (callback != null) {
	        	callback.onSignInFailed(this);
	        }
        }
    }

	@Override
	public void onConnectionSuspended(int code) {
		// reconnect when the connection is suspended
		client.connect();
	}

	@Override
	public void onSignal(Object signaller, Comparable<?> signal, Object[] args) {
		// Only these three signals are acted on; all others are ignored.
		if (signal.equals(LifecycleHelper.ON_START)) {
			if (client != null) {
				// only reconnect if we were signed in
				if (connected) {
					client.connect();
				}
			}
		}
		else if (signal.equals(LifecycleHelper.ON_STOP)) {
			if (client != null) {
				if (client.isConnected()) {
					client.disconnect();
				}
			}
		}
		else if (signal.equals(LifecycleHelper.ON_ACTIVITY_RESULT)) {
			// args follow SignalActivity's order: requestCode, resultCode, Intent; toInt unboxes
			// the two ints.
			this.handleActivityResult(SignalManager.toInt(args[0]), SignalManager.toInt(args[1]), (Intent) args[2]);
		}
	}
}
