/*
 * Runs the app's entry screen, which offers login, sign-up and password reset. A fresh launch
 * first hands an anonymous user to MakeupProActivity, then resets the stored login platform
 * according to the PLATFORM extra, and then builds the views. Three panels (main, a login
 * container shared by login and sign-up, and a lazily built forgot-password panel) are swapped by
 * setScreen, guided by the Screen enum. Email, password and platform are kept in one private
 * SharedPreferences file; onStart reads them to attempt automatic login. The setup methods must
 * run before the first setScreen call, because setScreen fades their containers.
 */
package com.selverel.lakme.makeuppro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selverel.lakme.makeuppro.common.UserInfo;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.facebook.FacebookManager;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.signin.GoogleSignInHelper;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.makeup.base.layout.LoadingLayout;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.math.MathUtils;
import com.selverel.utils.DisplayUtils;

/**
 * Keeps view references and the current Screen in fields, so click handlers, the form builders and
 * the login callbacks all act on the same views and the same state.
 */
public class LoginActivity extends SignalActivity {

	/**
	 * Tag used for the log lines in onActivityResult, showError and the Google sign-in callback.
	 */
	final static String TAG = LoginActivity.class.getSimpleName();
	
	public static final boolean DEBUG = false; 
	
	LinearLayout mainContainer;
	ImageView backgroundView;
	
	LinearLayout loginContainer;
	LinearLayout rememberPasswordContainer;
	LinearLayout bottomTextContainer;
	/**
	 * Wraps the submit button frame; setMode changes its layout weight between login and sign-up.
	 */
	FrameLayout submitButtonFrameOuter;
	LinearLayout forgotPasswordContainer;
	FrameLayout passwordSentPopup;

	LinearLayout loginForm;
	/**
	 * Sized 3 in setupLoginScreen and filled by buildFormFields. In login mode only entries 0 and
	 * 1 are reassigned, so entry 2 can still point at a sign-up field that has left the form;
	 * submitForm reads entry 2 only in SIGNUP.
	 */
	EditText[] formFields;
	TextView errorMessage;
	TextView forgotPasswordText;
	TextView forgotPasswordErrorMessage;

	ImageView rememberPasswordCheckbox;
	SmartTextView loginWithText;
	SmartTextView submitButton;
	SmartTextView forgotPasswordSubmitButton;
	
	/**
	 * The forgot-password email input, assigned in setupForgotPasswordScreen, so it is null until
	 * PASSWORD is first shown. buildFormFields declares a local variable with the same name.
	 */
	EditText emailField;
	/**
	 * Bound in updateFullyResumed during onCreate, before onStart can start an automatic login
	 * that calls showFullWithText on it.
	 */
	LoadingLayout loadingLayout;
	GoogleSignInHelper googleHelper;
	
	/**
	 * Null until onCreate calls setScreen(Screen.MAIN); setScreen moves the old value into
	 * previousState before storing the new one.
	 */
	Screen state;
	Screen previousState;

	/**
	 * Each screen records the screen that onBackPressed returns to: PASSWORD goes to LOGIN, and
	 * LOGIN and SIGNUP go to MAIN. MAIN's null parent is never used, because onBackPressed handles
	 * MAIN first.
	 */
	enum Screen {
		MAIN(null),
		SIGNUP(MAIN),
		LOGIN(MAIN),
		PASSWORD(LOGIN)
		;
		
		public Screen parent;
		
		private Screen(Screen aParent) {
			parent = aParent;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activity was brought to front from an existing task
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			// The anonymous user has empty names, email and platform id, loginType 0 and userId
			// set to the literal text "null". startMakeupPro starts MakeupProActivity and calls
			// finish(), but finish() does not return from onCreate, so the rest of this block
			// still runs on this instance.
			UserInfo anonymousUser = new UserInfo();
			anonymousUser.email = "";
			anonymousUser.firstName = "";
			anonymousUser.lastName = "";
			anonymousUser.loginType = 0;
			anonymousUser.platformId = "";
			anonymousUser.userId = "null";
			startMakeupPro(anonymousUser);
			setContentView(R.layout.activity_login);
			googleHelper = new GoogleSignInHelper(this);
			
			Intent intent = getIntent();
			UserInfo currentUser = new UserInfo();
			// Defaults to -1 when the extra is missing. In that case none of the branches below
			// match, and the stored platform stays unchanged.
			currentUser.loginType = intent.getIntExtra("com.selverel.lakme.makeuppro.PLATFORM", -1);

			// Each matching branch writes platform -1, so the following onStart finds no platform
			// to log in with automatically.
			final SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).edit();
			if(currentUser.loginType == 1) {
				// Writing null values removes the saved email and password keys, so getSavedEmail
				// and getSavedPassword then return null.
				saveCredentials(null, null);
				FacebookManager.logout(this, null);
				editor.putInt("platform", -1);
				editor.commit();
				
			}else if(currentUser.loginType == 2){
				saveCredentials(null, null);
				// Signs in only to sign out inside the result callback, which ends the Google
				// session. A failed sign-in needs nothing further.
				googleHelper.signIn(new GoogleSignInHelper.Callback() {
					@Override
					public void onSignInResult(GoogleSignInHelper g, boolean success, String message) {
						googleHelper.signOut();
					}
					
					@Override
					public void onSignInFailed(GoogleSignInHelper g) {
					}
				});
				editor.putInt("platform", -1);
				editor.commit();
			} else if(currentUser.loginType == 0){
				new Thread(new Runnable() {
					@Override
					public void run() {
					}
				}).start();
				editor.putInt("platform", -1);
				editor.commit();
			}
			// Both containers must exist before setScreen fades them. updateFullyResumed binds the
			// loading overlay that the login paths use.
			setupMainScreen();
			setupLoginScreen();
			
