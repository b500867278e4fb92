package com.ralnedex.lakmemup1.c;

/**
 * Receives the user type that RemoteApi.fetchUserType reads from the server. Called on the
 * background thread of the request.
 */
public interface UserTypeCallback {
    void onResult(String userType);
}
