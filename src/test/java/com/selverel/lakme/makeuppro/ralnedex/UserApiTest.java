/*
 * Logs an account in through UserApi, sends its profile indices with updateUser, then reads
 * users.json on the local server to check the stored user. The two callbacks record the success of
 * each call in a two-slot array.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selverel.lakme.makeuppro.profile.ProfileAccountInfo;
import com.selverel.server.LocalServerAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserApiTest {
    @Before public void startServer() throws Exception {
        LocalServerAccess.start();
    }

    /**
     * Scans the stored users for a matching user_id and returns null when none matches.
     */
    static JsonObject storedUser(String id) throws Exception {
        for (JsonElement user : LocalServerAccess.stored("users.json")) {
            if (user.getAsJsonObject().get("user_id").getAsString().equals(id)) return user.getAsJsonObject();
        }
        return null;
    }

    /** Login gets the server's user id; the profile answers then go to that user, each index plus one. */
    @Test public void loginThenProfileUpdateReachTheServersUser() throws Exception {
        ProfileAccountInfo account = ProfileAccountInfo.getInstance();
        account.phone = "facebook";
        account.token = "fb-4711";
        account.accountId = "Ann";
        account.email = "ann@mail.example";
        final boolean[] results = new boolean[2];
        // The callbacks are static fields, so they are set before either call is made.
        UserApi.loginCallback = success -> results[0] = success;
        UserApi.updateCallback = success -> results[1] = success;

        // After login, the account's firstName holds the id the server gave the user, which
        // storedUser searches for.
        UserApi.login();
        account.toneIndex = 2;
        account.shapeIndex = 0;
        account.skinIndex = 1;
        account.colorIndex = 3;
        // Each index is stored plus one: toneIndex 2 becomes skin_type 3, shapeIndex 0 becomes
        // skin_tone 1, skinIndex 1 becomes eye_shape 2, and colorIndex 3 becomes lip_shape 4.
        UserApi.updateUser();

        // No looper is idled, so both callbacks must have run by the time login and updateUser
        // return.
        assertTrue(results[0] && results[1]);
        JsonObject user = storedUser(account.firstName);
        assertEquals("Ann", user.get("name").getAsString());
        assertEquals(3, user.get("skin_type").getAsInt());
        assertEquals(1, user.get("skin_tone").getAsInt());
        assertEquals(2, user.get("eye_shape").getAsInt());
        assertEquals(4, user.get("lip_shape").getAsInt());
    }
}