			updateFullyResumed();
			
			setScreen(Screen.MAIN);
		}
	}
	
	/**
	 * Chooses automatic login by the stored platform: 0 uses the saved credentials, and only when
	 * both the email and the password are present; 1 uses Facebook and 2 uses Google. The default
	 * -1 does nothing. When onCreate handled a PLATFORM extra of 0, 1 or 2, it has already written
	 * -1, so nothing happens here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		final String email = getSavedEmail();
		final String pass = getSavedPassword();
		int platform = getSharedPreferences(getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).getInt("platform", -1);
		if(platform == 0) {
		
			Log.d("LAKME", "Auto lakme login");
			if(email != null && pass != null) {
				login(email, pass, true);
			}
			
		}
		else if(platform == 1){
			
			Log.d("LAKME", "Auto facebook login");
			loginWithFacebook(true);
			
		}else if(platform == 2){
			
			Log.d("LAKME", "Auto google login");
			loginWithGoogle(true);
			
		}
	}
	
	/**
	 * Scans every network the ConnectivityManager reports and returns true if any whose type name
	 * is WIFI or MOBILE (case-insensitive) is connected. Other network types are ignored.
	 */
	private boolean isNetworkAvailable() {
	    boolean wifiDataAvailable = false;
	    boolean mobileDataAvailable = false;
	    ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
	    for (NetworkInfo netInfo : networkInfo) {
	        if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
	            if (netInfo.isConnected())
	            	wifiDataAvailable = true;
	        if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (netInfo.isConnected())
	            	mobileDataAvailable = true;
	    }
	    return wifiDataAvailable || mobileDataAvailable; 
	}

	void updateFullyResumed() {
		loadingLayout = (LoadingLayout)findViewById(R.id.vm_lv_loading);
	}

	/**
	 * On MAIN the default back behaviour finishes the activity. Any other screen steps to its
	 * parent instead; for example PASSWORD returns to LOGIN and not to MAIN.
	 */
	@Override
	public void onBackPressed() { 
		if(state == Screen.MAIN) {
			super.onBackPressed();
		} else {
			setScreen(state.parent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Facebook gets the first chance to consume the result; only results it does not handle
		// reach the superclass.
		if(FacebookManager.handleActivityResult(this, requestCode, resultCode, intent)) {
			Log.d(TAG, "onActivityResult handled by FacebookHelper");
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/**
	 * Sizes the logo and the button strip from Dimens, loads their asset images with sample sizes
	 * from MemoryManager, and wires the two buttons to the SIGNUP and LOGIN screens.
	 */
	void setupMainScreen() {
		mainContainer = (LinearLayout)findViewById(R.id.login_main_container);
		
		backgroundView = (ImageView)findViewById(R.id.login_background_view);
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// This is the only call to setBackground, and it always picks the light image.
		setBackground(true);
		
		ImageView logo = (ImageView)findViewById(R.id.login_main_logo);
		logo.getLayoutParams().width = Dimens.mainLogoWidth;
		logo.getLayoutParams().height = Dimens.mainLogoHeight;
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		AssetDrawable logoBackgroundDrawable = new AssetDrawable("asset://gui/login_start_screen/logo_circle.png");
		logoBackgroundDrawable.sampleSize = MemoryManager.getLargeSampleSize();
		logo.setImageDrawable(logoBackgroundDrawable);
		
		LinearLayout buttonsContainer = (LinearLayout)findViewById(R.id.login_main_button_text_container);
		buttonsContainer.getLayoutParams().width = Dimens.mainButtonsWidth;
		buttonsContainer.getLayoutParams().height = Dimens.mainButtonsHeight;
		buttonsContainer.setPadding(Dimens.mainButtonsPaddingH, Dimens.mainButtonsPaddingV, Dimens.mainButtonsPaddingH, Dimens.mainButtonsPaddingV);
		AssetDrawable drawable = new AssetDrawable("asset://gui/login_start_screen/button_large.png");
		drawable.sampleSize = -1;
		ViewHelper.setBackgroundCompat(buttonsContainer, drawable); 
			
		SmartTextView signUpButton = (SmartTextView)findViewById(R.id.login_main_signup_button);
		signUpButton.setText(R.string.login_sign_up);
		signUpButton.setTypeface(FontManager.getBook());
		signUpButton.setRatios(0.9f, 0.3f);
		signUpButton.setClickable(true);
		
		signUpButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setScreen(Screen.SIGNUP);
				}
		});
		
		
		SmartTextView loginButton = (SmartTextView)findViewById(R.id.login_main_login_button);
		loginButton.setText(R.string.login_log_in);
		loginButton.setTypeface(FontManager.getBook());
		loginButton.setRatios(0.8f, 0.3f);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreen(Screen.LOGIN);
			}
			
		});
	}
	
	/**
	 * Login and sign-up share this container; setMode later chooses which fields and labels it
	 * shows. It starts GONE so that only the main panel appears before the first fade.
	 */
	void setupLoginScreen() {
		loginContainer = (LinearLayout)findViewById(R.id.login_login_container);
		loginContainer.setVisibility(View.GONE);
		
		ImageView logo = (ImageView)findViewById(R.id.login_login_logo);
		logo.setPadding(Dimens.unitLogoPaddingH, Dimens.unitLogoPaddingV, Dimens.unitLogoPaddingH, Dimens.unitLogoPaddingV);
		AssetDrawable logoUnitDrawable = new AssetDrawable("asset://gui/login_start_screen/logo_unit.png");
		logoUnitDrawable.sampleSize = MemoryManager.getLargeSampleSize();
		logo.setImageDrawable(logoUnitDrawable); 
		
		loginWithText = (SmartTextView)findViewById(R.id.login_login_with_text);
		loginWithText.setTypeface(FontManager.getLight());
		loginWithText.setPadding(Dimens.headerTextPaddingH, Dimens.headerTextPaddingV, Dimens.headerTextPaddingH, Dimens.headerTextPaddingV);
		loginWithText.setRatios(1f, 0.6f);
		
		LinearLayout socialMediaIcons = (LinearLayout)findViewById(R.id.login_login_social_media);
		
		// The social icons are created in code and added in order, Facebook first and then Google.
		// Their clicks pass autoLogin false, so any errors go through the on-screen path of
		// showError.
		ImageView facebookIcon = createSocialButton("asset://gui/login_start_screen/facebook.png");
		socialMediaIcons.addView(facebookIcon);
		facebookIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loginWithFacebook(false);
				}
		});
		
		ImageView googleIcon = createSocialButton("asset://gui/login_start_screen/googleplus.png");
		socialMediaIcons.addView(googleIcon);
		googleIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loginWithGoogle(false);
				}
		});
		
		ImageView dividerLeft = (ImageView)findViewById(R.id.login_login_divider_left);
		AssetDrawable dividerLeftDrawable = new AssetDrawable("asset://gui/login_start_screen/dividing_rule.png");
		dividerLeftDrawable.sampleSize = MemoryManager.getSmallSampleSize();
		dividerLeft.setImageDrawable(dividerLeftDrawable);
		
		SmartTextView okText = (SmartTextView)findViewById(R.id.login_login_or_text);
		okText.setRatios(1f, 0.7f);
		okText.setTypeface(FontManager.getLight());
		okText.setPadding(Dimens.orTextPaddingH, Dimens.orTextPaddingV, Dimens.orTextPaddingH, Dimens.orTextPaddingV);
		
		ImageView dividerRight = (ImageView)findViewById(R.id.login_login_divider_right);
		AssetDrawable dividerRightDrawable = new AssetDrawable("asset://gui/login_start_screen/dividing_rule.png");
		dividerRightDrawable.sampleSize = MemoryManager.getSmallSampleSize();
		dividerRight.setImageDrawable(dividerRightDrawable);
		
		loginForm = (LinearLayout)findViewById(R.id.login_login_form);
		// Three slots cover the largest form, sign-up: email, password and confirm password.
		formFields = new EditText[3];
		
		rememberPasswordCheckbox = (ImageView)findViewById(R.id.login_rememberpassword_checkbox);
		rememberPasswordCheckbox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rememberPasswordCheckbox.setSelected(!rememberPasswordCheckbox.isSelected());
			}
		});
		// Starts selected; the state drawable built below shows the checked image while selected,
		// and each click flips the state.
		rememberPasswordCheckbox.setSelected(true);
		
		AssetDrawable checkedDrawable = new AssetDrawable("asset://gui/login_start_screen/checked_checkbox.png");
		// SRC_ATOP draws the highlight colour only over the image's opaque pixels, so the checkbox
		// takes the pink colour and keeps its shape.
		checkedDrawable.getDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pink_color_highlight), PorterDuff.Mode.SRC_ATOP));
		checkedDrawable.setAutoSize(true);
		checkedDrawable.sampleSize = -1;
		
		AssetDrawable uncheckedDrawable = new AssetDrawable("asset://gui/login_start_screen/unchecked_checkbox.png");
		uncheckedDrawable.getDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pink_color_highlight), PorterDuff.Mode.SRC_ATOP));
		uncheckedDrawable.setAutoSize(true);
		uncheckedDrawable.sampleSize = -1;
		
		rememberPasswordCheckbox.setImageDrawable(ViewHelper.createStateDrawable(checkedDrawable, uncheckedDrawable));
		// Computes baseUnit × 0.003, truncated to an int and clamped to between 0 and 30% of the
		// screen size. For example, a baseUnit of 1000 gives 3 px.
		int padding = MathUtils.clamp((int)(Dimens.baseUnit * 0.03 * 0.1), 0, (int)(DisplayUtils.getScreenSize() * 0.3));
		rememberPasswordCheckbox.setPadding(0, padding, padding, padding);
		
		TextView checkText = (TextView)findViewById(R.id.login_rememberpassword_text);
		// Reuses the checkbox padding as the gap between the checkbox and its label.
		checkText.setPadding(padding, 0, 0, 0);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the text size is in raw pixels. The other
		// setTextSize(0, …) calls in this class work the same way.
		checkText.setTextSize(0, Dimens.rememberTextSize);
		checkText.setTypeface(FontManager.getBook());
		
		rememberPasswordContainer = (LinearLayout)findViewById(R.id.login_rememberpassword_container);
		rememberPasswordContainer.setPadding(Dimens.rememberPaddingH, Dimens.rememberPaddingV, Dimens.rememberPaddingH, Dimens.rememberPaddingV);
		
		bottomTextContainer = (LinearLayout)findViewById(R.id.login_bottom_text_container);
		
		forgotPasswordText = (TextView)findViewById(R.id.login_login_forgot_password_text);
		forgotPasswordText.setTextSize(0, Dimens.forgotTextSize);
		forgotPasswordText.setPadding(Dimens.forgotTextPaddingH, Dimens.forgotTextPaddingV, Dimens.forgotTextPaddingH, Dimens.forgotTextPaddingV);
		forgotPasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreen(Screen.PASSWORD);
			}
		});
		
		errorMessage = (TextView)findViewById(R.id.login_login_error_message);
		errorMessage.setTextSize(0, Dimens.errorTextSize);
		errorMessage.setPadding(Dimens.errorPaddingH, Dimens.errorPaddingV, 0, Dimens.errorPaddingV);
		
		submitButtonFrameOuter = (FrameLayout)findViewById(R.id.login_login_submit_button_frame_outer);
		FrameLayout submitButtonFrame = (FrameLayout)findViewById(R.id.login_login_submit_button_frame);
		submitButtonFrame.getLayoutParams().width = Dimens.submitWidth;
		submitButtonFrame.getLayoutParams().height = Dimens.submitHeight;
		submitButtonFrame.setPadding(Dimens.submitPaddingH, Dimens.submitPaddingV, Dimens.submitPaddingH, Dimens.submitPaddingV);
		AssetDrawable buttonDrawable = new AssetDrawable("asset://gui/login_start_screen/button.png");
		buttonDrawable.sampleSize = MemoryManager.getSmallSampleSize();
		ViewHelper.setBackgroundCompat(submitButtonFrame, buttonDrawable);
		
		submitButton = (SmartTextView)findViewById(R.id.login_login_submit_button);
		submitButton.setTypeface(FontManager.getBook());
		// The text is a quarter of the frame height in pixels; for example, a 120 px frame gives
		// 30 px text.
		submitButton.setTextSize(0,(int)(Dimens.submitHeight * 0.25f));
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		});
	}
		
	/**
	 * Runs on the first switch to PASSWORD, from setScreen. It sets forgotPasswordContainer, which
	 * is the non-null marker that stops it running again, and it also sets emailField and the
	 * popup.
	 */
	void setupForgotPasswordScreen() {
		forgotPasswordContainer = (LinearLayout)findViewById(R.id.login_forgotpassword_container);

		ImageView logo = (ImageView)findViewById(R.id.login_forgotpassword_logo);
		logo.setPadding(Dimens.unitLogoPaddingH, Dimens.unitLogoPaddingV, Dimens.unitLogoPaddingH, Dimens.unitLogoPaddingV);
		AssetDrawable logoUnitDrawable = new AssetDrawable("asset://gui/login_start_screen/logo_unit.png");
		logoUnitDrawable.sampleSize = MemoryManager.getLargeSampleSize();
		logo.setImageDrawable(logoUnitDrawable);
		
		ImageView backButton = (ImageView)findViewById(R.id.login_forgotpassword_back);
		backButton.setImageDrawable(ViewHelper.createTintedIcon(this, "asset://gui/login_start_screen/back.png", Color.TRANSPARENT, R.color.pink_color_highlight, 0));
		backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setScreen(Screen.LOGIN);
				}
		});
		
		FrameLayout enterEmailTextFrame = (FrameLayout)findViewById(R.id.login_forgotpassword_enter_email_text_frame);
		enterEmailTextFrame.setPadding(Dimens.headerTextPaddingH, Dimens.headerTextPaddingV, Dimens.headerTextPaddingH, Dimens.headerTextPaddingV); 
		SmartTextView enterEmailText = (SmartTextView)findViewById(R.id.login_forgotpassword_enter_email_text);
		enterEmailText.setTypeface(FontManager.getLight());
		enterEmailText.setRatios(1f, 0.6f);
		
		// Uses the same factory as the login form fields, so this input matches them in size,
		// colour and background.
		EditText editText = createEditText(R.string.login_email_address, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		FrameLayout editTextFrame = (FrameLayout)findViewById(R.id.login_forgotpassword_edit_text_frame);
		editTextFrame.addView(editText);
		
		emailField = editText;
		
		forgotPasswordErrorMessage = (TextView)findViewById(R.id.login_forgotpassword_error_message);
		forgotPasswordErrorMessage.setTextSize(0, Dimens.errorTextSize);
		forgotPasswordErrorMessage.setPadding(Dimens.errorPaddingH, Dimens.errorPaddingV, Dimens.errorPaddingH, Dimens.errorPaddingV);
		
		FrameLayout submitButtonFrame = (FrameLayout)findViewById(R.id.login_forgotpassword_submit_button_frame);
		submitButtonFrame.getLayoutParams().width = Dimens.submitWidth;
		submitButtonFrame.getLayoutParams().height = Dimens.submitHeight;
		submitButtonFrame.setPadding(Dimens.submitPaddingH, Dimens.submitPaddingV, Dimens.submitPaddingH, Dimens.submitPaddingV);
		AssetDrawable resetPasswordButtonDrawable = new AssetDrawable("asset://gui/login_start_screen/button.png");
		resetPasswordButtonDrawable.sampleSize = MemoryManager.getSmallSampleSize();
		ViewHelper.setBackgroundCompat(submitButtonFrame, resetPasswordButtonDrawable);

		forgotPasswordSubmitButton = (SmartTextView)findViewById(R.id.login_forgotpassword_submit_button);
		forgotPasswordSubmitButton.setTypeface(FontManager.getBook());
		forgotPasswordSubmitButton.setRatios(0.8f, 0.3f);
		forgotPasswordSubmitButton.setText(R.string.login_forgotpassword_submit);
		
		forgotPasswordSubmitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForgotPassword();
			}
		});
		
		// passwordSentPopup is assigned only here, so showPasswordSentPopup works only after the
		// forgot-password screen has been built.
		setupPasswordSentPopup();
		
	}
	
	/**
	 * Sizes the popup background from Dimens and loads its image. The close icon hides the popup
	 * with GONE, so the hidden popup takes no layout space.
	 */
	void setupPasswordSentPopup() {
		passwordSentPopup = (FrameLayout)findViewById(R.id.login_pwsent_popup);

		FrameLayout popupBackground = (FrameLayout)passwordSentPopup.findViewById(R.id.login_pwsent_popup_background);
		popupBackground.getLayoutParams().width = Dimens.popupWidth;
		popupBackground.getLayoutParams().height = Dimens.popupHeight;
		AssetDrawable drawable = new AssetDrawable("asset://gui/alert_popup/popup_pink.jpg");
		drawable.sampleSize = MemoryManager.getMediumSampleSize();
		ViewHelper.setBackgroundCompat(popupBackground, drawable); 
		popupBackground.setPadding(Dimens.popupPaddingLeft, Dimens.popupPaddingV, Dimens.popupPaddingRight, Dimens.popupPaddingV);
		
		ImageView closex = (ImageView)findViewById(R.id.login_pwsent_closex);
		ViewHelper.loadImage(closex, "asset://gui/close.png", Color.TRANSPARENT, R.color.color_dim, 0);
		closex.getLayoutParams().width = Dimens.popupCloseWidth;
		closex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordSentPopup.setVisibility(View.GONE);
			}
		});

		LinearLayout textContainer = (LinearLayout)findViewById(R.id.login_pwsent_text_container);
		textContainer.setPadding(Dimens.popupTextPaddingH, Dimens.popupTextPaddingV, Dimens.popupTextPaddingH, Dimens.popupTextPaddingV);
		TextView header = (TextView)findViewById(R.id.login_pwsent_header);
		header.setTextSize(0, Dimens.popupHeaderTextSize);
		header.setTypeface(FontManager.getLight());
		
		TextView text = (TextView)findViewById(R.id.login_pwsent_message);
		text.setPadding(Dimens.popupMessagePaddingH, Dimens.popupMessagePaddingV, Dimens.popupMessagePaddingH, Dimens.popupMessagePaddingV);
		text.setTextSize(0, Dimens.popupMessageTextSize);
		text.setTypeface(FontManager.getLight());
	}
	
	/**
	 * Reuses the existing rows, removes surplus rows from the end, and adds missing ones. For
	 * example, going from sign-up (3 rows) to login leaves previousCount 3 and maxNewCount 2, so
	 * row 2 is removed and rows 0 and 1 are reused. Going back, rows 0 and 1 are reused and row 2
	 * is created. Reused fields keep their original input type; only the hint is reset.
	 */
	void buildFormFields(boolean loginState) {
		int[] hints = new int[] {R.string.login_email_address, R.string.login_password, R.string.login_signup_confirm_password};
		int[] inputTypes = new int[] {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD};
		
		int maxNewCount = loginState ? 2 : 3;
		
		int previousCount = loginForm.getChildCount();
		for(int i = previousCount; i > maxNewCount; i--) {
			loginForm.removeViewAt(i - 1);
		}
		
		EditText field;
		for(int i = 0; i < maxNewCount; i++) {
			if(i < previousCount) {
				// Each row is a FrameLayout whose first child is the EditText. The cast depends on
				// rows being built the way the else branch builds them.
				field = (EditText)((ViewGroup)loginForm.getChildAt(i)).getChildAt(0);
				field.setHint(hints[i]);
			} else {
				field = createEditText(hints[i], inputTypes[i]);
				
				// Zero height with weight 1 makes the rows split the form's height equally.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					0,
					1.0f);
				
				FrameLayout bg = new FrameLayout(this);
				bg.setLayoutParams(params);
				bg.addView(field);
				loginForm.addView(bg);
			}
			
			// Clearing the text on every rebuild means anything typed is dropped when the mode
			// changes.
			field.setText("");
			
			formFields[i] = field;
		}
		
		// In login mode the saved email and password are put back into the fields. The checkbox is
		// forced on only when both are stored.
		if(loginState) {
			EditText emailField = formFields[0];
			EditText passwordField = formFields[1];
			String email = getSavedEmail();
			String pass = getSavedPassword();
			emailField.setText(email);
			passwordField.setText(pass);
			if(email != null && pass != null)
				rememberPasswordCheckbox.setSelected(true);
			
		}
	}
	
	/**
	 * Builds one form input: full width, fixed pixel height, margins and vertical centring from
	 * Dimens, plus the text colour, input type, background and hint. The suppression covers the
	 * deprecated getColor and getDrawable calls.
	 */
	@SuppressWarnings("deprecation")
	EditText createEditText(int hint, int inputType) {
		EditText editText = new EditText(this);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				Dimens.editTextHeight);
		params.setMargins(Dimens.editTextMarginH, Dimens.editTextMarginV, Dimens.editTextMarginH, Dimens.editTextMarginV);
		params.gravity = Gravity.CENTER_VERTICAL;
		editText.setLayoutParams(params);
		
		editText.setTextColor(getResources().getColor(R.color.clickable_text_color));
		editText.setInputType(inputType);
		ViewHelper.setBackgroundCompat(editText, getResources().getDrawable(R.drawable.edit_text_background));
		editText.setHint(hint);
		
		return editText;
	}
	
	/**
	 * Wrap-content width with match-parent height and adjustViewBounds lets the icon's width
	 * follow its image's aspect ratio inside the icon row.
	 */
	ImageView createSocialButton(String path) {
		ImageView imageView = ViewHelper.createImageView(this, path, Color.TRANSPARENT, R.color.pink_color_highlight, 0);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setAdjustViewBounds(true);
		imageView.setPadding(Dimens.socialButtonPaddingH, Dimens.socialButtonPaddingV, Dimens.socialButtonPaddingH, Dimens.socialButtonPaddingV);
		return imageView;
	}
	
	/**
	 * true means login and false means sign-up. Login weights are 0.27 + 0.03 + 0.05 + 0.2 = 0.55.
	 * Sign-up weights are 0.35 + 0.03 + 0.17 = 0.55, with the remember row GONE. The total is
	 * unchanged, and the form gains the 0.08 the other rows give up.
	 */
	void setMode(boolean viewState) {
		if(viewState) {
			loginForm.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.27f));
			rememberPasswordContainer.setVisibility(View.VISIBLE);
			rememberPasswordContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.03f));
			forgotPasswordText.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			forgotPasswordText.setVisibility(View.VISIBLE);
			bottomTextContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.05f));
			submitButtonFrameOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.2f));
			loginWithText.setText(R.string.login_loginpage_log_in_with);
			submitButton.setText(R.string.login_log_in);
			forgotPasswordText.setVisibility(View.VISIBLE);
		} else {
			loginForm.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.35f));
			rememberPasswordContainer.setVisibility(View.GONE);
			forgotPasswordText.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.05f));
			forgotPasswordText.setVisibility(View.GONE);
			bottomTextContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.03f));
			submitButtonFrameOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.17f));
			loginWithText.setText(R.string.login_signup_sign_up_with);
			submitButton.setText(R.string.login_sign_up);
			// This call comes after the GONE above, so it wins: the forgot link keeps its
			// 0.05-weight space but stays hidden in sign-up.
			forgotPasswordText.setVisibility(View.INVISIBLE);
		}
	
		// Rebuilding the fields after the layout change makes the field count (2 or 3) match the
		// chosen mode.
		buildFormFields(viewState);
		errorMessage.setText(""); // hide the error, if present
	}
	
	@SuppressWarnings("static-access")
	void setBackground(boolean lightVersion) {
		if(lightVersion) {
			AssetDrawable bgDrawable = new AssetDrawable("asset://gui/login_start_screen/background_light.png");
			bgDrawable.sampleSize = MemoryManager.getLargeSampleSize();
			backgroundView.setImageDrawable(bgDrawable);
		} else {
			AssetDrawable bgDrawable = new AssetDrawable("asset://gui/login_start_screen/background.png");
			bgDrawable.sampleSize = MemoryManager.getLargeSampleSize();
			backgroundView.setImageDrawable(bgDrawable);
		}
	}
	
	/**
	 * Treats resource id 0 as "no text" and clears the view instead of looking up a resource.
	 */
	void setTextOrEmpty(TextView view, int id) {
		if(id == 0) {
			view.setText("");
		} else {
			view.setText(id);
		}
	}
	
	/**
	 * Fades every panel out and then fades the target in. The forgot-password panel is checked for
	 * null because it is built lazily. The PASSWORD case gets its fade-in from
	 * clearForgotPasswordForm.
	 */
	void setScreen(Screen s) {
		ViewHelper.fadeOut(mainContainer);
		ViewHelper.fadeOut(loginContainer);
		if(forgotPasswordContainer != null) {
			ViewHelper.fadeOut(forgotPasswordContainer);
		}

		switch(s) {
			case MAIN:
				ViewHelper.fadeIn(mainContainer);
				break;

			case SIGNUP:
				setMode(false);
				ViewHelper.fadeIn(loginContainer);
				break;

			case LOGIN:
				setMode(true);
				ViewHelper.fadeIn(loginContainer);
				break;

			case PASSWORD:
				if(forgotPasswordContainer == null) {
					setupForgotPasswordScreen();
				}
				clearForgotPasswordForm();
				break;
		}
		
		previousState = state;
		state = s;
	}
	
	/**
	 * Also performs the PASSWORD fade-in, so setScreen depends on this call to make that panel
	 * visible. The email and error text are reset on every visit.
	 */
	void clearForgotPasswordForm() {
		ViewHelper.fadeIn(forgotPasswordContainer);
		emailField.setText("");
		forgotPasswordErrorMessage.setText("");
	}

	/**
	 * isValidEmail already reports INVALID_EMAIL or CLEAR on its own, so the showError calls here
	 * report the same result again after the check.
	 */
	void submitForgotPassword() {
		String email = emailField.getText().toString();
		if(isValidEmail(email)) {
			requestPasswordReset(email);
			showError(LakmeApiManager.LoginStatus.CLEAR);
		} else {
			showError(LakmeApiManager.LoginStatus.INVALID_EMAIL);
		}
	}	
	
	void showPasswordSentPopup() {
		passwordSentPopup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the fields by position according to the current screen; other screens are ignored. The
	 * && short-circuits, so with a bad email passwordsMatch is never evaluated and only the email
	 * error is reported.
	 */
	void submitForm() {
		String email, password, confirmPassword;
		
		switch(state) {
			case SIGNUP:
				email = formFields[0].getText().toString();
				password = formFields[1].getText().toString();
				confirmPassword = formFields[2].getText().toString();
				if(isValidEmail(email) && passwordsMatch(password, confirmPassword)) {
					signUp(email, password);
				}
				break;
				
			case LOGIN:
				email = formFields[0].getText().toString();
				password = formFields[1].getText().toString();
				if(isValidEmail(email)) {
					login(email, password, false);
				}
				break;
		}
		
	}
	
	/**
	 * Errors from automatic login are only logged, by their ordinal. For manual attempts, the
	 * target error view is chosen by screen: the forgot-password message on PASSWORD, and the form
	 * message on LOGIN or SIGNUP.
	 */
	void showError(LakmeApiManager.LoginStatus code, boolean autoLogin) {
		if(autoLogin) { 
			Log.d(TAG, "Automatic login errorCode: " + code.ordinal());
			if(code != LakmeApiManager.LoginStatus.CLEAR) { 
			}
		} else {
			if(code != LakmeApiManager.LoginStatus.CLEAR) {
				TextView view = null;
				if(state == Screen.PASSWORD) {
					view = forgotPasswordErrorMessage;
				} else if(state == Screen.LOGIN || state == Screen.SIGNUP) {
					view = errorMessage;
				}
			}
		}
	}
	
	void showError(LakmeApiManager.LoginStatus code) {
		showError(code, false);
	}
	
	boolean isValidEmail(String email) {
		return checkEmail(email, true);
	}
	
	/**
	 * Requires a non-empty string that fully matches Android's Patterns.EMAIL_ADDRESS. A match
	 * always reports CLEAR, whatever showError says; the flag only decides whether a failure is
	 * reported.
	 */
	boolean checkEmail(String email, boolean showError) {
		if(!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showError(LakmeApiManager.LoginStatus.CLEAR);
			return true;
		}
		if(showError) {
			showError(LakmeApiManager.LoginStatus.INVALID_EMAIL);
		}
		return false;
	}
	
	/**
	 * contentEquals compares the characters exactly and is case-sensitive, so two empty passwords
	 * count as a match.
	 */
	boolean passwordsMatch(String p1, String p2) {
		if(p1.contentEquals(p2)) {
			showError(LakmeApiManager.LoginStatus.CLEAR);
			return true;
		} else {
			showError(LakmeApiManager.LoginStatus.PASSWORDS_NO_MATCH);
			return false;
		}
	}
	
	/**
	 * The overlay is shown through runOnUiThread, which also makes this callable from a worker
	 * thread, before the work is handed to a new thread.
	 */
	void requestPasswordReset(final String email) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.showFullWithText(R.string.loading_retrieving_password);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}
	
	/**
	 * commit writes synchronously. Passing null removes a key, which is how onCreate wipes the
	 * stored credentials.
	 */
	void saveCredentials(String email, String password) {
		final SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).edit();
		editor.putString("email", email);
		editor.putString("pass", password);
		editor.commit();
	}
	
	/**
	 * Returns null when no password is stored; onStart and buildFormFields both check for this.
	 */
	String getSavedPassword() {
		return getSharedPreferences(getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).getString("pass", null);
	}
	
	String getSavedEmail() { 
		return getSharedPreferences(getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).getString("email", null);
	}

	/**
	 * Shows the "logging in" overlay on the UI thread, then starts a separate thread for the work,
	 * so the caller does not block.
	 */
	void login(final String email, final String password, final boolean autoLogin) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.showFullWithText(R.string.loading_logging);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}

	void signUp(final String email, final String password) {
	}

	void loginWithFacebook(final boolean autoLogin) {
	}
	
	/**
	 * Google login works as follows. If sign-in succeeds, a worker thread reads the profile; a
	 * null profile hides the overlay and reports INTERNET_NOT_ENABLED. Otherwise it builds a
	 * type-2 UserInfo with the account name as email, and because errorCode is always CLEAR,
	 * startMakeupPro is called directly from the worker thread. Any exception reports
	 * UNKNOWN_ERROR. On failure, an error is shown only if Play services are unavailable.
	 */
	void loginWithGoogle(final boolean autoLogin) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.showFullWithText(R.string.loading_logging);
			}
		});	
		googleHelper.signIn(new GoogleSignInHelper.Callback() {
			@Override
			public void onSignInResult(GoogleSignInHelper g, boolean success, String message) {
				 Log.d(TAG, "Google+ " + message); 
				if(success) { 
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final LakmeApiManager.LoginStatus errorCode;
								UserInfo userInfo = null;
								com.google.android.gms.plus.model.people.Person p = googleHelper.getCurrentPerson();
								if(p == null) {
									runOnUiThread(new Runnable() {
										@Override public void run() {
											loadingLayout.hideFull();
											showError(LakmeApiManager.LoginStatus.INTERNET_NOT_ENABLED, autoLogin);
										}
									});
								} else {
									userInfo = new UserInfo();
									userInfo.firstName = p.getName().getGivenName();
									userInfo.lastName = p.getName().getFamilyName();
									userInfo.email = googleHelper.getAccountName();
									userInfo.loginType = 2;
									userInfo.platformId = p.getId();
									userInfo.userId = "null";
									errorCode = LakmeApiManager.LoginStatus.CLEAR;

									if(errorCode == LakmeApiManager.LoginStatus.CLEAR) {
										startMakeupPro(userInfo);
									} else {
										runOnUiThread(new Runnable() {
											@Override public void run() {
												loadingLayout.hideFull();
												showError(errorCode, autoLogin);
											}
										});
									}
								}
							} catch (Exception e) { 
								runOnUiThread(new Runnable() {
									@Override public void run() {
										loadingLayout.hideFull();
										showError(LakmeApiManager.LoginStatus.UNKNOWN_ERROR, autoLogin);
									}
								});
							} 
						}
					}).start();
				}else{
					runOnUiThread(new Runnable() {
						@Override public void run() {
							loadingLayout.hideFull();
							if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS){
								// The single-argument showError is used here, so this error takes
								// the manual path even during an automatic login.
								showError(LakmeApiManager.LoginStatus.GOOGLE_SERVICE_MISSING);
							}
						}
					});
				}
			}
			
			@Override
			public void onSignInFailed(GoogleSignInHelper g) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						loadingLayout.hideFull();
						if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS){
							showError(LakmeApiManager.LoginStatus.GOOGLE_SERVICE_MISSING);
						}
					}
				});
			}
		});

	}
	 
	/**
	 * Resets the stored showedDownloadPopup flag to false, then passes the user's fields as
	 * extras. The PLATFORM key is the same one onCreate reads. Finishing removes this activity
	 * from the back stack.
	 */
	void startMakeupPro(UserInfo userInfo) {
		SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE).edit();
		editor.putBoolean(getResources().getString(R.string.showedDownloadPopup), false);
		editor.commit();
		Intent intent = new Intent(this, MakeupProActivity.class); 
		intent.putExtra("com.selverel.lakme.makeuppro.FIRST_NAME", userInfo.firstName);
		intent.putExtra("com.selverel.lakme.makeuppro.LAST_NAME", userInfo.lastName);
		intent.putExtra("com.selverel.lakme.makeuppro.EMAIL", userInfo.email);
		intent.putExtra("com.selverel.lakme.makeuppro.PLATFORM", userInfo.loginType);
		intent.putExtra("com.selverel.lakme.makeuppro.PLATFORM_ID", userInfo.platformId);
		intent.putExtra("com.selverel.lakme.makeuppro.USER_ID", userInfo.userId);
		startActivity(intent);
		finish();
	}
}
