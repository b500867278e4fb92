/*
 * Shows a Facebook friend-picker fragment together with a row for the signed-in user, and hands
 * whichever user is chosen back to the caller through the static selectedUser field before
 * finishing. onCreate adds or recovers the fragment and attaches listeners. It then starts an
 * asynchronous "me" request whose callback fills meUser, the profile picture and the Flurry
 * gender. Choosing a friend always returns RESULT_OK. Tapping the own-user row returns
 * RESULT_CANCELED if that request has not yet delivered a user.
 */
package com.selverel.libs.facebook;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;
import com.selverel.libs.graphics.ProgressBase;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendPickerActivity extends FragmentActivity {

	static final String TAG = FriendPickerActivity.class.getSimpleName();
	
	/**
	 * Static so the caller can read the pick after this activity finishes; both selection paths
	 * set it before calling finish().
	 */
	public static GraphUser selectedUser = null;
	public static String cachedName = null;

	FriendPickerFragment pickerFragment;
	/**
	 * Stays null until loadMe's callback succeeds for the still-active session.
	 */
	GraphUser meUser = null;
	ProfilePictureView profileView;
	String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mf_fb_activity_friend_picker);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the fragment by itself, so adding a new
		// one would stack a second picker; the existing one is looked up instead.
		if (savedInstanceState == null) {
			// First time, so create the fragment and add it.
			Bundle args = getIntent().getExtras();
			pickerFragment = new FriendPickerFragment(args);

			fm.beginTransaction().add(R.id.friend_picker_fragment, pickerFragment).commit();
		} else {
			// Returning back, find the instance of the fragment
			pickerFragment = (FriendPickerFragment) fm.findFragmentById(R.id.friend_picker_fragment);
		}
		
		// Listeners are attached on every onCreate, restored fragment included, because the
		// anonymous listeners belong to this activity instance.
		pickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				showError(error);
			}
		});
		
		pickerFragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
			
			@Override
			public void onSelectionChanged(PickerFragment<?> fragment) {
				// The first selected friend is taken and the activity closes at once, so any
				// selection change ends the picker with a single user.
				selectedUser = pickerFragment.getSelection().get(0);
				setResult(RESULT_OK,null);
				finish();
			} 
		});
		
		// The request is asynchronous; profileView is only used inside its callback.
		loadMe(Session.getActiveSession()); 



		profileView = new ProfilePictureView(this);
		profileView.setPresetSize(-2);

		LinearLayout meLayout = (LinearLayout)findViewById(R.id.meLayout);

		LinearLayout.LayoutParams pvp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		profileView.setLayoutParams(pvp);

		meLayout.addView(profileView,0);
		meLayout.setClickable(true);

		// Background drawable for the own-user row; OR-ing 255<<24 sets the alpha byte of
		// secondaryColor to 0xFF, making it opaque while keeping its RGB bits.
		ProgressBase p = new ProgressBase();   
		p.primaryColor = Color.WHITE;
		p.secondaryColor |= 255<<24;
		meLayout.setBackgroundDrawable(p);

		meLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectedUser = meUser;
				// A tap before the me request completes finds meUser null and reports
				// RESULT_CANCELED.
				if (selectedUser == null) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(RESULT_OK);
				}				  
				finish();
			} 
		});
	}

	private void showError(Exception e) {
		new AlertDialog.Builder(this).setTitle("Error").setMessage(e.getMessage()).setPositiveButton("Ok", null).show();
	}

	/**
	 * Fetches the current user for the given session and, on success, stores it, sets Flurry's
	 * gender and points profileView at the user's id.
	 */
	private void loadMe(final Session session) {



		Request.GraphUserCallback callback = new Request.GraphUserCallback() {
			@Override
			public void onCompleted(final GraphUser user, final Response response) {

				Log.d(TAG,"makeMeRequest completed");

				// A result for a session that is no longer active is dropped, so a stale login
				// cannot overwrite meUser.
				if (session == Session.getActiveSession()) {
					if (user != null) {

						meUser = user;

						JSONObject fbmeJSON = response.getGraphObject().getInnerJSONObject();

						Log.e(TAG,"facebook json = "+fbmeJSON);

						String gender = null;

						try {
							// A missing "gender" field throws JSONException, which is swallowed;
							// gender stays null and Flurry's gender is left unset.
							gender = fbmeJSON.getString("gender");
						} catch (JSONException e1) {
							;
						}

						Log.d(TAG, "gender = "+gender);

						// Flurry gender codes: 1 = male, 0 = female
						if (gender!=null) {
							// Matching ignores case; any value other than male or female leaves
							// Flurry's gender unchanged.
							if (gender.equalsIgnoreCase("male")) {
								Log.d(TAG, "flurry gender male");

								FlurryAgent.setGender((byte) 1);
							} else if (gender.equalsIgnoreCase("female")) {
								Log.d(TAG, "flurry gender female");

								FlurryAgent.setGender((byte) 0);
							}
						}

						profileView.setProfileId(meUser.getId());
					}
				}
				// Checked outside the session test, so request errors are logged even for a stale
				// session.
				if (response.getError() != null) {
					Log.e(TAG,"MeRequest failed, response = "+response);
				}
			}
		};

		Request request = Request.newMeRequest(session, callback);
		request.executeAsync();
	}

	@Override 
	protected void onStart() {
		super.onStart();
		// Runs on every start; a failure here appears in the same dialog as the fragment's own
		// errors.
		try {
			pickerFragment.loadData(false);
		} catch (Exception ex) {
			showError(ex);
		}
	}

}
