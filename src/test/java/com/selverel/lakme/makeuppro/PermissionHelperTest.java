/*
 * Checks that PermissionHelper asks the system only for the permissions it still lacks. A first
 * TAKE_PHOTO request reaches the activity with request code 3 and exactly that request's
 * permission list, and it leaves the granted flag false. Once the camera and storage permissions
 * are granted, a second request sets the flag.
 */
package com.selverel.lakme.makeuppro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test public void asksTheSystemOnlyForMissingPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.setActivity(activity);
        // The flag is static and outlives a test, so it is cleared here; a true left over from
        // elsewhere would make the first assertFalse meaningless.
        PermissionHelper.permissionsGranted = false;

        PermissionHelper.requestPermissions(PermissionHelper.PermissionRequest.TAKE_PHOTO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(PermissionHelper.PermissionRequest.TAKE_PHOTO.getPermissions(), asked.requestedPermissions);
        assertFalse(PermissionHelper.permissionsGranted);
        assertTrue(PermissionHelper.hasPermissionsRanOnce());

        // Both permissions that TAKE_PHOTO lists are now granted for this activity, so the next
        // request finds none missing.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionHelper.requestPermissions(PermissionHelper.PermissionRequest.TAKE_PHOTO);
        assertTrue(PermissionHelper.permissionsGranted);
    }
}
