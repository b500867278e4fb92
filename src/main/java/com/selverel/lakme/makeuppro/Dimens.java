package com.selverel.lakme.makeuppro;

import com.selverel.utils.DisplayUtils;

/**
 * The pixel sizes of the makeup screens, derived from the screen, and the app's feature flags. Like
 * ScreenSizes, they are computed once, when the class loads (LooksLayout.Mode reads some while it
 * loads), so the application context must be set first: MyApplication does that.
 */
public class Dimens {

    // flags
    /** In beauty-advisor mode, sharing a look e-mails it through the advisor popup. */
    public static boolean beautyAdvisorMode = false;
    public static boolean buyNowHidden = false;
    public static boolean showSplash = false;
    /** The analytics testing configuration (true) or the production one (false). */
    public static boolean ANALYTICS_CONFIG = false;

    // screen
    public static int screenWidth, screenHeight;
    /** The shorter screen side; text sizes and square items follow it. */
    public static int baseUnit;

    // bars and titles
    public static int BAR_HEIGHT, ICON_PADDING, iconPadding;
    public static int titleBarHeight, titleBarIconSize, titleBarTextSize, titleBarTextMargin, titleTextSize, titleTextPadding;
    public static int bottomBarHeight, barButtonPaddingX, barButtonPaddingY, barButtonTextSize;
    public static int filterBarHeight, filterPaddingHorizontal, filterPaddingVertical, filterTextSize;
    public static int closeButtonHeight, closeButtonPadding;

    // popups
    public static int popupWidth, popupHeight, popupPaddingLeft, popupPaddingRight, popupPaddingV, popupCloseWidth;
    public static int popupTextPaddingH, popupTextPaddingV, popupHeaderTextSize;
    public static int popupMessagePaddingH, popupMessagePaddingV, popupMessageTextSize;
    public static int alertWidth, alertHeight, emailPopupWidth, emailPopupHeight;
    public static int looksPopupWidth, looksPopupHeight, instantLooksHeight, savedLooksHeight, productsUsedHeight;
    public static int selectModelWidth, selectModelHeight;
    public static int productRecDialogWidth, productRecDialogHeight, productRecDialogMargin, productRecDialogTopMargin, productRecordDialogTextSize;
    public static int lightingPopupWidth, lightingPopupHeight, lightingPopupX, lightingPopupY;
    public static int lightingPopupPaddingHorizontal, lightingPopupPaddingVertical, lightingPopupTextSize;
    public static int lightingPopupCloseSize, lightingPopupCloseOffsetX, lightingPopupCloseOffsetY;
    public static int toastWidth, toastHeight, toastPaddingX, toastPaddingY;
    public static int tutorialPopupUnit, tutorialTextSize;

    // about us and FAQ
    public static int aboutUsWidth, aboutUsHeight, aboutUsLogoWidth, aboutUsLogoHeight;
    public static int aboutUsTextWidth, aboutUsTextHeight, aboutUsTextPaddingH, aboutUsTextPaddingV;
    public static int logoWidth, logoHeight;
    public static int faqTitleHeight, faqTitleTextSize, faqItemWidth, faqTopRowHeight, faqTopRowPaddingTop;
    public static int faqToggleSize, faqTogglePadding, faqIconWidth, faqIconHeight, faqMargin, faqAnswerMargin;

    // login screen
    public static int mainLogoWidth, mainLogoHeight, mainButtonsWidth, mainButtonsHeight, mainButtonsPaddingH, mainButtonsPaddingV;
    public static int unitLogoPaddingH, unitLogoPaddingV, headerTextPaddingH, headerTextPaddingV, orTextPaddingH, orTextPaddingV;
    public static int rememberTextSize, rememberPaddingH, rememberPaddingV;
    public static int forgotTextSize, forgotTextPaddingH, forgotTextPaddingV;
    public static int errorTextSize, errorPaddingH, errorPaddingV;
    public static int submitWidth, submitHeight, submitPaddingH, submitPaddingV;
    public static int editTextHeight, editTextMarginH, editTextMarginV, socialButtonPaddingH, socialButtonPaddingV;

