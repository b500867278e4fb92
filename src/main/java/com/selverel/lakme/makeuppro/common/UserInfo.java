/*
 * Holds a user's identity and login type and checks that the fields required by that type are
 * filled in. isValid logs each missing field instead of stopping at the first, so one call reports
 * every problem.
 */
package com.selverel.lakme.makeuppro.common;

import android.text.TextUtils;
import android.util.Log;

public class UserInfo {
    
    /**
     * Extra keys for passing these user fields, each prefixed with the package name.
     */
    public static final String EXTRA_USER_ID      = "com.selverel.lakme.makeuppro.USER_ID";
    public static final String EXTRA_PLATFORM_ID  = "com.selverel.lakme.makeuppro.PLATFORM_ID";
    public static final String EXTRA_PLATFORM     = "com.selverel.lakme.makeuppro.PLATFORM";
    public static final String EXTRA_FIRST_NAME   = "com.selverel.lakme.makeuppro.FIRST_NAME";
    public static final String EXTRA_LAST_NAME    = "com.selverel.lakme.makeuppro.LAST_NAME";
    public static final String EXTRA_EMAIL        = "com.selverel.lakme.makeuppro.EMAIL";

    /**
     * Login types; isValid treats TYPE_NONE and any unlisted value as invalid.
     */
    public static final int TYPE_NONE            = -1;
    public static final int TYPE_EMAIL           = 0;
    public static final int TYPE_SOCIAL          = 1;
    public static final int TYPE_SOCIAL_EXTENDED = 2;
    
    static final String TAG = UserInfo.class.getSimpleName();

    public int loginType;
    public String platformId;
    public String userId;
    public String firstName;
    public String lastName;
    public String email;

    /**
     * TextUtils.isEmpty treats both null and "" as missing. Social types need first name, last
     * name and platform ID, then fall through to the email checks; TYPE_EMAIL needs only email and
     * user ID. Example: a social login with no last name and no email logs two errors and returns
     * false.
     */
    public boolean isValid() {
        boolean valid = true;
        switch(loginType)
        {
        case TYPE_SOCIAL:
        case TYPE_SOCIAL_EXTENDED:
            if (TextUtils.isEmpty(firstName))
            {
                Log.e(TAG, "First name cannot be null or empty");
                valid = false;
            }
            if (TextUtils.isEmpty(lastName))
            {
                Log.e(TAG, "Last name cannot be null or empty");
                valid = false;
            }
            if (TextUtils.isEmpty(platformId))
            {
                Log.e(TAG, "Platform ID cannot be null or empty");
                valid = false;
            }
            // fall through to also validate email
        case TYPE_EMAIL:
            if (TextUtils.isEmpty(email))
            {
                Log.e(TAG, "Email cannot be null or empty");
                valid = false;
            }
            if (TextUtils.isEmpty(userId))
            {
                Log.e(TAG, "User ID cannot be null or empty");
                valid = false;
            }
            break;
        case TYPE_NONE:
        default:
            valid = false;
            break;
        }
        return valid;
    }
    
}
