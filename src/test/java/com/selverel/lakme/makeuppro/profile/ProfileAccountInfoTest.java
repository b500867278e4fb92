/*
 * Saves a ProfileAccountInfo, loads it back with the same email and tone index, then checks that
 * clear leaves nothing for load to return.
 */
package com.selverel.lakme.makeuppro.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileAccountInfoTest {

    /** The application class hands its context to AppContext, where the preferences are found. */
    @Test public void savedAccountIsLoadedBackUntilCleared() {
        ProfileAccountInfo info = new ProfileAccountInfo();
        info.email = "a@example.com";
        info.toneIndex = 3;
        info.save();

        ProfileAccountInfo loaded = ProfileAccountInfo.load();
        assertEquals("a@example.com", loaded.email);
        assertEquals(3, loaded.toneIndex);

        // clear is called on the loaded copy, yet load still returns null afterwards.
        loaded.clear();
        assertNull(ProfileAccountInfo.load());
    }
}