    // wheel, grids, lists and overlays
    public static int wheelBaseSize, wheelTextSize;
    public static int gridItemHeight, gridItemTextSize;
    public static int intensitySliderWidth, intensitySliderHeight, intensityTextSize;
    public static int dropMenuTopPadding, dropListItemHeight, dropListItemPaddingX, dropListItemPaddingY;
    public static int dropListTextSize, dropListIconWidth, dropListIconPadding;
    public static int overlayHelpTextSize, overlayBottomPadding, overlayHelpTextTopPadding;

    static {
        init();
    }

    private static int part(double size, double factor) {
        return (int) (size * factor);
    }

    private static void init() {
        final int w = DisplayUtils.getScreenWidth();
        final int h = DisplayUtils.getScreenHeight();
        screenWidth = w;
        screenHeight = h;
        baseUnit = DisplayUtils.getMinScreenSize();
        final int u = baseUnit;
        final int text = part(u, 0.04);
        final int smallText = part(u, 0.035);

        BAR_HEIGHT = part(h, 0.08);
        ICON_PADDING = part(BAR_HEIGHT, 0.25);
        iconPadding = ICON_PADDING;
        titleBarHeight = BAR_HEIGHT;
        titleBarIconSize = BAR_HEIGHT;
        titleTextSize = part(BAR_HEIGHT, 0.4);
        // LooksLayout passes this as the title bar's vertical padding, and its title text takes 0.3
        // of the height left inside it, so the padding stays thin.
        titleTextPadding = part(BAR_HEIGHT, 0.05);
        titleBarTextSize = titleTextSize;
        titleBarTextMargin = part(w, 0.04);
        bottomBarHeight = part(h, 0.09);
        barButtonPaddingX = part(w, 0.03);
        barButtonPaddingY = part(bottomBarHeight, 0.15);
        barButtonTextSize = smallText;
        filterBarHeight = part(h, 0.06);
        filterPaddingHorizontal = part(w, 0.03);
        filterPaddingVertical = part(filterBarHeight, 0.15);
        filterTextSize = smallText;
        closeButtonHeight = part(BAR_HEIGHT, 0.7);
        closeButtonPadding = part(closeButtonHeight, 0.2);

        popupWidth = part(w, 0.85);
        popupHeight = part(h, 0.55);
        popupPaddingLeft = part(popupWidth, 0.06);
        popupPaddingRight = popupPaddingLeft;
        popupPaddingV = part(popupHeight, 0.05);
        popupCloseWidth = part(popupWidth, 0.1);
        popupTextPaddingH = part(popupWidth, 0.05);
        popupTextPaddingV = part(popupHeight, 0.03);
        popupHeaderTextSize = part(u, 0.055);
        popupMessagePaddingH = popupTextPaddingH;
        popupMessagePaddingV = popupTextPaddingV;
        popupMessageTextSize = text;
        alertWidth = popupWidth;
        alertHeight = part(h, 0.45);
        emailPopupWidth = popupWidth;
        emailPopupHeight = part(h, 0.75);
        // full-screen popups take the screen size, which BasicPopup lays out as MATCH_PARENT
        looksPopupWidth = w;
        looksPopupHeight = h;
        // the label bar under each looks grid cell (0.45 w high), LooksLayout.Mode.height
        instantLooksHeight = part(w, 0.16);
        savedLooksHeight = part(w, 0.16);
        productsUsedHeight = part(w, 0.16);
        selectModelWidth = w;
        selectModelHeight = h;
        productRecDialogWidth = part(w, 0.8);
        productRecDialogHeight = part(h, 0.4);
        productRecDialogMargin = (w - productRecDialogWidth) / 2;
        productRecDialogTopMargin = (h - productRecDialogHeight) / 2;
        productRecordDialogTextSize = text;
        lightingPopupWidth = part(w, 0.8);
        lightingPopupHeight = part(h, 0.2);
        lightingPopupX = (w - lightingPopupWidth) / 2;
        lightingPopupY = part(h, 0.25);
        lightingPopupPaddingHorizontal = part(lightingPopupWidth, 0.08);
        lightingPopupPaddingVertical = part(lightingPopupHeight, 0.15);
        lightingPopupTextSize = text;
        lightingPopupCloseSize = part(u, 0.08);
        lightingPopupCloseOffsetX = lightingPopupCloseSize / 2;
        lightingPopupCloseOffsetY = lightingPopupCloseSize / 2;
        toastWidth = part(w, 0.6);
        toastHeight = part(h, 0.08);
        toastPaddingX = part(toastWidth, 0.05);
        toastPaddingY = part(toastHeight, 0.2);
        // The step popup is 1.5 units by 1 (its box is inset by a tenth of that width); the text
        // is 0.34 unit smaller each way, and holds five lines of tutorialTextSize.
        tutorialPopupUnit = part(u, 0.4);
        tutorialTextSize = text;

        aboutUsWidth = w;
        aboutUsHeight = h;
        aboutUsLogoWidth = part(w, 0.5);
        aboutUsLogoHeight = part(aboutUsLogoWidth, 0.4);
        aboutUsTextWidth = part(w, 0.85);
        aboutUsTextHeight = part(h, 0.55);
        aboutUsTextPaddingH = part(w, 0.05);
        aboutUsTextPaddingV = part(h, 0.03);
        logoWidth = part(w, 0.4);
        logoHeight = part(logoWidth, 0.4);
        faqTitleHeight = BAR_HEIGHT;
        faqTitleTextSize = titleTextSize;
        faqItemWidth = part(w, 0.9);
        // FaqItemView pads the top row by faqToggleSize below, so the question (two lines at 20 dp)
        // gets the 0.68 of this height left between the paddings, and the square icon with its
        // bottom margin fits in it.
        faqTopRowHeight = part(h, 0.14);
        faqTopRowPaddingTop = part(faqTopRowHeight, 0.1);
        faqToggleSize = part(faqTopRowHeight, 0.22);
        faqTogglePadding = faqToggleSize / 5;
        faqIconWidth = part(faqTopRowHeight, 0.4);
        faqIconHeight = faqIconWidth;
        faqMargin = part(w, 0.03);
        faqAnswerMargin = faqMargin;

        mainLogoWidth = part(w, 0.6);
        mainLogoHeight = part(mainLogoWidth, 0.5);
        mainButtonsWidth = part(w, 0.8);
        mainButtonsHeight = part(h, 0.3);
        mainButtonsPaddingH = part(w, 0.05);
        mainButtonsPaddingV = part(h, 0.02);
        unitLogoPaddingH = part(w, 0.1);
        unitLogoPaddingV = part(h, 0.02);
        headerTextPaddingH = part(w, 0.05);
        headerTextPaddingV = part(h, 0.015);
        orTextPaddingH = headerTextPaddingH;
        orTextPaddingV = headerTextPaddingV;
        rememberTextSize = smallText;
        rememberPaddingH = part(w, 0.05);
        rememberPaddingV = part(h, 0.01);
        forgotTextSize = smallText;
        forgotTextPaddingH = rememberPaddingH;
        forgotTextPaddingV = rememberPaddingV;
        errorTextSize = smallText;
        errorPaddingH = rememberPaddingH;
        errorPaddingV = rememberPaddingV;
        submitWidth = part(w, 0.6);
        submitHeight = part(h, 0.08);
        submitPaddingH = part(submitWidth, 0.05);
        submitPaddingV = part(submitHeight, 0.1);
        editTextHeight = part(h, 0.07);
        editTextMarginH = part(w, 0.05);
        editTextMarginV = part(h, 0.01);
        socialButtonPaddingH = part(w, 0.02);
        socialButtonPaddingV = part(h, 0.01);

        wheelBaseSize = part(u, 0.9);
        wheelTextSize = smallText;
        gridItemHeight = part(w, 0.45);
        gridItemTextSize = smallText;
        intensitySliderWidth = part(w, 0.8);
        intensitySliderHeight = part(h, 0.05);
        intensityTextSize = smallText;
        dropMenuTopPadding = BAR_HEIGHT;
        dropListItemHeight = part(h, 0.07);
        dropListItemPaddingX = part(w, 0.04);
        dropListItemPaddingY = part(dropListItemHeight, 0.15);
        dropListTextSize = text;
        dropListIconWidth = part(dropListItemHeight, 0.8);
        dropListIconPadding = part(dropListIconWidth, 0.15);
        overlayHelpTextSize = text;
        overlayBottomPadding = part(h, 0.1);
        overlayHelpTextTopPadding = part(h, 0.05);
    }
}
