// Stand-in for Amazon Mobile Ads' AdRegistration: the app key and the logging and testing switches.
package com.amazon.device.ads;

public class AdRegistration {
    static String appKey;
    static boolean logging, testing;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }
}
