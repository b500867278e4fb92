package com.selverel.lakme.makeuppro;

import android.content.Context;
import android.content.SharedPreferences;

import com.selverel.gcmclient.GCMRegistration;
import com.selverel.lakme.makeuppro.ralnedex.UserApi;
import com.selverel.utils.AppContext;

import java.util.UUID;

/**
 * The user's consent answers (set by LoginFlowController), the push registration that follows them
 * and the install id that the shop cart is given as its session id.
 */
public class LakmeApiManager {

    public enum LoginStatus {
        CLEAR,
        INVALID_EMAIL,
        PASSWORDS_NO_MATCH,
        INTERNET_NOT_ENABLED,
        GOOGLE_SERVICE_MISSING,
        UNKNOWN_ERROR
    }

    public static boolean privacyAccepted = false;
    public static boolean registrationEnabled = false;
    public static boolean registrationRequested = false;

    static final String FLURRY_ID_KEY = "flurry_id";

    /**
     * Runs off the UI thread once both consent questions are answered: with notifications allowed,
     * registers for push and sends the token to the user API.
     */
    public static void registerUser() {
        Context context = AppContext.getContext();
        if (registrationEnabled && context != null) {
            GCMRegistration.register(context.getString(R.string.gcm_sender_id), context, new GCMRegistration.RegistrationCallback() {
                @Override
                public boolean shouldSendToken(String token) {
                    UserApi.captureDevice(token);
                    return true;
                }

                @Override
                public void onRegistrationResult(boolean success) {
                }
            });
        }
    }

    /**
     * The id of this install, kept in the user preferences; renew replaces it with a new one.
     */
    public static String loadFlurryId(boolean renew) {
        Context context = AppContext.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE);
        String id = prefs.getString(FLURRY_ID_KEY, null);
        if (renew || id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(FLURRY_ID_KEY, id).commit();
        }
        return id;
    }
}
