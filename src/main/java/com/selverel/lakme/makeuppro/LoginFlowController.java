/*
 * Drives the app's first-run dialogs: a two-question consent flow on the shared alert popup, a
 * delayed login prompt, and several one-button alerts and confirmations. The constructor looks up
 * the popups in the activity's layout, so it must be created after that layout is set.
 * loadPermissions either restores saved answers or runs askPermissions; answering the last
 * question saves them and sets LakmeApiManager.registrationRequested and the volatile
 * permissionsAnswered flag. Background threads started by waitForRegistration and
 * showDownloadChangedAlert poll those two flags, then post their popups to the UI thread. Most
 * dialogs share one AlertPopup, so each show call replaces its text, style and listeners.
 */
package com.selverel.lakme.makeuppro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.selverel.gcmclient.GCMClient;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.layout.AlertPopup;
import com.selverel.lakme.makeuppro.layout.EmailBAPopup;
import com.selverel.lakme.makeuppro.layout.ProductRecommendationDialog;
import com.selverel.lakme.makeuppro.profile.ProfileAccountInfo;
import com.selverel.lakme.makeuppro.profile.ProfileLoginPopup;
import com.selverel.libs.async.BasicTask;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.MessageUtils;

public class LoginFlowController {
	private BasicTask<Void, Bitmap> loadTask = null;
	private boolean ready = false;
	private MakeupProActivity activity = null;

	public ProfileLoginPopup profileLoginPopup;
	EmailBAPopup emailPopup;
	public AlertPopup alertPopup;
	public ProductRecommendationDialog productRecommendationDialog;

	/**
	 * Index of the consent question being shown: 0 for data sharing, 1 for notifications;
	 * askPermissions advances it and nothing here resets it.
	 */
	private int popupStep = 0;
	/**
	 * Number of consent questions; setStepButtons treats step stepCount-1 as the last one, whose
	 * buttons also dismiss the popup.
	 */
	private int stepCount = 2;
	/**
	 * SharedPreferences keys; allPermissionsKey records that both answers were stored.
	 */
	private String allPermissionsKey = "AllPermissions";
	private String shareAllKey = "ShareAll";
	private String receiveNotificationsKey = "ReceiveNotifications";

	/**
	 * Set on the UI thread once the consent answers are given or restored, and polled by the
	 * background loop in showDownloadChangedAlert, hence volatile.
	 */
	volatile boolean permissionsAnswered = false;

	/**
	 * True while the login prompt is on screen; shouldShowLoginPrompt refuses to show another one
	 * while it is set.
	 */
	public boolean loginPopupActive;


	public LoginFlowController(MakeupProActivity activity) {
		this.activity = activity;
		loginPopupActive = false;
		// Each init step calls findViewById on the activity; if the layout holding these ids is
		// not set yet, it returns null and the following style call throws.
		initAlertPopupState();
		initNoBackgroundPopup();
		initProfileLoginPopup();
		initEmailPopup();
	}

	public void initEmailPopup() {
		emailPopup = (EmailBAPopup)activity.findViewById(R.id.profile_email_ba_popup);

		emailPopup.updateStyle(true, true, false,
				activity.getResources().getColor(R.color.background_dimmer_dark));
		emailPopup.setDismissListener(activity);

		emailPopup.dismiss();
	}
	
	public void hideEmailPopup() {
		emailPopup.dismiss();
	}

	public void initNoBackgroundPopup() {
		productRecommendationDialog = new ProductRecommendationDialog(this.activity, R.style.noBackgroundFadeStyle);
	}

	public void initProfileLoginPopup() {
		profileLoginPopup = (ProfileLoginPopup)activity.findViewById(R.id.profile_login_popup);

		profileLoginPopup.applyStyle( true, true, false,
				activity.getResources().getColor(R.color.background_dimmer_dark) );

		profileLoginPopup.setFacebookCallback(activity);

		profileLoginPopup.listener = activity;
		
		profileLoginPopup.dismiss();
	}

	public void initAlertPopupState() {
		alertPopup = (AlertPopup)activity.findViewById(R.id.alert_content_popup);

		alertPopup.setStyle( true, true, true,
				activity.getResources().getColor(R.color.background_dimmer_dark) );
	}

