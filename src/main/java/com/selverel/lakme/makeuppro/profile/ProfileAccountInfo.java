package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selverel.lakme.makeuppro.R;
import com.selverel.utils.AppContext;

/**
 * Keeps track of basic account information.
 */
public class ProfileAccountInfo {
    // singleton instance
    private static ProfileAccountInfo instance = null;
    /**
     * Gson skips static fields, so this key and the cached instance are not written into the saved
     * JSON.
     */
    private static String prefsKey = "mfe_profile_account_info";

    // hold onto user token
    public String firstName = "";
    public String token = "";
    public String accountId = "";
    public String email = "";
    public String phone = "";
    public String avatarUrl = "";
    public String locale = "";

    public int shapeIndex = 0;
    public int toneIndex = 0;
    public int skinIndex = 0;
    public int colorIndex = 0;

    /**
     * Gets the singleton instance of the user account info.
     */
    public static ProfileAccountInfo getInstance() {
        // Only the first call reads preferences. Later calls return the cached object even if
        // storage changes.
        if (instance == null) {
            // load the instance from shared preferences
            instance = load();

            // No saved entry, so start from the field defaults.
            if (instance == null) {
                instance = new ProfileAccountInfo();
            }
        }

        return instance;
    }

    /**
     * Saves the user info to shared preferences.
     */
    public void save() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
                AppContext.getContext().getString(R.string.preference_file_key_user_info),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        // Serializes every instance field, including the token, as one JSON string.
        String json = gson.toJson(this);

        editor.putString(prefsKey, json);
        // commit writes synchronously and blocks until the write finishes.
        editor.commit();
    }

    /**
     * Loads the user info from shared preferences.
     */
    public static ProfileAccountInfo load() {
        Gson gson = new Gson();
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
                AppContext.getContext().getString(R.string.preference_file_key_user_info),
                Context.MODE_PRIVATE);

        String accountJson = prefs.getString(prefsKey, "");
        // An empty string means nothing was saved (the getString default), so null is returned.
        if (!accountJson.isEmpty()) {
            // Fields absent from the JSON keep their declared defaults, because the class has a
            // no-argument constructor.
            ProfileAccountInfo accountInfo = gson.fromJson(accountJson, ProfileAccountInfo.class);
            return accountInfo;
        }

        return null;
    }

    /**
     * Resets all the user info back to their default values when created.
     */
    public void clear() {
        firstName = "";
        token = "";
        accountId = "";
        email = "";
        phone = "";
        avatarUrl = "";
        locale = "";
        shapeIndex = 0;
        toneIndex = 0;
        skinIndex = 0;
        colorIndex = 0;

        // remove any info from shared preferences storage
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
                AppContext.getContext().getString(R.string.preference_file_key_user_info),
                Context.MODE_PRIVATE
        );

        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key makes the next load return null.
        editor.remove(prefsKey);
        editor.commit();
    }

    /**
     * Lets you know if the user is signed in or not.
     */
    public boolean isSignedIn() {
        // An empty token means signed out.
        return !this.token.isEmpty();
    }

    /**
     * Lets you know if the account's email belongs to an internal account.
     */
    public boolean isInternalAccount() {
        // Plain case-sensitive substring match anywhere in the address. An empty email is never
        // internal.
        return this.email.contains("examplecorp");
    }
}
