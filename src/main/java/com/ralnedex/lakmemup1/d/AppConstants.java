package com.ralnedex.lakmemup1.d;

/**
 * Names shared by the studio: the article cache's database and table, the article categories
 * (appended to the listing URL) and the placeholder keys of the outside services.
 */
public class AppConstants {
    /** Name of the article cache database. */
    public static final String appName = "beauty_studio";
    /** Table of the article cache. */
    public static final String articlesSection = "articles";
    /** Version of the article cache database. */
    public static final int initialTab = 1;

    public static final String eyesCategory = "eyes";
    public static final String lipsCategory = "lips";
    public static final String faceCategory = "face";
    public static final String skinCategory = "skin";
    public static final String tipsTricksCategory = "tips_tricks";
    public static final String proStylistCategory = "pro_stylist";
    public static final String trendsInspirationCategory = "trends_inspiration";

    /** Flurry keys: the first for testing, the second for release. */
    public static final String cloudAccessKey = "YOUR_FLURRY_TEST_KEY";
    public static final String cloudSecretKey = "YOUR_FLURRY_KEY";
    /** YouTube player key. */
    public static final String googleApiKey = "YOUR_GOOGLE_API_KEY";
    /** GCM sender the push token is requested for. */
    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";
}