	/**
	 * Only swaps the reference used for resources, preferences and callbacks; the popup fields
	 * keep the views found at construction.
	 */
	public void setActivity(MakeupProActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on a background thread: polls registrationRequested every 200 ms, then waits 30 s more
	 * before checking whether the profile still has no name. If interrupted, it logs and goes
	 * straight to that check.
	 */
	public void waitForRegistration() {
		LibraryLoader.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Wait for the permission answers, then give the user some time before asking to log in
				try {
					while(!LakmeApiManager.registrationRequested) {
						Thread.sleep(200);
					}
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(shouldShowLoginPrompt()) {
					// showLoginPrompt sets the flag back to true once it runs on the UI thread.
					loginPopupActive = false;
					// Popup views may only be touched on the UI thread, so the prompt is posted
					// there.
					LibraryLoader.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoginPrompt();
						}
					});
				}
			}
		});
	}

	/**
	 * Waits off the UI thread, checking permissionsAnswered every 500 ms, so this alert appears
	 * only after the consent dialogs are done and does not replace them on the shared popup.
	 */
	public void showDownloadChangedAlert() {
		LibraryLoader.runInBackground(new Runnable() {			
			@Override
			public void run() {
				while(!permissionsAnswered) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}

				LibraryLoader.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alertPopup.showOneChoiceWithTitle(0, R.string.ralnedex_download_has_change_message,
								R.string.ralnedex_download_has_change_okay, R.string.none);

						alertPopup.setStyle(true, false, true,
								activity.getResources().getColor(R.color.background_dimmed));

						alertPopup.setOkayClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								alertPopup.dismiss(); 
							}
						});

						alertPopup.show();
					}
				});
			}
		});	
	}

	public void showShortlystMissingAlert() {
		alertPopup.showOneChoice(R.string.dialog_shortlyst_all_missing, R.string.alert_popup_okay, R.string.none);

		alertPopup.setStyle( true, false, true,
				activity.getResources().getColor(R.color.background_dimmed) );

		alertPopup.setOkayClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertPopup.dismiss(); 
			}
		});

		alertPopup.show();
	}

	public void showLoginCongratulations() {
		alertPopup.showOneChoiceWithTitle(
				R.string.login_congratulations,
				R.string.login_congratulations_message,
				R.string.login_congratulations_go_to_profile,
				R.string.none);

		alertPopup.setStyle( true, false, true,
				activity.getResources().getColor(R.color.background_dimmed) );

		alertPopup.show();
	}

	public void onPopupDismissed() {
	}

	/**
	 * Shares alertPopup, so opening this replaces whatever the popup showed before, along with its
	 * listener.
	 */
	public void showLoginPrompt() {
		loginPopupActive = true;

		alertPopup.setStyle(true, false, false, activity.getResources().getColor(R.color.background_dimmer_dark));
		alertPopup.showChoices(R.string.alert_popup_login_msg, R.string.alert_popup_login_yes, R.string.alert_popup_login_no, 0);

		alertPopup.setDismissListener(new AlertPopup.ChoiceListener() {
			@Override
			public void onYes() {
				// Sign-up only proceeds with face tracking on: yes logs out any current session
				// and opens the profile login popup, while loginPopupActive stays true so
				// shouldShowLoginPrompt keeps returning false.
				if(activity.faceTrackingEnabled) {
					activity.logout();

					profileLoginPopup.show();
				}
				else {
					MessageUtils.showMessage("Camera is needed for sign-up.");
				}
			}

			@Override
			public void onNo() {
				// Records the skip and clears the flag so a later shouldShowLoginPrompt call can
				// return true again.
				AnalyticsTracker.trackLogin("skip", null);
				loginPopupActive = false;
			}
		});

		alertPopup.show();
	}

	/**
	 * True only when no prompt is open and the stored profile's first name is empty; firstName
	 * must not be null here or isEmpty throws.
	 */
	public boolean shouldShowLoginPrompt() {

		ProfileAccountInfo profile = ProfileAccountInfo.getInstance();
		return !loginPopupActive && profile.firstName.isEmpty();
	}

	public void showDeleteConfirm() {
		alertPopup.showTwoChoices(R.string.alert_popup_ask_delete, R.string.alert_popup_delete, 0);

		alertPopup.setStyle(true, true, true,
				activity.getResources().getColor(R.color.background_dimmed));

		alertPopup.setDismissListener( new AlertPopup.ChoiceListener() {
			@Override
			public void onYes() {
				// Confirming removes every saved look through the activity's looks layout;
				// cancelling does nothing.
				activity.looksLayout.deleteAll();
			}

			@Override
			public void onNo()  { }
		} );

		alertPopup.show();
	}

	public void onResume() {
	}

	/**
	 * Stored answers are only read here; they are saved once both questions are answered.
	 */
	public void loadPermissions() {
		onResume();
		SharedPreferences sharedPref = this.activity.getSharedPreferences(
			this.activity.getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE);
		// AllPermissions is written true only by savePermissions, so a missing key (read as false)
		// means the questions were never finished and they are asked again.
		boolean allSet = sharedPref.getBoolean(allPermissionsKey, false);
		if(allSet) {
			LakmeApiManager.privacyAccepted = sharedPref.getBoolean(shareAllKey, false);
			LakmeApiManager.registrationEnabled = sharedPref.getBoolean(receiveNotificationsKey, false);
			// allSet is true here, so restoring releases the wait loop in waitForRegistration even
			// when notifications were declined.
			LakmeApiManager.registrationRequested = allSet;
			this.permissionsAnswered = true;
		} else {
			askPermissions();
		}
	}

	/**
	 * Each call redraws the popup for the current popupStep and installs a fresh listener.
	 * Answering step 0 stores the sharing choice, advances to step 1 and calls this again;
	 * answering step 1 stores the notification choice, saves both answers, starts user
	 * registration in the background and sets permissionsAnswered. Only a yes at step 1 also
	 * creates the push client.
	 */
	public void askPermissions() {
		showStepPopup(popupStep);
		setStepButtons(popupStep);

		alertPopup.setDismissListener( new AlertPopup.ChoiceListener() {
			@Override
			public void onYes() {
				switch(popupStep) {
				case 0:
					LakmeApiManager.privacyAccepted = true;
					// Incremented before re-entering so the recursive call shows the notification
					// question.
					popupStep++;
					askPermissions();
					break;
				case 1:
					LakmeApiManager.registrationEnabled = true;
					LakmeApiManager.registrationRequested = true;
					savePermissions();
					// Registers for push and listens for token refreshes in this session too.
					activity.gcmClient = new GCMClient(activity.getString(R.string.gcm_sender_id), activity, activity.gcmListener);
					activity.gcmClient.registerReceivers(activity);

					// registerUser runs on AsyncTask's executor to keep the call off the UI
					// thread.
					AsyncTask.execute(new Runnable() {							
						@Override
						public void run() {
							LakmeApiManager.registerUser();
						}
					});

					permissionsAnswered = true;
					break;
				}
			}

			@Override
			public void onNo()  {
				switch(popupStep) {
				case 0:
					LakmeApiManager.privacyAccepted = false;
					popupStep++;
					askPermissions();
					break;
				case 1:
					LakmeApiManager.registrationEnabled = false;
					LakmeApiManager.registrationRequested = true;
					savePermissions();

					AsyncTask.execute(new Runnable() {							
						@Override
						public void run() {
							LakmeApiManager.registerUser();
						}
					});
					permissionsAnswered = true;
					break;
				}
			}
		} );

		alertPopup.show();
	}

	/**
	 * The title is chosen from the popupStep field, not from the step argument; any other value
	 * leaves title id 0.
	 */
	public void showStepPopup(int step) {
		int titleId = 0;
		switch(popupStep) {
		case 0:
			titleId = R.string.alert_popup_ask_optional_params;
			break;
		case 1:
			titleId = R.string.alert_popup_ask_notification;
			break;
		}
		// Both questions use the same yes/no labels; only the title changes.
		alertPopup.showChoices(titleId, R.string.alert_popup_okay, R.string.alert_popup_no, 0);
		alertPopup.setStyle(true, false, false, activity.getResources().getColor(R.color.background_dimmed));
	}

	/**
	 * With stepCount 2, step 0 (0 < 1) gets buttons that only forward to the listener, leaving the
	 * popup open for the next question; step 1 also dismisses it. The listener is read from
	 * alertPopup at click time, so whichever one askPermissions installed last gets the answer.
	 */
	public void setStepButtons(int step) {
		if(step < stepCount-1) {
			alertPopup.setYesClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(alertPopup.listener != null) {
						alertPopup.listener.onYes();
					}
				}
			});

			alertPopup.setNoClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(alertPopup.listener != null) {
						alertPopup.listener.onNo();
					}
				}
			});
		}
		else {
			alertPopup.setYesClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(alertPopup.listener != null) {
						alertPopup.listener.onYes();
					}
					alertPopup.dismiss();
				}
			});

			alertPopup.setNoClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(alertPopup.listener != null) {
						alertPopup.listener.onNo();
					}
					alertPopup.dismiss();
				}
			});
		}
	}

	public void savePermissions() {
		SharedPreferences sharedPref = this.activity.getSharedPreferences(
				this.activity.getString(R.string.preference_file_key_user_info),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(shareAllKey, LakmeApiManager.privacyAccepted);
		editor.putBoolean(receiveNotificationsKey, LakmeApiManager.registrationEnabled);
		editor.putBoolean(allPermissionsKey, true);
		// commit writes synchronously, so the answers are stored before registration starts; the
		// AllPermissions flag makes loadPermissions skip the questions on later runs.
		editor.commit();
	}

	/**
	 * Closes the alert, the login popup and the recommendation dialog; the email popup is left as
	 * it is.
	 */
	public void hideAllPopups() {
		alertPopup.dismiss();
		profileLoginPopup.dismiss();
		productRecommendationDialog.hide();
	}
}
