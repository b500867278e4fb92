/*
 * Holds the current user's details in one public UserInfo field, which is null until set.
 */
package com.selverel.lakme.makeuppro.common;

public class UserSession {
    
    static final String TAG = UserSession.class.getSimpleName();

    public UserInfo userInfo;

}
