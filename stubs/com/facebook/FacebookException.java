// Stand-in for the Facebook SDK 3 FacebookException: a failed sign-in or graph request.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
