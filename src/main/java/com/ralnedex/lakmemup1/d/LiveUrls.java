package com.ralnedex.lakmemup1.d;

/**
 * Endpoints of the article server. The base URL is the setting "studio.server" (a system
 * property, e.g. http://127.0.0.1:8080/), read once when this class loads, so that a start or a
 * test points the studio at a server on this machine; without it the placeholder host stands.
 */
public class LiveUrls {
    static final String baseUrl = System.getProperty("studio.server", "https://api.example/studio/");

    /** + article_type */
    public static final String categoryUrl = baseUrl + "articles/category/";
    /** + article id */
    public static final String detailsUrl = baseUrl + "articles/details/";
    public static final String configUrl = baseUrl + "config";
    public static final String captureDeviceUrl = baseUrl + "capture_device";
    public static final String userTypeUrl = baseUrl + "user_type";
    /** Secret the request hash is keyed with; the server holds the same. */
    public static final String apiKey = "YOUR_API_KEY";
}
