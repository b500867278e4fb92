/*
 * Turns app events into calls on the com.ralnedex.lakmemup1.analytics.AnalyticsTracker delegate.
 * These events include wheel taps, product choices, drawer and bottom-bar actions, profile edits,
 * downloads and logins. Each call carries a screen name, a category, an action and a JSONObject of
 * properties. init stores the Context in a static field that every tracking method passes on, so
 * it has to run before them; fetchAdvertisingId reads that same field from a background task.
 * Switch-based helpers map enums and product sub-category codes to fixed lowercase labels, falling
 * back to none, and three joining helpers flatten product sets into comma-separated strings.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.content.Context;
import android.os.AsyncTask;

import com.selverel.lakme.makeuppro.MakeupProActivity;
import com.selverel.lakme.makeuppro.MenuState;
import com.selverel.lakme.makeuppro.layout.WheelMenuLayout;
import com.selverel.lakme.makeuppro.profile.ProfileLayout;
import com.selverel.makeup.base.data.ProductsData;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event tracking for the app's screens and actions.
 */
public class AnalyticsTracker {
    /**
     * Holds the id delivered by fetchAdvertisingId; null until its task completes, and still null
     * if the lookup failed.
     */
    static String advertisingId = null;
    /**
     * Becomes true once the background lookup has finished and its result has been pushed as a
     * dimension, whether or not an id was found.
     */
    static boolean adIdLoaded = false;
    /**
     * Context captured by init and handed to every static tracking call; null until init runs.
     */
    static Context appContext;

