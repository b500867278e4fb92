/*
 * String constants for the local broadcast actions, also reused as the shared-preferences key for
 * the token-sent flag.
 */
package com.selverel.gcmclient;

public class GCMActions {
    public static final String
        ACTION_REGISTER = "selverelGCMRegister",
        ACTION_TOKEN_SENT = "selverelGCMTokenSentToServer",
        ACTION_DATA_RECEIVED = "selverelGCMDataReceived";
}
