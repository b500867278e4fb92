package com.ralnedex.lakmemup1.c;

/**
 * A callback with one string result. It is a UserTypeCallback under the name the analytics
 * tracker passes to RemoteApi.fetchUserType.
 */
public interface StringCallback extends UserTypeCallback {
}