    /**
     * Configures the delegate with the config from Dimens, then keeps the Context. It must run
     * before fetchAdvertisingId and the track methods, since they all read appContext.
     */
    public static void init(final Context context) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker.init(context, com.selverel.lakme.makeuppro.Dimens.ANALYTICS_CONFIG);
        appContext = context;
    }


    /**
     * Looks up the advertising id with an AsyncTask. doInBackground runs the blocking Play
     * services query on a worker thread, and onPostExecute, back on the main thread, stores the
     * result and forwards it as a custom dimension. The method returns at once and the id arrives
     * later.
     */
    public static void fetchAdvertisingId() {
        new AsyncTask<Void, Void, String>() {
            // Returns null when getAdvertisingIdInfo throws any exception or when the returned
            // info is null, so onIdLoaded receives either an id or null.
            protected String fetchId(Void... params) {
                String id;
                com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo;
                id = null;
                try {
                    // Blocking call; it runs here inside doInBackground, off the main thread.
                    adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                } catch (Exception e) {
                    return id;
                }
                // A null Info makes getId throw NullPointerException, which is caught so id stays
                // null.
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                }
                return id;
            }
            // Runs on the main thread through onPostExecute. The dimension is set even when id is
            // null, and the loaded flag is raised last, so it turns true only after the dimension
            // call returns.
            protected void onIdLoaded(String id) {
                advertisingId = id;
                // custom dimension 7 carries the advertising id
                setCustomDimension(appContext, 7, advertisingId);
                adIdLoaded = true;
            }
            // Worker-thread step: the blocking lookup happens here and its return value is what
            // onPostExecute receives.
            @Override
            protected String doInBackground(Void... params) {
                return fetchId(params);
            }

            @Override
            protected void onPostExecute(String adId) {
                onIdLoaded(adId);
            }
        }.execute();
    }



    /**
     * Pass-through to the delegate's setDimension; the integer picks which custom dimension slot
     * the value fills.
     */
    public static void setCustomDimension(final Context context, final int dimension, final String value) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker.setDimension(context, dimension, value);
    }

    /**
     * Reports a screen view under the given name, using the Context stored by init.
     */
    public static void trackScreen(final String name) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker analytics = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        analytics.trackScreen(appContext, name);
    }
    /**
     * Maps each listed wheel section, top-level or sub-item, to the snake_case label used in event
     * properties; any value without a case yields none. A null argument throws
     * NullPointerException, because switching on a null enum does.
     */
    static String getWheelItemLabel(final WheelMenuLayout.WheelSection wheel) {
        String wheelLabel;
        switch (wheel) {
            case LIPS:
                wheelLabel = "lips";
                break;
            case FACE:
                wheelLabel = "face";
                break;
            case SKIN:
                wheelLabel = "skin";
                break;
            case EYES:
                wheelLabel = "eyes";
                break;
            case LIPGLOSS:
                wheelLabel = "lip_gloss";
                break;
            case LIPSTICK:
                wheelLabel = "lip_stick";
                break;
            case LIP_LINER:
                wheelLabel = "lip_liner";
                break;
            case EYE_MASCARA:
                wheelLabel = "eye_mascara";
                break;
            case EYE_LINER:
                wheelLabel = "eyeliner";
                break;
            case EYE_SHADOW:
                wheelLabel = "eye_shadow";
                break;
            case KAJAL_PENCIL:
                wheelLabel = "kajal";
                break;
            case FACE_BLUSH:
                wheelLabel = "blush";
                break;
            case FACE_BRONZER:
                wheelLabel = "bronzer";
                break;
            case FACE_HIGHLIGHTER:
                wheelLabel = "highlighter";
                break;
            case FACE_COMPACT:
                wheelLabel = "compact";
                break;
            case FACE_CONCEALER:
                wheelLabel = "concealer";
                break;
            case FACE_FOUNDATION:
                wheelLabel = "foundation";
                break;
            case FACE_MOUSSE:
                wheelLabel = "mousse";
                break;
            case FACE_PRIMER:
                wheelLabel = "primer";
                break;
            case DETAN:
                wheelLabel = "de_tan";
                break;
            case GLOSSY:
                wheelLabel = "glossy_skin";
                break;
            case RADIANT:
                wheelLabel = "radiant_skin";
                break;
            case CC_CREAM:
                wheelLabel = "cc_cream";
                break;
            case CC_TRANSFORM:
                wheelLabel = "cc_transform";
                break;
            // This label also serves as the category of the extra event sent by trackWheelClick.
            case PROSTYLIST:
                wheelLabel = "prostylist";
                break;
            default:
                wheelLabel = "none";
                break;
        }
        return wheelLabel;
    }
    /**
     * Only the four top-level wheels get a wheel_ prefixed label; sub-items such as LIPSTICK fall
     * through to none. trackWheelSelection uses this as the category for the parent wheel.
     */
    static String getWheelSectionLabel(final WheelMenuLayout.WheelSection wheel) {
        String sectionLabel;
        switch (wheel) {
            case LIPS:
                sectionLabel = "wheel_lips";
                break;
            case FACE:
                sectionLabel = "wheel_face";
                break;
            case SKIN:
                sectionLabel = "wheel_skin";
                break;
            case EYES:
                sectionLabel = "wheel_eyes";
                break;
            default:
                sectionLabel = "none";
                break;
        }
        return sectionLabel;
    }
    /**
     * Keys off the integer subCategory rather than an enum. Codes 0 to 19 each map to one label,
     * and anything else, including negatives, gives none. This table is kept apart from
     * getWheelItemLabel, so editing a label in one does not change the other.
     */
    static String getProductTypeLabel(final ProductsData productData) {
        String wheelLabel;
        switch (productData.subCategory) {
            case 0:
                wheelLabel = "lip_gloss";
                break;
            case 1:
                wheelLabel = "lip_stick";
                break;
            case 2:
                wheelLabel = "lip_liner";
                break;
            case 3:
                wheelLabel = "eye_mascara";
                break;
            case 4:
                wheelLabel = "kajal";
                break;
            case 5:
                wheelLabel = "eye_shadow";
                break;
            case 6:
                wheelLabel = "eye_liner";
                break;
            case 7:
                wheelLabel = "blush";
                break;
            case 8:
                wheelLabel = "bronzer";
                break;
            case 9:
                wheelLabel = "highlighter";
                break;
            case 10:
                wheelLabel = "compact";
                break;
            case 11:
                wheelLabel = "foundation";
                break;
            case 12:
                wheelLabel = "primer";
                break;
            case 13:
                wheelLabel = "mousse";
                break;
            case 14:
                wheelLabel = "concealer";
                break;
            case 15:
                wheelLabel = "de_tan";
                break;
            case 16:
                wheelLabel = "glossy_skin";
                break;
            case 17:
                wheelLabel = "radiant_skin";
                break;
            case 18:
                wheelLabel = "cc_cream";
                break;
            case 19:
                wheelLabel = "cc_transform";
                break;
            default:
                wheelLabel = "none";
                break;
        }
        return wheelLabel;
    }
    /**
     * Drawer entries to labels, used by trackDrawerMenuClick; unlisted items give none.
     */
    static String getDrawerMenuLabel(final MenuState.MenuItem item) {
        String menuItem;
        switch (item) {
            case HOME:
                menuItem = "home";
                break;
            case PRODUCT_USED:
                menuItem = "product_used";
                break;
            case SAVED_LOOKS:
                menuItem = "saved_looks";
                break;
            case LAKME_STUDIO:
                menuItem = "lakme_studio";
                break;
            case PROFILE:
                menuItem = "profile";
                break;
            case TRENDS_INSPIRATIONS:
                menuItem = "trends_and_inspiration";
                break;
            case DO_IT_YOURSELF:
                menuItem = "do_it_yourself";
                break;
            case LAKME_MAKEUPPRO:
                menuItem = "lakme_makeuppro";
                break;
            case TUTORIAL:
                menuItem = "tutorial";
                break;
            case ABOUT_US:
                menuItem = "about_us";
                break;
            case FAQ:
                menuItem = "faq";
                break;
            case PRIVACY_POLICY:
                menuItem = "privacy_policy";
                break;
            case DISCLAIMER:
                menuItem = "disclaimer";
                break;
            case SIGN_OUT:
                menuItem = "sign_out";
                break;
            default:
                menuItem = "none";
                break;
        }
        return menuItem;
    }
    /**
     * Bottom-bar buttons to labels. The STUDIO label is reused as the category of the second event
     * in trackActivityAction.
     */
    static String getActivityActionLabel(final MakeupProActivity.BottomBarButton button) {
        String menuItem;
        switch (button) {
            case SWITCH:
                menuItem = "switch";
                break;
            case RESET:
                menuItem = "reset_look";
                break;
            case FINALISE:
                menuItem = "finalize_look";
                break;
            case UNDO:
                menuItem = "undo";
                break;
            case STUDIO:
                menuItem = "lakme_studio";
                break;
            case ADJUST:
                menuItem = "adjust";
                break;
            default:
                menuItem = "none";
                break;
        }
        return menuItem;
    }
    /**
     * Label for the capture mode as chosen on the home screen, sent by trackImageModeSelected.
     */
    static String getImageModeLabel(final MakeupProActivity.CaptureMode mode) {
        String modeLabel;
        switch (mode) {
            case REAL_TIME:
                modeLabel = "real_time";
                break;
            case TAKE_PHOTO:
                modeLabel = "camera";
                break;
            case SOCIAL_MEDIA:
                modeLabel = "fb";
                break;
            case GALLERY:
                modeLabel = "gallery";
                break;
            case MODEL:
                modeLabel = "model";
                break;
            default:
                modeLabel = "none";
                break;
        }
        return modeLabel;
    }

    /**
     * Covers the same modes as getImageModeLabel but words TAKE_PHOTO and SOCIAL_MEDIA
     * differently; used for the mode menu event.
     */
    static String getImageModeItemLabel(final MakeupProActivity.CaptureMode mode) {
        String modeLabel;
        switch (mode) {
            case REAL_TIME:
                modeLabel = "real_time";
                break;
            case TAKE_PHOTO:
                modeLabel = "take_photo";
                break;
            case SOCIAL_MEDIA:
                modeLabel = "media";
                break;
            case GALLERY:
                modeLabel = "gallery";
                break;
            case MODEL:
                modeLabel = "model";
                break;
            default:
                modeLabel = "none";
                break;
        }
        return modeLabel;
    }

    /**
     * Used as a property value in trackProfileTab, and as both the category and a key prefix in
     * trackProfileLevel.
     */
    static String getProfileTabLabel(final ProfileLayout.ProfileSection mode) {
        String modeLabel;
        switch (mode) {
            case SKIN_TONE:
                modeLabel = "skin_tone";
                break;
            case SKIN_TYPE:
                modeLabel = "skin_type";
                break;
            case EYE_SHAPE:
                modeLabel = "eye_shape";
                break;
            case LIP_SHAPE:
                modeLabel = "lip_shape";
                break;
            default:
                modeLabel = "none";
                break;
        }
        return modeLabel;
    }

    /**
     * Joins each product as id/name in the set's insertion order, with commas between entries and
     * none after the last. For example, products 12 Rose then 15 Coral give 12/Rose,15/Coral; one
     * product gives 12/Rose; an empty set gives the empty string. A null name appears as the text
     * null through string concatenation.
     */
    static String getProductsLabel(LinkedHashSet<ProductsData> products) {
        Iterator iterator = products.iterator();
        String productsLabel = "";

        while(iterator.hasNext()) {
            ProductsData p = (ProductsData)iterator.next();
            // Looking one step ahead: if another element follows, this one gets a trailing comma.
            if (iterator.hasNext()) {
                productsLabel = productsLabel + p.productId + "/" + p.name + ",";
            } else {
                productsLabel = productsLabel + p.productId + "/" + p.name;
            }
        }

        return productsLabel;
    }
    /**
     * Same joining rule as getProductsLabel with ids only; the example set above yields 12,15.
     */
    static String getProductIdsLabel(LinkedHashSet<ProductsData> products) {
        Iterator iterator = products.iterator();
        String productsLabel = "";

        while(iterator.hasNext()) {
            ProductsData p = (ProductsData)iterator.next();
            if (iterator.hasNext()) {
                productsLabel = productsLabel + p.productId + ",";
            } else {
                productsLabel = productsLabel + p.productId;
            }
        }

        return productsLabel;
    }
    /**
     * Names only, same separator rule, so the example set gives Rose,Coral; commas inside names
     * are written as they are.
     */
    static String getProductNamesLabel(LinkedHashSet<ProductsData> products) {
        Iterator iterator = products.iterator();
        String productsLabel = "";

        while(iterator.hasNext()) {
            ProductsData p = (ProductsData)iterator.next();
            if (iterator.hasNext()) {
                productsLabel = productsLabel + p.name + ",";
            } else {
                productsLabel = productsLabel + p.name;
            }
        }

        return productsLabel;
    }



    /**
     * Sends one wheel/clicked event with the item label as both ga_label and part_type. For
     * PROSTYLIST a second event follows, whose category is that label itself and whose properties
     * are empty.
     */
    public static void trackWheelClick(final WheelMenuLayout.WheelSection wheel) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String wheelLabel = getWheelItemLabel(wheel);
        String screen = "home_screen";
        String category_= "wheel";

        // put throws only for a null key or a non-finite number, neither of which can occur with
        // these string values, so the empty catch drops nothing here.
        try {
            properties.put("ga_label", wheelLabel);
            properties.put("part_type", wheelLabel);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category_, "clicked", properties);

        // Extra event only for this section, sent after the general wheel click.
        if (wheel == WheelMenuLayout.WheelSection.PROSTYLIST) {
            JSONObject prostylistProperties = new JSONObject();
            tracker.trackEvents(appContext, screen, wheelLabel, "clicked", prostylistProperties);
        }
    }

    /**
     * wheelSection is the tapped item and wheel its parent; when the parent is null, nothing is
     * sent. The parent's wheel_ label becomes the category and the item label fills ga_label and
     * product_group. For example, LIPS with LIPSTICK sends category wheel_lips and label
     * lip_stick.
     */
    public static void trackWheelSelection(final WheelMenuLayout.WheelSection wheelSection, final WheelMenuLayout.WheelSection wheel) {
        if (wheel != null) {
            com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
            JSONObject properties = new JSONObject();

            String parentLabel = "";
            if (wheel != null) {
                parentLabel = getWheelSectionLabel(wheel);
            }
            String wheelLabel = getWheelItemLabel(wheelSection);

            String screen = "home_screen";

            try {
                properties.put("ga_label", wheelLabel);
                properties.put("product_group", wheelLabel);
            } catch (JSONException ignored) {}

            tracker.trackEvents(appContext, screen, parentLabel, "clicked", properties);
        }
    }

    /**
     * The category comes from the product's subCategory code, so a code of 1 files the event under
     * lip_stick. The id/name pair goes to ga_label, and each part also goes into its own key.
     */
    public static void trackProductSelected(final ProductsData product) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String category = getProductTypeLabel(product);
        String screen = "home_screen";
        String productLabel = product.productId + "/" + product.name;
        // Prefixing with an empty string turns both values into strings, and a null name into the
        // text null, so the keys are present in every case.
        String productId = "" + product.productId;
        String productName = "" + product.name;

        try {
            properties.put("ga_label", productLabel);
            properties.put("product_id", productId);
            properties.put("product_name", productName);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * Drawer click: the mapped label fills both ga_label and menu_item_name under the drawer_menu
     * category.
     */
    public static void trackDrawerMenuClick(final MenuState.MenuItem item) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String itemLabel = getDrawerMenuLabel(item);
        String screen = "home_screen";
        String category = "drawer_menu";

        try {
            properties.put("ga_label", itemLabel);
            properties.put("menu_item_name", itemLabel);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * Sends the bottom-bar action with the same category and keys as drawer clicks. For STUDIO, a
     * second event follows with the button label as its category and no properties.
     */
    public static void trackActivityAction(final MakeupProActivity.BottomBarButton button) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String itemLabel = getActivityActionLabel(button);
        String screen = "home_screen";
        String category = "drawer_menu";

        try {
            properties.put("ga_label", itemLabel);
            properties.put("menu_item_name", itemLabel);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);

        if (button == MakeupProActivity.BottomBarButton.STUDIO) {
            JSONObject studioProperties = new JSONObject();
            tracker.trackEvents(appContext, screen, itemLabel, "clicked", studioProperties);
        }
    }

    /**
     * email is added only when it is non-null and non-empty, so a missing or blank address leaves
     * the key out. With Android's org.json, putting a null provider removes the key instead of
     * storing null, so ga_label and button would then be absent.
     */
    public static void trackLogin(String provider, String email) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "home_screen";
        String category = "login";

        try {
            properties.put("ga_label", provider);
            properties.put("button", provider);
            if (email != null && !email.isEmpty()) {
                properties.put("email", email);
            }
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * action is passed straight through as the event action, so the caller decides its wording;
     * provider fills both ga_label and media_type.
     */
    public static void trackSocialLogin(String provider, String action) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "login_screen";

        String category = "social_login";

        try {
            properties.put("ga_label", provider);
            properties.put("media_type", provider);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, action, properties);
    }

    /**
     * Sends two events in order, tone then type, under the profile category with their own action
     * names. Both values are sent as strings.
     */
    public static void trackSkinSelection(int tone, int type) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject toneProperties = new JSONObject();
        JSONObject typeProperties = new JSONObject();

        String screen = "profile_screen";
        String category = "profile";

        // Indices are shifted up by one before sending: tone 0 and type 2 are reported as
        // skin_tone 1 and skin_type 3.
        tone += 1;
        type += 1;

        try {
            toneProperties.put("ga_label", "" + tone);
            toneProperties.put("skin_tone", "" + tone);
            typeProperties.put("ga_label", "" + type);
            typeProperties.put("skin_type", "" + type);
        } catch (JSONException ignored) {}


        tracker.trackEvents(appContext, screen, category, "skin_tone_select", toneProperties);
        tracker.trackEvents(appContext, screen, category, "skin_type_select", typeProperties);


    }

    /**
     * tab is sent as given, without a mapping helper, in both ga_label and part_type.
     */
    public static void trackProstylistTab(String tab) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "prostylist_screen";
        String category= "prostylist";

        try {
            properties.put("ga_label", tab);
            properties.put("part_type", tab);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "tab_clicked", properties);
    }

    /**
     * Home-screen mode choice, sent under the image_mode category with the mode_selected action.
     */
    public static void trackImageModeSelected(final MakeupProActivity.CaptureMode mode) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String modeLabel = getImageModeLabel(mode);
        String screen = "home_screen";
        String category= "image_mode";

        try {
            properties.put("ga_label", modeLabel);
            properties.put("part_type", modeLabel);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "mode_selected", properties);
    }

    /**
     * mode_menu is used as both the screen and the category, with the menu-specific mode wording.
     */
    public static void trackModeMenuSelected(final MakeupProActivity.CaptureMode mode) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String modeLabel = getImageModeItemLabel(mode);
        String screen = "mode_menu";
        String category= "mode_menu";

        try {
            properties.put("ga_label", modeLabel);
            properties.put("item_name", modeLabel);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "selected", properties);
    }

    /**
     * Profile tab click: the tab label fills ga_label and profile_tab under the tabs category.
     */
    public static void trackProfileTab(final ProfileLayout.ProfileSection tab) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();
        String tabLabel = getProfileTabLabel(tab);
        String screen = "profile_screen";
        String category= "tabs";

        try {
            properties.put("ga_label", tabLabel);
            properties.put("profile_tab", tabLabel);
        } catch (JSONException ignored) {}
        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * The section label serves as the category and as the prefix of a key built at run time. The
     * level is sent as a number, not a string, after a +1 shift. For example, SKIN_TYPE with level
     * 0 sends category skin_type and skin_type_level = 1. A section without a case gives category
     * none and key none_level.
     */
    public static void trackProfileLevel(final ProfileLayout.ProfileSection section, int level) {
        String category = getProfileTabLabel(section);
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "profile_screen";

        level += 1;

        try {
            properties.put("ga_label", level);
            properties.put(category + "_level", level);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);

    }

    /**
     * Labels both the item and its parent with getWheelItemLabel and joins them with a double
     * underscore; parent EYES and item EYE_SHADOW give eyes__eye_shadow. diy.parent must be
     * non-null, since a switch on a null enum throws NullPointerException.
     */
    public static void trackDiySelection(final WheelMenuLayout.WheelSection diy) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();
        String sectionName = getWheelItemLabel(diy.parent);
        String subSectionName = getWheelItemLabel(diy);
        String screen = "home_screen";
        String category= "diy";

        try {
            properties.put("ga_label", sectionName + "__" + subSectionName);
            properties.put("section_name", sectionName);
            properties.put("subsection_name", subSectionName);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    public static void trackBackPressed(final WheelMenuLayout.WheelSection diy) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();
        String level = "level1";

        // Depth 2 reports level2; every other depth, including 0 and 3, keeps level1.
        if (diy.depth == 2) {
            level = "level2";
        }

        String sectionName = getWheelItemLabel(diy);
        String screen = "home_screen";
        String category= "back";

        try {
            properties.put("ga_label", level);
            properties.put("section_name", sectionName);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "pressed", properties);
    }

    /**
     * Sends the whole set three ways in one event: the combined id/name list, ids only and names
     * only. An empty set sends three empty strings.
     */
    public static void trackFinalise(LinkedHashSet<ProductsData> products) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String productsLabel = getProductsLabel(products);
        String productIds = getProductIdsLabel(products);
        String productNames = getProductNamesLabel(products);
        String screen = "home_screen";
        String category= "finalise";

        try {
            properties.put("ga_label", productsLabel);
            properties.put("product_id", productIds);
            properties.put("product_name", productNames);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * The screen comes from the static MakeupProActivity.currentScreen at call time, and the
     * caller's state string becomes the action; properties stay empty.
     */
    public static void trackAppState(String state) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = MakeupProActivity.currentScreen;
        String category= "appstate";

        tracker.trackEvents(appContext, screen, category, state, properties);
    }
    /**
     * Same screen source as trackAppState, with a fixed category and action and no properties.
     */
    public static void trackOutOfMemory() {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = MakeupProActivity.currentScreen;
        String category= "device_out_of_memory";

        tracker.trackEvents(appContext, screen, category, "crashed", properties);
    }

    /**
     * The product string is the category. size is stored as a number under ga_value and quantity.
     * A NaN or infinite size makes put throw after ga_label is set; the catch swallows it, and the
     * event goes out without those two keys.
     */
    public static void trackDownload(final String product, final float size) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = MakeupProActivity.currentScreen;
        String category = product;

        try {
            properties.put("ga_label", "downloaded");
            properties.put("ga_value", size);
            properties.put("quantity", size);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "downloaded", properties);
    }
    /**
     * The error text goes to ga_label, while error_status is written as the empty string on every
     * call.
     */
    public static void trackDownloadFailed(final String product, final String error) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = MakeupProActivity.currentScreen;
        String category = product;

        try {
            properties.put("ga_label", error);
            properties.put("error_status", "");
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "failed", properties);
    }
    /**
     * Unlike trackProductSelected, the name is put without a string prefix, so under Android's
     * org.json a null name removes the product_name key instead of sending the text null.
     */
    public static void trackProductRemoved(final ProductsData product) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "product_used_screen";
        String category= "products_used";

        String productLabel = product.productId + "/" + product.name;
        String productId = "" + product.productId;
        String productName = product.name;

        try {
            properties.put("ga_label", productLabel);
            properties.put("product_id", productId);
            properties.put("product_name", productName);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "removed", properties);

    }
    /**
     * Bare click event with empty properties.
     */
    public static void trackExploreMore() {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "products_used_screen";
        String category= "explore_more";

        tracker.trackEvents(appContext, screen, category, "clicked", properties);

    }
    /**
     * Same three product strings as trackFinalise, sent under the buy_now category.
     */
    public static void trackBuyNow(LinkedHashSet<ProductsData> products) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String productsLabel = getProductsLabel(products);
        String productIds = getProductIdsLabel(products);
        String productNames = getProductNamesLabel(products);
        String screen = "products_used_screen";
        String category= "buy_now";

        try {
            properties.put("ga_label", productsLabel);
            properties.put("product_id", productIds);
            properties.put("product_name", productNames);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * The category joins parent and item labels, so parent LIPS with LIPSTICK gives
     * lips__lip_stick; wheel.parent must be non-null for the same switch reason as in
     * trackDiySelection. Intensity is sent as text, so 0.5f becomes 0.5 in both ga_value and
     * value.
     */
    public static void trackIntensityAdjusted(final WheelMenuLayout.WheelSection wheel, final ProductsData product, float intensity) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String parentLabel = getWheelItemLabel(wheel.parent);
        String wheelLabel = getWheelItemLabel(wheel);
        String category = parentLabel + "__" + wheelLabel;

        String screen = "home_screen";
        try {
            properties.put("ga_label", product.productId + "/" + product.name);
            properties.put("ga_value", "" + intensity);
            properties.put("value", "" + intensity);
            properties.put("product_id", "" + product.productId);
            properties.put("product_name", "" + product.name);

        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "intensity_adjusted", properties);
    }
    /**
     * look.id and look.name are combined as id/name for ga_label and also sent separately as
     * strings; a null name shows up as the text null.
     */
    public static void trackLookClicked(final com.selverel.lakme.makeuppro.common.LookSettings look) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "prostylist_screen";
        String category = "looks";

        try {
            properties.put("ga_label", look.id + "/" + look.name);
            properties.put("look_name", "" + look.name);
            properties.put("look_id", "" + look.id);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }
    /**
     * Same property shape as trackLookClicked, filed under the diy category.
     */
    public static void trackDiyLookClicked(final com.selverel.lakme.makeuppro.common.LookSettings look) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "prostylist_screen";
        String category = "diy";

        try {
            properties.put("ga_label", look.id + "/" + look.name);
            properties.put("look_name", "" + look.name);
            properties.put("look_id", "" + look.id);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * sourceId fills both ga_label and notification_id. Every argument is stringified, so a null
     * arrives as the text null rather than as a missing key.
     */
    public static void trackNotificationClicked(String sourceId, String source, String viewId, String view) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "home_screen";
        String category = "notification";

        try {
            properties.put("ga_label", "" + sourceId);
            properties.put("notification_type", "" + source);
            properties.put("notification_id", "" + sourceId);
            properties.put("view_detail", "" + view);
            properties.put("view_id", "" + viewId);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);
    }

    /**
     * Product set in its three joined forms, sent under email_self on the finalise look screen.
     */
    public static void trackEmailSelf(LinkedHashSet<ProductsData> products) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String productsLabel = getProductsLabel(products);
        String productIds = getProductIdsLabel(products);
        String productNames = getProductNamesLabel(products);
        String screen = "finalise_look_screen";
        String category= "email_self";

        try {
            properties.put("ga_label", productsLabel);
            properties.put("product_id", productIds);
            properties.put("product_name", productNames);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, "clicked", properties);

    }

    /**
     * lookCount is passed as the event action, not as a property. The email goes into both
     * ga_label and email_id; with Android's org.json, a null email or mobile number removes its
     * key.
     */
    public static void trackMailLookToSelf(String emailId, String mobileNo, String lookCount) {
        com.ralnedex.lakmemup1.analytics.AnalyticsTracker tracker = com.ralnedex.lakmemup1.analytics.AnalyticsTracker.getInstance();
        JSONObject properties = new JSONObject();

        String screen = "email_self_screen";
        String category = "mail_look_to_self";

        try {
            properties.put("ga_label", emailId);
            properties.put("email_id", emailId);
            properties.put("mobile_no", mobileNo);
        } catch (JSONException ignored) {}

        tracker.trackEvents(appContext, screen, category, lookCount, properties);
    }


}
