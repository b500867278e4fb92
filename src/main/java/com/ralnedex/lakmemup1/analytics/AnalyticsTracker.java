/*
 * Sends app analytics to two services at once: Google Analytics through one lazily built Tracker,
 * and Flurry through FlurryAgent. init is meant to run first: it fixes the test or production
 * configuration, starts Flurry, and sends device id, launch count and, once fetched, user type as
 * custom dimensions. Those values and the last screen name are also kept in static fields, which
 * trackInternal adds to each Flurry event's parameters. trackEvents is the entry point for events;
 * for a fixed set of categories it first fans a comma-separated product list out into one "_split"
 * event per product, then sends the original event.
 */
package com.ralnedex.lakmemup1.analytics;

import android.content.Context;
import android.util.Log;

import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.c.StringCallback;
import com.ralnedex.lakmemup1.model.RemoteApi;
import com.ralnedex.lakmemup1.d.AppConstants;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
    static String TAG = AnalyticsTracker.class.getSimpleName();
    /**
     * Single GA tracker shared by every method here; getTracker builds it on first use, and each
     * method reassigns this field from it.
     */
    static Tracker tracker = null;
    public static AnalyticsTracker instance = null;
    /**
     * Last screen name sent; trackInternal and trackScreen update it, and setDimension and
     * setUserId reuse it on their hits.
     */
    public static String screenName = "app_launch";
    public static String deviceId = "";
    public static String userId = "";
    public static String userGroup = "";
    public static int openCount = 0;
    public static String openedVia = "normal";
    public static String userType = "regular";
    public static String propertyId = "YOUR_PROPERTY_ID";

    /**
     * Chooses the tracker configuration only when the tracker is first built; changing it
     * afterwards leaves the existing tracker in place. init also uses it to pick the Flurry key.
     */
    static boolean testingMode = false;
    /**
     * Synchronized so that concurrent first calls build only one tracker.
     */
    public synchronized static Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            if ( testingMode ){
                tracker = analytics.newTracker(R.xml.analytics);
                Log.d(TAG,"testing tracker initialized");
            }
            else {
                tracker = analytics.newTracker(R.xml.analytics_prod);
                Log.d(TAG,"prod tracker initialized");
            }

        }
        return tracker;
    }

    /**
     * Lazily creates the shared instance on first call and logs whether it was new.
     */
    public static AnalyticsTracker getInstance(){
        if ( instance == null ){
            instance = new AnalyticsTracker();
            Log.d(TAG,"returning new Instance of AnalyticsTracker");
        }
        else Log.d(TAG,"returning same instance");
        return instance;
    }

    public static void init(Context context,boolean isTesting){
        // Set before getTracker so the chosen configuration applies if no tracker exists yet.
        testingMode = isTesting;
        String accessTokken = testingMode ? AppConstants.cloudAccessKey : AppConstants.cloudSecretKey;
        tracker = getTracker(context);
        FlurryAgent.init(context,accessTokken);

        JSONObject params = new JSONObject();
        // Connectivity at init time becomes both the GA label and a Flurry parameter of the launch
        // event.
        String connected = "offline";
        if ( AppHelper.getInstance().isNetworkAvailable(context))
            connected = "online";
        try {
            params.put("ga_label",connected);
            params.put("network_type",connected);
        }
        catch ( JSONException ex  ){

        }
        // Incremented before it is read back, so the count sent below includes this launch.
        AppHelper.getInstance().incrementLaunchCount(context);
        Log.d(TAG,"init device Id " + AppHelper.getInstance().getAndroidId(context));
        setDimension(context,1,"" + AppHelper.getInstance().getAndroidId(context));
        openCount = AppHelper.getInstance().getLaunchCount(context);
        setDimension(context,3,"" + openCount);
        // The same count goes to dimensions 3 and 6; only index 3 also updates the cached
        // openCount.
        setDimension(context,6,"" + openCount);

        // Dimension 4 is sent only when this callback fires; events sent earlier carry the default
        // user type "regular".
        RemoteApi.getInstance().fetchUserType(context, new StringCallback() {
            @Override
            public void onResult(String s) {
                Log.d(AnalyticsTracker.class.getSimpleName(),"userType " + s);
                setDimension(context,4,s);
            }
        });
        // init is static, so the launch event goes through the shared instance.
        AnalyticsTracker.getInstance().trackEvents(context,"app_launch","network","detected",params);
    }


    /**
     * Example: category "checkout" with product_id "12,34" and ga_label "a" sends "checkout_split"
     * for 12 labelled a, then "checkout_split" for 34 with no label, then the original "checkout"
     * event with all params. Categories outside the list, or params without product_id, send only
     * the original event.
     */
    public void trackEvents(Context context,String screen_name,String category,String action,JSONObject params){
        try {
            Log.d(TAG,"track events called");
            if ( category.equalsIgnoreCase("finalise") || category.equalsIgnoreCase("add_to_basket") || category.equalsIgnoreCase("products_used")
                || category.equalsIgnoreCase("buy_now") || category.equalsIgnoreCase("article_detail") || category.equalsIgnoreCase("checkout")
                    || category.equalsIgnoreCase("save_look") || category.equalsIgnoreCase("share_look") || category.equalsIgnoreCase("products_used") ) {
                String suffix = "_split";
                String modifiedCategory = category + suffix; /*for products split*/
                Log.d(TAG,"revised category " + modifiedCategory);
                if (params.has("product_id")) {
                    Log.d(TAG, "has product id ");
                    // String.split drops trailing empty pieces and the loop skips empty ones in
                    // between, so "12,,34" yields events for 12 and 34 only.
                    String[] product_ids = params.getString("product_id").split(",");
                    String ga_label_ids[] = new String[0];
                    String productNames[] = new String[0];
                    String artilce = null;
                    if ( params.has("article") ){
                        artilce = params.getString("article");
                        if ( artilce != null ){
                            Log.d(TAG,"article not null");
                        }
                    }
                    if ( params.has("ga_label") ){
                        ga_label_ids = params.getString("ga_label").split(",");
                        if ( ga_label_ids != null && ga_label_ids.length > 0 ){
                            Log.d(TAG,"ga label ids  not null");
                        }
                    }
                    if ( params.has("product_name") ){
                        productNames = params.getString("product_name").split(",");
                        if ( productNames != null && productNames.length > 0 ){
                            Log.d(TAG,"ga product names  not null");
                        }
                    }

                    if (product_ids.length > 0) {
                        for (int i = 0; i < product_ids.length; i++) {
                            if (product_ids[i] != null && !product_ids[i].equals("")) {
                                JSONObject paramsNew = new JSONObject();
                                paramsNew.put("product_id", product_ids[i]);
                                // Labels and names pair with product ids by position and are left
                                // off when their lists are shorter.
                                if ( i <= ga_label_ids.length - 1 )
                                paramsNew.put("ga_label",ga_label_ids[i]);
                                if ( i <= productNames.length - 1 )
                                    paramsNew.put("product_name",productNames[i]);
                                // A present, non-empty article is copied onto every split event.
                                if ( artilce != null && !artilce.equals(""))
                                    paramsNew.put("article",artilce);
                                Log.d(TAG, "trackInternal called");
                                trackInternal(context, screen_name, modifiedCategory, action, paramsNew);
                            }
                        }
                    } else
                        trackInternal(context,screen_name,modifiedCategory,action,params);
                }
            }
        }
        catch (Exception ex ){
            // Any failure while splitting is logged and swallowed; the original event below is
            // still sent.
            ex.printStackTrace();
            Log.d(TAG,"track events failed for some reason");

        }

        trackInternal(context,screen_name,category,action,params);
    }

    private void trackInternal(Context context, String scname,String category, String action, JSONObject params){
        screenName = scname;
        tracker = getTracker(context);
        tracker.setScreenName(screenName);
        Log.d(TAG,"track internal events method");

            try {
                // The GA label comes from ga_label, with ga_value added as a long when both exist;
                // without ga_label the fixed label "test label" is used. A non-numeric ga_value
                // throws JSONException here, so neither the GA hit nor the Flurry event is sent.
                if ( params.has("ga_label") )  {
                    if ( params.has("ga_value")){
                        Log.d(TAG,"has ga labe and ga value");
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)               // Event category (required)
                                .setAction(action)              // Event action (required)
                                .setLabel(params.getString("ga_label"))           // Event label
                                .setValue(params.getLong("ga_value"))   // Event value
                                .build());
                    }
                    else {
                        Log.d(TAG,"has ga label");
                        Log.d(TAG,"track event screen name " + screenName + "action " + action);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)               // Event category (required)
                                .setAction(action)              // Event action (required)
                                .setLabel(params.getString("ga_label"))           // Event label
                                .build());
                    }
                }
                else {
                    Log.d(AnalyticsTracker.class.getSimpleName(),"track event test screen name " + screenName + "action " + action );
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)               // Event category (required)
                            .setAction(action)              // Event action (required)
                            .setLabel("test label")           // Event label
                            .build());
                }
                // The Flurry event name joins category and action with a space, e.g.
                // "checkout_split buy".
                String flurryEventName = category + " " + action;
                Map<String,String> flurryParams = new HashMap<>();
                if ( params != null ) {
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys containing "ga_" stay GA-only; the others are copied with
                        // getString, so numbers become their text form.
                        if ( !key.contains("ga_") ){
                            flurryParams.put(key, params.getString(key));
                            Log.d(TAG, "params key " + key + " : value " + flurryParams.get(key).toString());
                        }
                    }
                }

                if ( !"".equals(AnalyticsTracker.screenName) )
                    flurryParams.put("screen_name",AnalyticsTracker.screenName);
                if ( !"".equals(deviceId) )
                    flurryParams.put("device_id",deviceId);
                if ( !"".equals(openedVia) )
                    flurryParams.put("app_opened_via",openedVia);
                // user_id and user_type are added only while fewer than 10 entries are present,
                // but app_open_count below is always added.
                if ( !"".equals(userId) && flurryParams.size() < 10 )
                    flurryParams.put("user_id",userId);
                if ( !"".equals(userType) && flurryParams.size() < 10 )
                    flurryParams.put("user_type",userType);
               flurryParams.put("app_open_count", "" + AppHelper.getInstance().getLaunchCount(context));
                   Log.d(TAG,"params size  " + flurryParams.size() );
                   for ( Map.Entry<String,String> m : flurryParams.entrySet() ){
                       Log.d(TAG,"params iterator " + m.getKey() + " : " + m.getValue());
                   }

                // Example: 8 copied keys plus screen_name, device_id and app_opened_via make 11,
                // so the user fields are skipped; app_open_count makes 12, and part_type, if
                // present, is dropped to reach 11.
                if ( flurryParams.size() > 10 ){
                    if ( flurryParams.containsKey("part_type") )
                        flurryParams.remove("part_type");
                }

                if ( flurryParams.size() == 0 ){
                    FlurryAgent.logEvent(flurryEventName);
                }
                else FlurryAgent.logEvent(flurryEventName,flurryParams);
            }
            catch (JSONException ex ){
                Log.d(TAG,"track event exception");
                ex.printStackTrace();
            }

    }
    /**
     * Sends a screen-view hit under the given name and keeps that name for later hits.
     */
    public void trackScreen(Context context,String screen_name){
        tracker = getTracker(context);
        tracker.setScreenName(screen_name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        screenName = screen_name;
    }
    public void setUserId(Context context,String mUserId){
        userId = mUserId;
        tracker = getTracker(context);
        tracker.setScreenName(screenName);
        // "&uid" is the tracker's user id field, so it is set on this and later hits; setDimension
        // below then sends a second screen view.
        tracker.set("&uid", mUserId);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        FlurryAgent.setUserId(mUserId);
        setDimension(context, 2, mUserId);
    }
    // caches the value for the known dimension indexes, then sends it as a custom dimension
    public static void setDimension( Context context,int index, String value){
        tracker = getTracker(context);
        // A non-numeric value for index 3 makes parseInt throw NumberFormatException before any
        // hit is sent; other indexes outside 1 to 5 are sent but not cached.
        if ( index == 1 )
            deviceId = value;
        else if ( index == 2 )
            userId = value;
        else if ( index == 3 )
            openCount = Integer.parseInt(value);
        else if ( index == 4 )
            userType = value;
        else if ( index == 5)
            openedVia = value;

        tracker.setScreenName(screenName);
        // Each call sends its own screen-view hit carrying only this one dimension.
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(index,value)
                .build());
        Log.d(TAG,"trackDimension " + value);

    }


}
