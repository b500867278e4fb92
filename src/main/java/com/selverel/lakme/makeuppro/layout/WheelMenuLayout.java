/*
 * Builds and drives a stack of nested WheelMenu views for choosing makeup: a main category wheel,
 * four category wheels, one product wheel per non-standalone slot, and back, blank, division and
 * DIY wheels. navigateTo hides every wheel, then shows the set for the requested WheelSection by
 * depth (0 main, 1 category, 2 products). Standalone skin and primer sections do not navigate;
 * applySelection toggles them in place. Product picks are applied or removed through the
 * ProductCatalog and reported to the Listener as copies scaled by the per-slot intensities array,
 * which the IntensitySlider also writes. The constructor builds all wheels, setIntensitySlider
 * must come before the intensity reset and set methods, and setProductController fills the product
 * wheels.
 */
package com.selverel.lakme.makeuppro.layout;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.math.MathUtils;
import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.common.ProductCatalog;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.ralnedex.WheelDiyInfo;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.layout.tutorial.VisibilityListener;
import com.selverel.lakme.makeuppro.widgets.ArrowDisplayView;
import com.selverel.lakme.makeuppro.widgets.wheel.BitmapWheelItem;
import com.selverel.lakme.makeuppro.widgets.wheel.ImageArcDrawable;
import com.selverel.lakme.makeuppro.widgets.wheel.LayerArcDrawable;
import com.selverel.lakme.makeuppro.widgets.wheel.SolidArcDrawable;
import com.selverel.lakme.makeuppro.widgets.wheel.StrokeArcDrawable;
import com.selverel.lakme.makeuppro.widgets.wheel.TextWheelItem;
import com.selverel.lakme.makeuppro.widgets.wheel.WheelDrawable;
import com.selverel.lakme.makeuppro.widgets.wheel.WheelItem;
import com.selverel.lakme.makeuppro.widgets.wheel.WheelMenu;
import com.selverel.lakme.makeuppro.widgets.wheel.WheelSwatches;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.graphics.ProgressBase;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.utils.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Also serves as the item listener of the main and category wheels, whose item data are the
 * WheelSection values to open.
 */
public class WheelMenuLayout extends FrameLayout implements WheelMenu.OnItemSelectListener {

    public static final float MAX_SCALE = 2.8f;
    /**
     * Intensities are fractions that scale a product's size before it is reported. Every slot
     * starts at 0.6; the kajal pencil slot resets to 0.5.
     */
    public static final float DEFAULT_SLIDER_VALUE = 0.6f;
    public static final float DEFAULT_INTENSITY = 0.6f;
    public static final float DEFAULT_LEVEL = 0.6f;
    public static final float KAJAL_PENCIL_INTENSITY = 0.5f;

    private static final String TAG = WheelMenuLayout.class.getSimpleName();

    public final int SECTION_COUNT = 4;
    public final int MAX_ITEMS_PER_PAGE = 16;
    public final int MAX_VISIBLE_ROWS = 6;
    public final int COLUMN_COUNT = 4;

    /**
     * Index of the chosen standalone item on the skin category wheel (slot minus DETAN's slot, so
     * 0 to 2), or -1 when none. navigateTo re-selects it whenever a skin product wheel opens.
     */
    int skinSelection = -1;
    /**
     * Same for the face wheel: slot minus faceIndexOffset, so the primer slot 12 gives 5. Holds -1
     * when none.
     */
    int faceSelection = -1;

    /**
     * Set at the end of initialize so a second call only logs a warning and rebuilds nothing.
     */
    boolean initialized = false;

    /**
     * Slot 7, FACE_BLUSH's slot and the first item of the face wheel; subtracting it turns a face
     * slot into a face-wheel item index.
     */
    int faceIndexOffset = WheelSection.FACE_BLUSH.slotIndex;

    /**
     * Source of products per slot and the target of apply and remove calls. The product wheels and
     * applySelection call it directly, so it must be set before any item is picked.
     */
    ProductCatalog productController;

    // Reference to this layout, passed to the listener.
    WheelMenuLayout layout;

    /**
     * Handle-sized wheel shown at depth 1 and 2; selecting it goes up one level through goBack.
     */
    WheelMenu backMenu;
    /**
     * Handle-sized filler wheel, shown only together with the main wheel at depth 0.
     */
    WheelMenu blankMenu;
    /**
     * Top-level wheel whose items carry SKIN, FACE, EYES, LIPS and PROSTYLIST as data.
     */
    WheelMenu mainMenu;
    /**
     * Label wheel shown above the lipstick and mousse product wheels; clicks on those wheels
     * rebuild its text.
     */
    WheelMenu divisionMenu;
    /**
     * Non-interactive wheel with one image item; selecting it reports the current section's DIY
     * slot id.
     */
    WheelMenu diyMenu;
    /**
     * Indexed by a depth-1 section's sectionIndex minus one: lips 0, eyes 1, face 2, skin 3.
     */
    WheelMenu[] secondaryMenus;
    /**
     * Indexed by slotIndex, 20 entries. The four standalone slots (12, 15, 16, 17) stay null, so
     * loops over it check for null.
     */
    WheelMenu[] productMenus;

    /**
     * Found and sized lazily by showArrow; hideArrow checks for null because it may not exist yet.
     */
    ArrowDisplayView arrowDisplay;
    /**
     * Arrow drawables are created on first use and reused for every later arrow.
     */
    AssetDrawable cwArrow, ccwArrow;

    /**
     * May stay null until setIntensitySlider. navigateTo and syncSliderIntensity check for that,
     * but the reset and setIntensities methods do not.
     */
    IntensitySlider intensitySlider;

    // Wheel intensities by slot.
    float[] intensities;

    /**
     * Kept so a new pulse or stopPulseAnimation can cancel the running one.
     */
    ObjectAnimator alphaAnimator;

    /**
     * Four lists, one per skin-wheel item, indexed by slot minus DETAN's slot. setProductsForSlot
     * adds to them only for the standalone DIY slots.
     */
    ArrayList<ArrayList<ProductsData>> groupedProducts;

    /**
     * Last section opened by navigateTo. Standalone toggles do not change it, so whenever it has
     * depth 2 its slot has a product wheel.
     */
    WheelSection currentSection;

    /**
     * Compared in setDimmed so that repeated calls with the same value do nothing.
     */
    boolean dimmed;

    /**
     * Receives product toggles and updates, slider changes, DIY slot ids and the pro stylist
     * request; many paths check it for null, but applySelection and applyProduct call it directly.
     */
    Listener listener;

    /**
     * Told true when the main wheel or the pro stylist entry is opened, false for every other
     * section.
     */
    VisibilityListener tutorialListener;

    int selectedIndex;

    /**
     * Callbacks fired by this layout. onProductToggled comes from product wheels, applyProduct and
     * applySelection; onProductSelected from the slider; onSectionChanged carries a WheelDiyInfo
     * slot id, not a section index.
     */
    public interface Listener {
        public void onProductToggled(WheelMenuLayout owner, ProductsData product, boolean isActive);

        public void onProductSelected(WheelMenuLayout wheelMenuLayout, ProductsData product);

        public void onProductUpdated(ProductsData product);

        public void onSectionChanged(WheelMenuLayout controller, int index);

        public void onProstylistOpened();
    }

    /**
     * Enum which controls the hierarchy of wheels.
     */
    public enum WheelSection {
        /**
         * Arguments are parent, position on the parent's wheel, depth (0 top, 1 category, 2
         * product) and slot. For depth 0 and 1 the slot repeats the position and only the depth-2
         * slots index the per-slot arrays.
         */
        MAIN(null, 0, 0, 0),
        NONE(null, 1, 0, 1),

        PROSTYLIST(MAIN, 0, 1, 0),
        LIPS(MAIN, 1, 1, 1),
        EYES(MAIN, 2, 1, 2),
        FACE(MAIN, 3, 1, 3),
        SKIN(MAIN, 4, 1, 4),

        LIPGLOSS(LIPS, 0, 2, 0),
        LIPSTICK(LIPS, 1, 2, 1),
        LIP_LINER(LIPS, 2, 2, 2),

        EYE_MASCARA(EYES, 0, 2, 3),
        KAJAL_PENCIL(EYES, 1, 2, 4),
        EYE_SHADOW(EYES, 2, 2, 5),
        EYE_LINER(EYES, 3, 2, 6),

        FACE_BLUSH(FACE, 0, 2, 7),
        FACE_BRONZER(FACE, 1, 2, 8),
        FACE_HIGHLIGHTER(FACE, 2, 2, 9),
        FACE_COMPACT(FACE, 3, 2, 10),
        FACE_FOUNDATION(FACE, 4, 2, 11),
        FACE_PRIMER(FACE, 5, 2, 12),
        FACE_MOUSSE(FACE, 6, 2, 13),
        FACE_CONCEALER(FACE, 7, 2, 14),

        DETAN(SKIN, 0, 2, 15),
        GLOSSY(SKIN, 1, 2, 16),
        RADIANT(SKIN, 2, 2, 17),
        CC_CREAM(SKIN, 3, 2, 18),
        CC_TRANSFORM(SKIN, 3, 2, 19);

        // Start/end pairs into values() giving the sections of each secondary menu.
        public static final int[] groupEnds = {7, 10, 10, 14, 14, 22, 22, 27};
        // Start/end pairs into the secondary menu label array for each secondary menu.
        public static final int[] groupStarts = {0, 3, 3, 7, 7, 15, 15, 20};

        /**
         * Null only for MAIN and NONE, which is where goBack stops.
         */
        public WheelSection parent;
        /**
         * For depth-1 sections, this value minus one indexes secondaryMenus. For skin and face
         * children it is the item index on that wheel, which applySelection relies on.
         */
        int sectionIndex;
        public int depth;
        /**
         * Index into intensities and productMenus, 0 to 19 for depth-2 sections. CC_CREAM and
         * CC_TRANSFORM share position 3 but keep separate slots 18 and 19.
         */
        int slotIndex;
        /**
         * Minus one gives the four category wheels; PROSTYLIST, the fifth depth-1 entry, opens no
         * wheel.
         */
        public static final int MENU_COUNT = 5;

        /**
         * Length of the per-slot arrays, one more than the largest slotIndex, 19.
         */
        public static final int TOTAL_SLOTS = 20;

        WheelSection(WheelSection parent, int sectionIndex, int depth, int slotIndex) {
            this.parent = parent;
            this.sectionIndex = sectionIndex;
            this.depth = depth;
            this.slotIndex = slotIndex;
        }
    }

    /**
     * Plain numeric names for slots; for example SLOT_1 is LIPSTICK, SLOT_6 EYE_LINER, SLOT_12
     * FACE_PRIMER and SLOT_13 FACE_MOUSSE.
     */
    public class WheelSlot {
        public static final int NO_SLOT = -1;
        public static final int SLOT_0 = 0;
        public static final int SLOT_1 = 1;
        public static final int SLOT_2 = 2;
        public static final int SLOT_3 = 3;
        public static final int SLOT_4 = 4;
        public static final int SLOT_5 = 5;
        public static final int SLOT_6 = 6;
        public static final int SLOT_7 = 7;
        public static final int SLOT_8 = 8;
        public static final int SLOT_9 = 9;
        public static final int SLOT_10 = 10;
        public static final int SLOT_11 = 11;
        public static final int SLOT_12 = 12;
        public static final int SLOT_13 = 13;
    }

    /**
     * Computed from DisplayUtils.scaledPixels in initialize; styleProductMenu applies
     * largeWheelScale to every product wheel.
     */
    float smallWheelScale, largeWheelScale;
    /**
     * Set in buildDivisionMenu and read later by the lipstick and mousse click listener so the
     * rebuilt label keeps the same size.
     */
    float textSize;

    /**
     * Builds every wheel at once, so the layout is fully usable right after inflation except for
     * the listener, slider and catalog.
     */
    public WheelMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Order matters: the layout is inflated before buildMenus looks up its views, and
     * navigateTo(MAIN) runs last because it hides and shows menus that must already exist.
     */
    void initialize() {
        if (initialized) {
            Log.w(TAG, "Already initialized.");
        } else {
            this.layout = this;

            // Attaches the inflated children directly to this FrameLayout. The back, blank, main,
            // division, DIY and arrow views are found in it by id.
            LayoutInflater.from(getContext()).inflate(R.layout.wheel_menu, this);

            // Both scales come from the same helper, 1 and 2 scaled pixels, so the large scale is
            // twice the small one on any screen.
            smallWheelScale = DisplayUtils.scaledPixels(1);
            largeWheelScale = DisplayUtils.scaledPixels(2);

            this.intensities = new float[WheelSection.TOTAL_SLOTS];
            for (int i = 0; i < intensities.length; ++i) {
                intensities[i] = DEFAULT_INTENSITY;
            }

            buildMenus();

            this.groupedProducts = new ArrayList<ArrayList<ProductsData>>();

            // Four groups, matching skin-wheel offsets 0 to 3 used by setProductsForSlot and
            // applySelection.
            for (int i = 0; i < 4; ++i) {
                groupedProducts.add(new ArrayList<ProductsData>());
            }

            this.dimmed = false;
            this.initialized = true;

            // Sets currentSection, so the slider callback and goBack never read it as null after
            // construction.
            navigateTo(WheelSection.MAIN);
        }
    }

    /**
     * May be null; most notification paths then skip the callback.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.tutorialListener = listener;
    }

    /**
     * Installs the intensity callback and moves the slider to 0.6, but leaves the stored per-slot
     * intensities unchanged.
     */
    public void setIntensitySlider(IntensitySlider slider) {
        this.intensitySlider = slider;
        attachSliderListener();
    }

    /**
     * Leaves all 20 slots at 0.6 except the kajal pencil slot 4 at 0.5; the blush and eye shadow
     * branches assign the same 0.6. Needs the slider to be set, since it is moved to 0.6 at the
     * end.
     */
    public void resetIntensities() {
        for (int i = 0; i < intensities.length; ++i) {
            intensities[i] = DEFAULT_INTENSITY;
            if (i == WheelSection.FACE_BLUSH.slotIndex) intensities[i] = DEFAULT_INTENSITY;
            else if (i == WheelSection.EYE_SHADOW.slotIndex) intensities[i] = DEFAULT_INTENSITY;
            else if (i == WheelSection.KAJAL_PENCIL.slotIndex)
                intensities[i] = KAJAL_PENCIL_INTENSITY;
        }
        intensitySlider.setIntensity(DEFAULT_SLIDER_VALUE);
    }

    /**
     * Produces exactly the same array and slider value as resetIntensities.
     */
    public void resetAllIntensities() {
        for (int i = 0; i < intensities.length; ++i) {
            intensities[i] = DEFAULT_INTENSITY;
            if (i == WheelSection.FACE_BLUSH.slotIndex) intensities[i] = DEFAULT_INTENSITY;
            else if (i == WheelSection.EYE_SHADOW.slotIndex) intensities[i] = DEFAULT_INTENSITY;
            else if (i == WheelSection.KAJAL_PENCIL.slotIndex)
                intensities[i] = KAJAL_PENCIL_INTENSITY;
        }
        intensitySlider.setIntensity(DEFAULT_SLIDER_VALUE);
    }

    /**
     * Loads slots 0 to 19 in order through setProductsForSlot. Passing null only clears the field
     * and leaves the wheels as they were.
     */
    public void setProductController(ProductCatalog controller) {
        this.productController = controller;

        if (productController != null) {
            for (int i = 0; i < WheelSection.TOTAL_SLOTS; ++i) {
                setProductsForSlot(i, productController.getProductsByCategory(i));
            }
        }
    }

    /**
     * Affects only items on the category wheels whose slot ProductsData.isSupported accepts.
     * Enabling restores the clickable color list; dimming disables the item and forces the dim
     * color.
     */
    public void setDimmed(boolean dimmed) {
        if (dimmed != this.dimmed) {
            this.dimmed = dimmed;

            for (int mi = 0; mi < secondaryMenus.length; ++mi) {
                WheelMenu menu = secondaryMenus[mi];
                // Item data on category wheels is the WheelSection array given to
                // setupSecondaryMenu, so the cast matches how those wheels were built.
                WheelSection[] sections = (WheelSection[]) menu.getItemData();

                for (int si = 0; si < sections.length; ++si) {
                    WheelSection section = sections[si];

                    if (ProductsData.isSupported(section.slotIndex)) {
                        boolean enable = !dimmed;

                        ColorStateList colorStateList;

                        if (enable) {
                            colorStateList = this.getResources().getColorStateList(R.color.clickable_text_color_wheel);
                        } else {
                            // Set all items to not highlight.
                            int[][] states = new int[][]{
                                    new int[]{
                                    }
                            };

                            int[] colors = new int[]{
                                    this.getResources().getColor(R.color.text_color_dim_for_wheel),
                            };

                            // One state set with no entries matches every view state, so the dim
                            // color shows whether or not the item is pressed or selected.
                            colorStateList = new ColorStateList(states, colors);
                        }

                        menu.selectItem(si, enable, colorStateList);
                    }
                }
            }
        }
    }

    /**
     * The callback only acts while a product wheel is open. It needs intensitySlider to be set, so
     * it runs from setIntensitySlider.
     */
    private void attachSliderListener() {
        intensitySlider.setIntensity(DEFAULT_SLIDER_VALUE);

        intensitySlider.setIntensityListener(new IntensitySlider.IntensityListener() {
            @Override
            public void onIntensityChanged(IntensitySlider slider, float t, boolean isTrackingTouch) {

                // Depth 2 here always means a non-standalone slot (see currentSection), so
                // productMenus at that slot exists.
                if (currentSection.depth == 2) {
                    // Stores the value before reporting, so reopening this wheel later puts the
                    // slider back at the same spot.
                    intensities[currentSection.slotIndex] = t;

                    // The product last stored on this wheel with setProductsData. When none has
                    // been stored, nothing is reported.
                    ProductsData selectedProduct = productMenus[currentSection.slotIndex].getProductsData();

                    if (selectedProduct != null) {
                        selectedProduct = selectedProduct.copy();
                        // Size is 125 times the intensity, truncated: 0.6 gives 75, 1.0 gives 125,
                        // 0.333 gives 41. The copy keeps the stored product unchanged.
                        selectedProduct.size = (int) (125.0f * intensities[currentSection.slotIndex]);
                        AnalyticsTracker.trackIntensityAdjusted(currentSection, selectedProduct, t);
                        if (listener != null) {
                            listener.onProductSelected(WheelMenuLayout.this, selectedProduct);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sizes come from Dimens.wheelBaseSize; for a base of 1000 the large wheels are 800, the
     * handle wheels 350 and the division wheel 500.
     */
    private void buildMenus() {

        int mainDiameter = (int) (Dimens.wheelBaseSize * 0.8);
        int handlePos = (int) (Dimens.wheelBaseSize * 0.35);
        int diyDiamter = (int) (Dimens.wheelBaseSize * 0.5);
        float secondaryTextSize = Dimens.wheelTextSize;

        buildBackMenu(handlePos, secondaryTextSize);
        buildBlankMenu(handlePos);
        buildMainMenu(mainDiameter, handlePos, secondaryTextSize);
        buildDivisionMenu(diyDiamter, handlePos, secondaryTextSize);
        buildDiyMenu(mainDiameter, handlePos);
        // Category wheels are built before product wheels, and both insert at child index 0.
        // Product wheels therefore end up drawn beneath the category wheels, which are beneath the
        // inflated ones.
        buildSecondaryMenus(mainDiameter, handlePos, secondaryTextSize);
        buildProductMenus(mainDiameter, handlePos);
    }

    /**
     * wheelSize is the 0.8 main diameter. The wheel is not interactive and has one image item
     * whose data entry is null.
     */
    private void buildDiyMenu(int wheelSize, int handlePos) {
        diyMenu = (WheelMenu) findViewById(R.id.wheel_makeup_diy);
        diyMenu.getLayoutParams().width = wheelSize;
        diyMenu.getLayoutParams().height = wheelSize;
        diyMenu.setSnapEnabled(false);
        diyMenu.setInteractive(false);
        diyMenu.setOffsetRange(0, 0);
        diyMenu.setOffsetX(handlePos);

        Bitmap divider = BitmapLoader.loadBitmap("asset://gui/divider.png");
        diyMenu.addBitmapItem(divider);

        WheelItem[] drawables = new WheelItem[1];
        Object[] data = new Object[1];

        drawables[drawables.length - 1] = createImageItem("asset://gui/wheel/pro_stylist_looks.png", wheelSize);

        diyMenu.setItems(drawables, data, true);
        diyMenu.setSmooth(false);
        diyMenu.spreadItemsBy(6);
        diyMenu.setOnItemSelectListener(new WheelMenu.OnItemSelectListener() {
            @Override
            public void onItemSelected(WheelMenu controller, int index, Object data, boolean selected) {

                int slotId;

                WheelDiyInfo diyInfo = WheelDiyInfo.getInstance();
                // Maps the current section to a WheelDiyInfo slot id, for example EYE_SHADOW to
                // slot6Id. Sections without a case, such as FACE_PRIMER, FACE_CONCEALER or any
                // depth 0 or 1 section, fall to slot2Id, the id CC_CREAM also gets. Unlike
                // onBackPressedInSection, it sends no analytics.
                switch (currentSection) {
                    case LIPGLOSS:
                        slotId = diyInfo.slot10Id;
                        break;
                    case LIPSTICK:
                        slotId = diyInfo.slot12Id;
                        break;
                    case LIP_LINER:
                        slotId = diyInfo.slot11Id;
                        break;
                    case EYE_MASCARA:
                        slotId = diyInfo.slot9Id;
                        break;
                    case KAJAL_PENCIL:
                        slotId = diyInfo.slot8Id;
                        break;
                    case EYE_SHADOW:
                        slotId = diyInfo.slot6Id;
                        break;
                    case EYE_LINER:
                        slotId = diyInfo.slot7Id;
                        break;
                    case FACE_BLUSH:
                        slotId = diyInfo.slot5Id;
                        break;
                    case FACE_COMPACT:
                        slotId = diyInfo.slot13Id;
                        break;
                    case FACE_MOUSSE:
                        slotId = diyInfo.slot4Id;
                        break;
                    case FACE_FOUNDATION:
                        slotId = diyInfo.slot14Id;
                        break;
                    case FACE_BRONZER:
                        slotId = diyInfo.slot15Id;
                        break;
                    case FACE_HIGHLIGHTER:
                        slotId = diyInfo.slot16Id;
                        break;
                    case CC_CREAM:
                        slotId = diyInfo.slot2Id;
                        break;
                    case CC_TRANSFORM:
                        slotId = diyInfo.slot1Id;
                        break;
                    default:
                        slotId = diyInfo.slot2Id;
                        break;
                }

                if (listener != null) {
                    listener.onSectionChanged(layout, slotId);
                }
            }
        });
    }

    /**
     * The mirror scale grows with the wheel and shrinks with screen density. With wheelSize 800
     * and screenScale 2 it is 0.3 × 800 / 8.6 ≈ 27.9; the division is done in double, so the int
     * size is not truncated.
     */
    private ImageArcDrawable createImageItem(String assetPath, int wheelSize) {
        ImageArcDrawable item = null;

        Bitmap wheelImage = BitmapLoader.loadBitmap(assetPath);
        item = new ImageArcDrawable(wheelImage);
        item.verticallyCentered = true;
        item.foreshortened = true;
        item.mirrorScale = (float) (0.3 * (wheelSize / (4.3 * DisplayUtils.screenScale())));
        item.mirrored = true;

        return item;
    }

    /**
     * Item data are the sections to open, and this layout's onItemSelected navigates to them.
     */
    private void buildMainMenu(int wheelSize, int handlePos, float textSize) {
        mainMenu = (WheelMenu) findViewById(R.id.wheel_main_menu);
        mainMenu.getLayoutParams().height = wheelSize;
        mainMenu.getLayoutParams().width = wheelSize;
        mainMenu.setSnapEnabled(true);
        mainMenu.setInteractive(false);
        mainMenu.setOffsetRange(getResources().getColor(R.color.wheel_background), getResources().getColor(R.color.wheel_highlight));
        mainMenu.setSpinAnimated(false);

        mainMenu.setOffsetX(handlePos);

        Bitmap divider = BitmapLoader.loadBitmap("asset://gui/divider.png");
        mainMenu.addBitmapItem(divider);

        mainMenu.setSnapEnabled(false);

        // The string array must list four labels in the same order as data: text[i] labels data[i]
        // for i 0 to 3, and PROSTYLIST at index 4 gets the image item.
        String[] text = getResources().getStringArray(R.array.wheel_main_menu_items);
        Object[] data = new Object[]{WheelSection.SKIN, WheelSection.FACE, WheelSection.EYES, WheelSection.LIPS, WheelSection.PROSTYLIST};
        WheelItem[] drawables = new WheelItem[data.length];

        drawables[drawables.length - 1] = createImageItem("asset://gui/wheel/pro_stylist_looks.png", wheelSize);

        for (int i = 0; i < drawables.length - 1; ++i) {
            TextWheelItem item = new TextWheelItem();
            item.setText(text[i]);
            item.setTypeface(FontManager.getPrimaryTypeface());
            item.setAlignment(0);
            // Text sits two text sizes in from the wheel edge.
            item.setOffsetPx(2 * textSize);
            item.setColorStateList(this.getResources().getColorStateList(R.color.clickable_text_color_light));
            item.setFixedTextSize(textSize);

            drawables[i] = item;
        }

        mainMenu.setItems(drawables, data, true);
        mainMenu.setSmooth(false);
        mainMenu.spreadItemsBy(data.length);
        mainMenu.setOnItemSelectListener(this);
    }

    private void buildSecondaryMenus(int wheelSize, int handlePos, float textSize) {

        // Four category wheels, created in code rather than found in the layout.
        secondaryMenus = new WheelMenu[WheelSection.MENU_COUNT - 1];

        String[] data = getResources().getStringArray(R.array.wheel_secondary_menu_items);

        for (int i = 0; i < secondaryMenus.length; ++i) {
            WheelMenu menu = new WheelMenu(getContext());
            LayoutParams params = new LayoutParams(0, 0);
            // Anchored at the bottom right like the inflated wheels, so all rings share one
            // corner.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            menu.setLayoutParams(params);
            secondaryMenus[i] = menu;

            // Index 0 puts each new wheel first in drawing order, beneath the views already
            // present.
            addView(menu, 0);

            // For i = 2 this takes values()[14..22), FACE_BLUSH to FACE_CONCEALER, and labels
            // [7..15), so eight items are paired with eight labels.
            WheelSection[] sections = Arrays.copyOfRange(WheelSection.values(), WheelSection.groupEnds[2 * i], WheelSection.groupEnds[2 * i + 1]);
            String[] text = Arrays.copyOfRange(data, WheelSection.groupStarts[2 * i], WheelSection.groupStarts[2 * i + 1]);

            // The face (i = 2) and skin (i = 3) wheels are built with smooth drawing; lips and
            // eyes are not.
            setupSecondaryMenu(menu, text, sections, wheelSize, handlePos, textSize, i == WheelSection.SKIN.sectionIndex - 1 || i == WheelSection.FACE.sectionIndex - 1);
            menu.setSliceColor(getResources().getColor(R.color.wheel_disabled_overlay));

            // The face wheel holds eight items but spreads them by six and turns only by snapping,
            // so some items need rotation to be reached; navigateTo shows arrows for it.
            if (i == WheelSection.FACE.sectionIndex - 1) {
                menu.setSnapEnabled(true);
                menu.setRotationEnabled(false);
                menu.spreadItemsBy(6);
            }
        }
    }

    /**
     * Each label is paired with the data entry at the same index; onItemSelected later casts that
     * data to WheelSection.
     */
    private void setupSecondaryMenu(WheelMenu menu, String[] labels, Object[] data, int wheelSize, int handlePos, float textSize, boolean isFacial) {
        menu.getLayoutParams().height = wheelSize;
        menu.getLayoutParams().width = wheelSize;
        menu.setSnapEnabled(false);
        menu.setInteractive(false);
        menu.setOffsetRange(getResources().getColor(R.color.wheel_background), getResources().getColor(R.color.wheel_highlight));
        menu.setOffsetX(handlePos);
        if (isFacial) {
            menu.setSmooth(true);
            menu.setSpinAnimated(false);
        } else {
            menu.setSmooth(false);
            menu.setSpinAnimated(false);
        }
        ColorStateList colorStateList = getResources().getColorStateList(R.color.clickable_text_color_wheel);

        menu.setTextItems(labels, data, FontManager.getPrimaryTypeface(), 0, colorStateList, textSize);

        Bitmap divider = BitmapLoader.loadBitmap("asset://gui/divider.png");
        menu.addBitmapItem(divider);

        menu.spreadItemsBy(labels.length);
        menu.setOnItemSelectListener(this);
    }

    /**
     * Interactive but given no select listener, so selecting it triggers nothing here.
     */
    private void buildBlankMenu(int handlePos) {
        blankMenu = (WheelMenu) findViewById(R.id.wheel_blank);

        blankMenu.getLayoutParams().width = handlePos;
        blankMenu.getLayoutParams().height = handlePos;
        blankMenu.setSnapEnabled(false);
        blankMenu.setInteractive(true);
        blankMenu.setOffsetRange(0, 0);

        StrokeArcDrawable item = new StrokeArcDrawable();

        item.setColor(getResources().getColor(R.color.wheel_background));

        blankMenu.setSpinAnimated(false);
        blankMenu.setItem(item, null);
        blankMenu.spreadItems();
    }

    /**
     * wheelSize here is the 0.5 diameter, smaller than the product wheels it sits over.
     */
    private void buildDivisionMenu(int wheelSize, int handlePos, float textSize) {
        divisionMenu = (WheelMenu) findViewById(R.id.wheel_makeup_division);
        divisionMenu.getLayoutParams().width = wheelSize;
        divisionMenu.getLayoutParams().height = wheelSize;
        divisionMenu.setSnapEnabled(false);
        divisionMenu.setInteractive(true);
        divisionMenu.setOffsetRange(0, 0);
        divisionMenu.setOffsetX(handlePos);

        this.textSize = textSize;

        StrokeArcDrawable divInner = new StrokeArcDrawable();
        divInner.setColor(getResources().getColor(R.color.background_dark));

        // Starts with the first effect label; the lipstick and mousse click listener later
        // replaces the whole item.
        String[] texts = getResources().getStringArray(R.array.wheel_effect_text);

        TextWheelItem text = new TextWheelItem();
        text.setOrientation(1);
        text.setAlignment(2);
        text.setText(texts[0]);
        text.setOffsetFraction(0.15f);
        text.setFixedTextSize(this.textSize);
        text.setTypeface(FontManager.getPrimaryTypeface());
        text.setColorStateList(getResources().getColorStateList(R.color.non_clickable_text_color_dim));

        LayerArcDrawable item = WheelDrawable.makeComposite(divInner, text);

        divisionMenu.setSpinAnimated(false);
        divisionMenu.setItem(item, null);
        divisionMenu.spreadItems();
        divisionMenu.setClickable(false);
    }

    /**
     * Uses the handle size like the blank wheel and shows an image and a back label as one
     * composite item.
     */
    private void buildBackMenu(int handlePos, float textSize) {
        backMenu = (WheelMenu) findViewById(R.id.wheel_back);
        backMenu.getLayoutParams().width = handlePos;
        backMenu.getLayoutParams().height = handlePos;
        backMenu.setSnapEnabled(false);
        backMenu.setInteractive(true);
        backMenu.setOffsetRange(getResources().getColor(R.color.wheel_background), getResources().getColor(R.color.wheel_highlight));
        backMenu.setSmooth(true);
        Bitmap back = null;
        // A missing or unreadable asset stops construction with a RuntimeException rather than
        // leaving a wheel without an image.
        try {
            back = BitmapLoader.decodeBitmap("asset://gui/wheel/back_wheel.png", Bitmap.Config.ARGB_8888, false, -1);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load: " + "asset://gui/wheel/back_wheel.png");
        }

        ImageArcDrawable backImg = new ImageArcDrawable(back);
        backImg.verticallyCentered = true;
        backImg.foreshortened = true;
        backImg.mirrored = true;
        // For handlePos 350 and screenScale 2 the mirror scale is 0.2 × 350 / 4 = 17.5.
        backImg.mirrorScale = (float) (0.2 * (handlePos / (2.0 * DisplayUtils.screenScale())));
        backImg.setTintList(this.getResources().getColorStateList(R.color.image_button_colors_dim), PorterDuff.Mode.SRC_IN);

        TextWheelItem text = new TextWheelItem();
        text.setOrientation(2);
        text.setAlignment(1);
        text.setText(getResources().getString(R.string.main_wheel_back));
        text.setOffsetFraction(0.15f);
        text.setFixedTextSize(textSize);
        text.setTypeface(FontManager.getPrimaryTypeface());
        text.setColorStateList(getResources().getColorStateList(R.color.clickable_text_color_dim));

        LayerArcDrawable item = WheelDrawable.makeComposite(backImg, text);
        backMenu.setItem(item, null);
        backMenu.setOnItemSelectListener(new WheelMenu.OnItemSelectListener() {
            @Override
            public void onItemSelected(WheelMenu controller, int index, Object data, boolean selected) {

                // Reset first so the back wheel does not stay highlighted, then hide any rotation
                // arrow before moving up a level.
                if (selected) {
                    backMenu.reset();
                    hideArrow();

                    goBack();
                }
            }
        });
        backMenu.spreadItems();
    }

    /**
     * Only non-standalone slots get a wheel; slots 12, 15, 16 and 17 stay null in productMenus.
     */
    void buildProductMenus(int wheelSize, int handlePos) {
        productMenus = new WheelMenu[WheelSection.TOTAL_SLOTS];

        for (int i = 0; i < productMenus.length; ++i) {
            if (!isStandaloneSlot(i)) {
                WheelMenu menu = new WheelMenu(getContext());
                LayoutParams params = new LayoutParams(0, 0);
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                menu.setLayoutParams(params);
                addView(menu, 0);
                productMenus[i] = menu;

                if (i == 1) {
                    styleProductMenu(menu, wheelSize, handlePos, i);
                } else {
                    styleProductMenu(menu, wheelSize, handlePos, i);
                }

                // Add the "create DIY" item.
                ImageArcDrawable img = createImageItem("asset://gui/diy.png", wheelSize);
                // Adds the DIY image as a fixed item at 0.2617993877991494 radians (π/12), the
                // same value styleProductMenu passes to setRotation.
                menu.setItemAt(img, getResources().getColor(R.color.wheel_background_solid), Color.BLACK, 0.2617993877991494);
            }
        }
    }

    /**
     * Sets defaults that setProductsForSlot later adjusts: it respreads the items by product count
     * and turns snapping off for five or fewer.
     */
    private void styleProductMenu(WheelMenu menu, int wheelSize, int handlePos, int slot) {
        menu.getLayoutParams().width = wheelSize;
        menu.getLayoutParams().height = wheelSize;
        menu.setSnapEnabled(true);
        menu.setInteractive(false);
        menu.setOffsetX(handlePos);
        menu.spreadItemsBy(8);
        menu.setRotationEnabled(false);
        menu.setRotation(0.2617993877991494);

        // Some slots have no divider bitmap, in which case none is added.
        Bitmap divider = WheelSwatches.loadDividerBitmap(slot);

        if (divider != null) {
            menu.addBitmapItem(divider);
        }

        menu.setVelocity(WheelSwatches.getDividerScale(slot));
        menu.setSmooth(false);
        menu.setStartIndex(this.getResources().getColor(R.color.background_light));

        menu.setScale(largeWheelScale);
        menu.setSlices(this.getResources().getColor(R.color.pink_color_highlight));
    }

    /**
     * Syncs a wheel with a product's applied state. For standalone slots the wheel entry is null
     * and the skin or face category wheel is updated instead.
     */
    public void onProductChanged(ProductsData data, boolean dirty) {
        WheelMenu menu = productMenus[data.subCategory];

        // Used only by non-standalone wheels; the standalone setters ignore their index argument.
        int index = productController.indexInCategory(data);

        // When dirty is true the product's item or category entry is marked selected; when false
        // that selection is cleared.
        if (dirty) {
            if (isStandaloneSlot(data.subCategory)) {
                if (isDiyItemSlot(data.subCategory)) {
                    setSkinSelectedCompact(data.subCategory, index, dirty);
                } else {
                    setFaceSelected(data.subCategory, index, dirty);
                }
            } else {
                menu.selectItem(index, false);
                menu.setSelectedIndex(index);
            }

            // The slider follows currentSection, and it is synced only when this wheel is on
            // screen.
            if (menu != null && menu.getVisibility() == View.VISIBLE) {
                syncSliderIntensity(currentSection);
            }

        } else {
            if (isStandaloneSlot(data.subCategory)) {
                if (isDiyItemSlot(data.subCategory)) {
                    setSkinSelectedCompact(data.subCategory, index, dirty);
                } else {
                    setFaceSelected(data.subCategory, index, dirty);
                }
            } else {
                menu.reset();
            }

            // Clearing the visible wheel's selection also hides the slider, since no product is
            // left to adjust.
            if (menu != null && menu.getVisibility() == View.VISIBLE) {
                if (intensitySlider != null && intensitySlider.isSliderShown()) {
                    intensitySlider.hide();
                }
            }
        }
    }

    /**
     * Groups products for standalone DIY slots, and otherwise sorts them and turns them into the
     * items of that slot's product wheel. The primer slot 12 is standalone but not DIY, so its
     * products are dropped.
     */
    public void setProductsForSlot(final int cat, final ArrayList<ProductsData> products) {

        if (isStandaloneSlot(cat)) {
            if (isDiyItemSlot(cat)) {
                groupedProducts.get(cat - WheelSection.DETAN.slotIndex).addAll(products);
            }
        } else {
            // Lipstick (1) and mousse (13) sort by shade, and eye liner (6) sorts by shade with
            // the second flag set. Every remaining slot, whichever branch it reaches, sorts by
            // default.
            if (cat == WheelSlot.SLOT_1 || cat == WheelSlot.SLOT_13) {
                ProductCatalog.sortByShade(products, true, false);
            } else if (cat == WheelSlot.SLOT_6) {
                ProductCatalog.sortByShade(products, true, true);
            } else if (cat == WheelSlot.SLOT_7 || cat == WheelSlot.SLOT_10 || cat == WheelSlot.SLOT_11 || cat == WheelSection.FACE_CONCEALER.slotIndex || cat == WheelSlot.SLOT_5 || cat == WheelSlot.SLOT_2 || cat == WheelSlot.SLOT_0) {
                ProductCatalog.sortByDefault(products);
            } else if (cat == WheelSection.CC_CREAM.slotIndex) {
                ProductCatalog.sortByDefault(products);
            } else {
                ProductCatalog.sortByDefault(products);
            }

            // Snapshot taken after sorting, so click labels use the same order as the wheel items.
            final ArrayList<ProductsData> listCopy = new ArrayList<ProductsData>(products);

            // Slots 20 and above have no wheel, so their products are sorted but not shown.
            if (cat < productMenus.length) {
                WheelMenu menu = productMenus[cat];
                int count = products.size();
                WheelItem[] items = new WheelItem[count];
                Object[] data = new Object[count];

                // 5π/12 is five times the π/12 wheel rotation. At most five items are spaced
                // across it, so 3 products give 3 slots and 12 products give 5.
                menu.spreadItemsBetween(5 * Math.PI / 12, Math.min(count, 5));

                // Five or fewer items fit in the arc without rotating, so snapping is turned off.
                if (count <= 5) {
                    menu.setSnapEnabled(false);
                }

                for (int i = 0; i < count; ++i) {
                    SolidArcDrawable solid = new SolidArcDrawable();
                    ProductsData product = products.get(i);
                    // minValue carries the swatch color, and the highlight color blends it as
                    // shown.
                    int solidColor = product.minValue;
                    int colorDisabled = ProgressBase.blendColor(solidColor, -1, 100);
                    solid.setBaseColor(solidColor);
                    solid.setHighlightColor(colorDisabled);

                    // COLOR shows only the color, COLOR_AND_TEXT adds a label, SWATCH overlays the
                    // product bitmap, and any other type falls back to the color.
                    switch (WheelSwatches.getSwatchType(product)) {
                        case COLOR:
                            items[i] = solid;
                            break;
                        case COLOR_AND_TEXT:
                            TextWheelItem text = new TextWheelItem();
                            text.setText(WheelSwatches.getSwatchLabel(product, getContext()));
                            text.setTypeface(FontManager.getSecondaryTypeface());
                            text.setAlignment(0);
                            text.setTextColor(getResources().getColor(R.color.text_color_light));
                            text.setFixedTextSize((float) Dimens.wheelTextSize);
                            text.setOrientation(2);

                            items[i] = WheelDrawable.makeComposite(solid, text);
                            break;
                        case SWATCH:
                            // Overlay the product's swatch image on its color.
                            items[i] = WheelDrawable.makeComposite(solid, new BitmapWheelItem(WheelSwatches.getSwatchBitmap(product)));
                            break;
                        default:
                            items[i] = solid;
                            break;
                    }
                    data[i] = product;
                }

                menu.setItems(items, data);

                // Arrow tint: pink on the eye liner wheel and black elsewhere, matching
                // navigateTo.
                final int startColor = cat == WheelSlot.SLOT_6 ? getResources().getColor(R.color.pink_color_highlight) : Color.BLACK;

                menu.setOnItemSelectListener(new WheelMenu.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(WheelMenu controller, int itemIndex, Object itemData, boolean selected) {
                        if (selected) {
                            // Index -1 takes the DIY path, which reports the DIY slot id for the
                            // current section instead of toggling a product.
                            if (itemIndex == -1) {
                                onBackPressedInSection();
                            } else {
                                backMenu.selectItem(0, false);

                                // Asks the wheel whether it can turn counter-clockwise, then
                                // clockwise, and shows at most one arrow for it.
                                if (controller.tryRotate(false)) {
                                    showArrow(startColor, false);
                                } else if (controller.tryRotate(true)) {
                                    showArrow(startColor, true);
                                }

                                boolean isCCWheel = ((ProductsData) itemData).subCategory == WheelSection.CC_CREAM.slotIndex;

                                boolean isNowSelected = false;
                                // Picking the already selected item removes the product and
                                // picking any other applies it; the result is reported as
                                // isNowSelected. Removing a CC cream also resets its intensity to
                                // 0.5.
                                if (isMenuSelected(controller, itemIndex)) {
                                    if (isCCWheel) {
                                        setIntensity(KAJAL_PENCIL_INTENSITY, WheelSection.CC_CREAM);
                                    }

                                    ProductsData productData = (ProductsData) itemData;
                                    productController.removeProduct(productData, WheelMenuLayout.this);
                                    isNowSelected = false;
                                } else {
                                    ProductsData productData = (ProductsData) itemData;
                                    productController.applyProduct(productData, WheelMenuLayout.this);
                                    isNowSelected = true;
                                }

                                if (listener != null) {
                                    ProductsData productUpdate = ((ProductsData) itemData);
                                    // Works on a copy so the product stored on the wheel is not
                                    // changed by the scaling and flag edits.
                                    productUpdate = productUpdate.copy();
                                    // Scaled by the slot's current intensity, so the same shade
                                    // reports a different size at 0.5 and at 0.6.
                                    productUpdate.scaleSize(intensities[productUpdate.subCategory]);

                                    if (!isNowSelected) {
                                        // On removal, foundation (11), CC cream (18), CC transform
                                        // (19), compact (10) and mousse (13) mark minValue as -1;
                                        // every other slot uses 0.
                                        if (productUpdate.subCategory == WheelSection.FACE_FOUNDATION.slotIndex || productUpdate.subCategory == WheelSection.CC_CREAM.slotIndex || productUpdate.subCategory == WheelSection.CC_TRANSFORM.slotIndex || productUpdate.subCategory == WheelSection.FACE_COMPACT.slotIndex || productUpdate.subCategory == WheelSection.FACE_MOUSSE.slotIndex) {
                                            productUpdate.minValue = -1;
                                        } else {
                                            productUpdate.minValue = 0;
                                        }
                                    }

                                    productUpdate.duration = ProductsData.defaultLevel(productUpdate.subCategory);

                                    // Kohl is tested first, so a brand containing both words takes
                                    // the Kohl values.
                                    if (productUpdate.brand.contains("Kohl")) {
                                        productUpdate.maxValue = 12;
                                        productUpdate.opacity = 1;
                                        listener.onProductToggled(WheelMenuLayout.this, productUpdate, isNowSelected);
                                    } else if (productUpdate.brand.contains("Kajal")) {
                                        productUpdate.maxValue = 8;
                                        productUpdate.opacity = 2;
                                        listener.onProductToggled(WheelMenuLayout.this, productUpdate, isNowSelected);
                                    } else {
                                        productUpdate.opacity = ProductsData.getSubType(productUpdate.subCategory);
                                        listener.onProductToggled(WheelMenuLayout.this, productUpdate, isNowSelected);

                                    }

                                    // Stored on the wheel so later slider moves report this
                                    // product.
                                    controller.setProductsData(productUpdate);
                                    listener.onProductUpdated(productUpdate);
                                }
                            }
                        }
                    }
                });

                // Only lipstick and mousse wheels update the division label, and those are the two
                // sections for which navigateTo shows it.
                if (cat == WheelSlot.SLOT_1 || cat == WheelSlot.SLOT_13) {
                    menu.setOnItemClickListener(new WheelMenu.OnItemClickListener() {
                        @Override
                        public void onItemClick(WheelMenu controller, int itemIndex) {

                            StrokeArcDrawable divInner = new StrokeArcDrawable();
                            divInner.setColor(getResources().getColor(R.color.background_dark));
                            getResources().getStringArray(R.array.wheel_effect_text);
                            TextWheelItem text = new TextWheelItem();
                            text.setOrientation(1);
                            text.setAlignment(2);
                            // While the wheel is spinning the label names the next product when
                            // there is one. The clicked item's own effect is used otherwise,
                            // including for the last item.
                            if (controller.spinning && itemIndex + 1 < listCopy.size()) {
                                text.setText(getEffectName(listCopy.get(itemIndex + 1).colorIndex));
                            } else {
                                text.setText(getEffectName(listCopy.get(itemIndex).colorIndex));
                            }

                            text.setOffsetFraction(0.15f);
                            text.setFixedTextSize(textSize);
                            text.setTypeface(FontManager.getPrimaryTypeface());
                            text.setColorStateList(getResources().getColorStateList(R.color.non_clickable_text_color_dim));

                            LayerArcDrawable item = WheelDrawable.makeComposite(divInner, text);


                            divisionMenu.setSpinAnimated(false);
                            divisionMenu.setItem(item, null);
                            divisionMenu.spreadItems();
                            divisionMenu.setClickable(false);


                        }
                    });
                }
            }
        }
    }

    /**
     * Same section-to-slot mapping as the DIY wheel's listener, with an analytics event before
     * onSectionChanged.
     */
    void onBackPressedInSection() {
        int slotId;
        WheelDiyInfo diyInfo = WheelDiyInfo.getInstance();
        switch (currentSection) {
            case LIPGLOSS:
                slotId = diyInfo.slot10Id;
                break;
            case LIPSTICK:
                slotId = diyInfo.slot12Id;
                break;
            case LIP_LINER:
                slotId = diyInfo.slot11Id;
                break;
            case EYE_MASCARA:
                slotId = diyInfo.slot9Id;
                break;
            case KAJAL_PENCIL:
                slotId = diyInfo.slot8Id;
                break;
            case EYE_SHADOW:
                slotId = diyInfo.slot6Id;
                break;
            case EYE_LINER:
                slotId = diyInfo.slot7Id;
                break;
            case FACE_BLUSH:
                slotId = diyInfo.slot5Id;
                break;
            case FACE_COMPACT:
                slotId = diyInfo.slot13Id;
                break;
            case FACE_MOUSSE:
                slotId = diyInfo.slot4Id;
                break;
            case FACE_FOUNDATION:
                slotId = diyInfo.slot14Id;
                break;
            case FACE_BRONZER:
                slotId = diyInfo.slot15Id;
                break;
            case FACE_HIGHLIGHTER:
                slotId = diyInfo.slot16Id;
                break;
            case CC_CREAM:
                slotId = diyInfo.slot2Id;
                break;
            case CC_TRANSFORM:
                slotId = diyInfo.slot1Id;
                break;
            default:
                slotId = diyInfo.slot2Id;
                break;
        }

        AnalyticsTracker.trackDiySelection(currentSection);

        if (listener != null) {
            listener.onSectionChanged(layout, slotId);
        }
    }

    /**
     * Only the first product of each run of equal colorIndex is labelled. For colorIndex values
     * [2, 2, 3, 3] the names are [effect 2, null, null for the second, effect 3, null] in order,
     * that is label, null, label, null.
     */
    void setGroupedLabels(WheelMenu menu, ArrayList<ProductsData> products) {
        int height = products.size();
        String[] names = new String[height];

        for (int i = 0; i < names.length; ++i) {
            ProductsData p = products.get(i);

            boolean showName = (i == 0);

            if (!showName) {
                showName = p.colorIndex != products.get(i - 1).colorIndex;
                // A run of GLOSSY_SHINE products gets no label, except when the list starts with
                // one, since index 0 is labelled regardless.
                showName = showName && p.colorIndex != ProductsData.Finish.GLOSSY_SHINE;
            }

            if (showName) {
                names[i] = getEffectName(p.colorIndex);
            } else {
                names[i] = null;
            }
        }

        // Labels are drawn at 0.9 of the wheel text size, truncated to an int.
        menu.setTextItems(names, FontManager.getPrimaryTypeface(), 0, getResources().getColor(R.color.text_color_light), (int) (Dimens.wheelTextSize * 0.9), getResources().getColor(R.color.wheel_highlight), 0.1832595714594046);
    }

    /**
     * Index into the wheel_effect_text string array, after a range check against
     * ProductsData.Finish.UNUSED_15 - 1.
     */
    public String getEffectName(int effectIndex) {
        MathUtils.checkRange(effectIndex, ProductsData.Finish.UNUSED_15 - 1, 0);
        String[] effects = getContext().getResources().getStringArray(R.array.wheel_effect_text);
        return effects[effectIndex];
    }

    /**
     * Stores a clone, so later changes to the caller's array do not reach this layout. Needs the
     * slider to be set, and moves it only when a product wheel is open and the slider is showing.
     */
    public void setIntensities(float[] intensities) {
        this.intensities = intensities.clone();

        if (intensitySlider.isSliderShown() && currentSection.depth == 2) {
            intensitySlider.setIntensity(this.intensities[currentSection.slotIndex]);
        }
    }

    /**
     * Updates only the stored value; the slider is not moved.
     */
    public void setIntensity(float intensity, WheelSection category) {
        intensities[category.slotIndex] = intensity;
    }

    /**
     * Reports a product toggled from outside the wheels. Skin DIY slots and the primer get
     * synthetic records, and other slots report the given product scaled by intensity.
     */
    public void applyProduct(ProductsData data, boolean applied) {

        // Standalone DIY slots 15 to 17 become offsets 0 to 2: GLOSSY (1) sets maxValue 100 when
        // applied, RADIANT (2) sets baseValue 55, and DETAN (0) sets only layer and slot.
        if (isStandaloneSlot(data.subCategory) && isDiyItemSlot(data.subCategory)) {
            int subCategory = data.subCategory - WheelSection.DETAN.slotIndex;
            data = new ProductsData();
            if (subCategory == 1) {
                data.minValue = -1;
                data.size = 55;
                if (applied) {
                    data.maxValue = 100;
                } else {
                    data.maxValue = 0;
                }
                data.baseValue = 0;
                data.layer = 7;
                data.subCategory = WheelSection.GLOSSY.slotIndex;
            } else if (subCategory == 2) {
                data.minValue = -1;
                data.size = 55;
                data.maxValue = 0;
                if (applied) {
                    data.baseValue = 55;
                } else {
                    data.baseValue = 0;
                }
                data.layer = 7;
                data.subCategory = WheelSection.RADIANT.slotIndex;
            } else {
                data.layer = 7;
                data.subCategory = WheelSection.DETAN.slotIndex;
            }

            data.opacity = -1;
            data.duration = -1;
            listener.onProductToggled(this, data, applied);
        } else if (data.subCategory == WheelSlot.SLOT_12) {
            // Face primer.
            int subCategory = data.subCategory - WheelSection.FACE_BLUSH.slotIndex;
            data = new ProductsData();
            if (subCategory == WheelSection.FACE_PRIMER.sectionIndex) {
                data.minValue = -1;
                data.size = 55;
                data.maxValue = 0;
                if (applied) {
                    data.baseValue = 40;
                } else {
                    data.baseValue = 0;
                }
                data.layer = 7;
                data.subCategory = WheelSection.FACE_PRIMER.slotIndex;
                data.name = "Primer";
            } else {
                data.subCategory = 0;
            }

            data.opacity = -1;
            data.duration = -1;

            listener.onProductToggled(this, data, applied);
        } else {
            // Here the caller's object is edited in place, unlike the wheel listener, which edits
            // a copy.
            data.scaleSize(intensities[data.subCategory]);

            if (!applied) {
                data.minValue = 0;
            }

            data.opacity = ProductsData.getSubType(data.subCategory);
            data.duration = ProductsData.defaultLevel(data.subCategory);

            // Non-standalone slots always have a wheel, so this lookup finds one.
            productMenus[data.subCategory].setProductsData(data);
            listener.onProductToggled(this, data, applied);
        }
    }

    /**
     * Stores each product on its slot's wheel so slider changes report it; standalone slots have
     * no wheel and are skipped.
     */
    public void refreshProducts(ArrayList<ProductsData> data) {
        for (int i = 0; i < data.size(); ++i) {
            ProductsData product = data.get(i);

            if (!isStandaloneSlot(product.subCategory)) {
                productMenus[product.subCategory].setProductsData(product);
            }
        }
    }

    /**
     * Four slots: RADIANT 17, DETAN 15, GLOSSY 16 and FACE_PRIMER 12. These are toggled by
     * applySelection and have no product wheel.
     */
    public static boolean isStandaloneSlot(int slot) {
        return slot == WheelSection.RADIANT.slotIndex || slot == WheelSection.DETAN.slotIndex || slot == WheelSection.GLOSSY.slotIndex || slot == WheelSection.FACE_PRIMER.slotIndex;
    }

    /**
     * Overlaps isStandaloneSlot on 15, 16 and 17. The primer (12) is standalone only, and CC cream
     * (18) is DIY only and keeps a product wheel.
     */
    public boolean isDiyItemSlot(int slot) {
        return slot == WheelSection.RADIANT.slotIndex || slot == WheelSection.DETAN.slotIndex || slot == WheelSection.GLOSSY.slotIndex || slot == WheelSection.CC_CREAM.slotIndex;
    }

    /**
     * The item index is the slot minus DETAN's slot, so GLOSSY 16 selects item 1. Deselecting
     * resets the whole skin wheel.
     */
    public void setSkinSelected(int slot, boolean selected) {
        if (selected) {
            WheelMenu primerMenu = secondaryMenus[WheelSection.SKIN.sectionIndex - 1];
            int selection = slot - WheelSection.DETAN.slotIndex;
            primerMenu.selectItem(selection, false);
            skinSelection = selection;
        } else {
            secondaryMenus[WheelSection.SKIN.sectionIndex - 1].reset();
            skinSelection = -1;
        }
    }

    /**
     * The item index is the slot minus 7, so the primer slot 12 selects face item 5. The index
     * argument is not read.
     */
    public void setFaceSelected(int slot, int unused, boolean selected) {
        if (selected) {
            WheelMenu primerMenu = secondaryMenus[WheelSection.FACE.sectionIndex - 1];
            int selection = slot - faceIndexOffset;
            primerMenu.selectItem(selection, false);
            faceSelection = selection;
        } else {
            secondaryMenus[WheelSection.FACE.sectionIndex - 1].reset();
            faceSelection = -1;
        }
    }

    /**
     * Same effect as setSkinSelected; the index argument is not read.
     */
    public void setSkinSelectedCompact(int slot, int unused, boolean selected) {
        if (selected) {
            WheelMenu primerMenu = secondaryMenus[WheelSection.SKIN.sectionIndex - 1];
            int selection = slot - WheelSection.DETAN.slotIndex;
            primerMenu.selectItem(selection, false);
            skinSelection = selection;
        } else {
            secondaryMenus[WheelSection.SKIN.sectionIndex - 1].reset();
            skinSelection = -1;
        }
    }

    @Override
    public void onItemSelected(WheelMenu controller, int index, Object data, boolean clicked) {
        if (clicked) {
            navigateTo((WheelSection) data);
        }
    }

    /**
     * Returns false at MAIN or NONE, whose parent is null, and still logs the back press.
     * EYE_SHADOW, for example, moves to EYES and returns true.
     */
    public boolean goBack() {

        WheelSection parentDiy = currentSection.parent;
        AnalyticsTracker.trackBackPressed(currentSection);

        if (parentDiy == null) {
            return false;
        } else {
            navigateTo(parentDiy);
            return true;
        }
    }

    /**
     * Returns the live array rather than a copy, so writes to it change the intensities used for
     * reporting.
     */
    public float[] getIntensities() {
        return intensities;
    }

    /**
     * Reset first so the back wheel's highlight does not remain when the main wheel returns.
     */
    public void resetToMain() {
        backMenu.reset();
        navigateTo(WheelSection.MAIN);
    }

    public boolean isMain() {
        return (currentSection == WheelSection.MAIN);
    }

    /**
     * Standalone depth-2 sections toggle in place and leave every visible wheel and currentSection
     * as they were. Any other section hides everything and then shows the wheels for its depth.
     */
    void navigateTo(WheelSection section) {
        if (section.depth == 2 && isStandaloneSlot(section.slotIndex)) {
            applySelection(section);
        } else {
            // Hide all menus.
            backMenu.hide();
            mainMenu.hide();
            blankMenu.hide();
            divisionMenu.hide();
            diyMenu.hide();

            for (WheelMenu menu : secondaryMenus) {
                menu.hide();
            }

            for (WheelMenu menu : productMenus) {
                if (menu != null) {
                    menu.hide();
                }
            }

            // Hidden on every change; it returns at depth 2 only through syncSliderIntensity.
            if (intensitySlider != null) {
                intensitySlider.hide();
            }

            if (tutorialListener != null) {
                // True only for the main wheel and the pro stylist entry.
                tutorialListener.onVisibilityChanged(section.depth == 0 || section == WheelSection.PROSTYLIST);
            }

            if (section.depth == 0) {
                // Main menu - show the main menu.
                mainMenu.show();
                blankMenu.show();
            } else if (section.depth == 1) {
                // Sub menu- show the sub menu and back button.

                // Pro stylist looks are opened through the listener.
                if (section == WheelSection.PROSTYLIST) {
                    if (listener != null) {
                        listener.onProstylistOpened();
                        // Recording MAIN means goBack and the slider treat the wheel as top level
                        // after the pro stylist request.
                        section = WheelSection.MAIN;
                        mainMenu.show();
                        blankMenu.show();
                    }
                } else {
                    secondaryMenus[section.sectionIndex - 1].show();
                    backMenu.show();
                }

                // Logged with the section as adjusted, so a pro stylist open is logged as MAIN
                // when a listener exists.
                AnalyticsTracker.trackWheelClick(section);

                if (section == WheelSection.FACE) {
                    // Check for additional items.
                    if (secondaryMenus[section.sectionIndex - 1].tryRotate(false)) {
                        showArrow(Color.BLACK, false);  // counter-clockwise
                    }
                    if (secondaryMenus[section.sectionIndex - 1].tryRotate(true)) {
                        showArrow(Color.BLACK, true); // clockwise
                    }
                }
            } else if (section.depth == 2) {
                // Product menu - show the product menu and back button.
                if (section.parent == WheelSection.SKIN) // Restore the skin menu's selection.
                {
                    // Re-applies the stored skin choice after a reset; a stored -1 means nothing
                    // was chosen.
                    secondaryMenus[section.parent.sectionIndex - 1].reset();
                    secondaryMenus[section.parent.sectionIndex - 1].selectItem(skinSelection, false);
                }

                if (section.parent == WheelSection.FACE) // Restore the face menu's selection.
                {
                    secondaryMenus[section.parent.sectionIndex - 1].reset();
                    secondaryMenus[section.parent.sectionIndex - 1].selectItem(faceSelection, false);
                }

                // The division label wheel belongs only to the lipstick and mousse product wheels.
                if (section == WheelSection.LIPSTICK || section == WheelSection.FACE_MOUSSE) {
                    divisionMenu.show();
                }
                productMenus[section.slotIndex].show();


                backMenu.show();

                // The slider appears only when this wheel already has a selected product, and it
                // is set to that slot's intensity.
                if (intensitySlider != null && productMenus[section.slotIndex].getSelectedIndex() >= 0) {
                    syncSliderIntensity(section);
                }

                int color;

                if (section == WheelSection.EYE_LINER) {
                    color = getResources().getColor(R.color.pink_color_highlight);
                } else {
                    color = Color.BLACK;
                }

                // Same two-direction check as for the face wheel, with the eye liner tint chosen
                // above.
                if (productMenus[section.slotIndex].tryRotate(false)) {
                    // Show the arrow pointing counter-clockwise.
                    showArrow(color, false);
                }

                if (productMenus[section.slotIndex].tryRotate(true)) {
                    // Show the arrow pointing clockwise.
                    showArrow(color, true);
                }
            }

            // Set last so the depth checks above use the new section, not the old one.
            currentSection = section;
            AnalyticsTracker.trackWheelSelection(section, section.parent);
        }
    }

    /**
     * Does nothing above depth 2 or without a slider; otherwise sets the stored value and shows
     * the slider if hidden.
     */
    void syncSliderIntensity(WheelSection section) {
        if (section.depth == 2 && intensitySlider != null) {
            intensitySlider.setIntensity(intensities[section.slotIndex]);

            if (!intensitySlider.isSliderShown()) {
                intensitySlider.show();
            }
        }
    }

    // For primer and skin.
    void applySelection(final WheelSection section) {
        // For face and skin children this position equals the item index on their category wheel,
        // so it can be compared with faceSelection or skinSelection directly.
        final int selectionIndex = section.sectionIndex;

        if (section.parent == WheelSection.FACE) {
            boolean selected = false;

            int groupIndex = selectionIndex;

            // Selecting the chosen item again removes it and clears faceSelection; choosing a new
            // one records it and applies the catalog's skin products.
            if (faceSelection == selectionIndex) {
                selected = false;

                productController.removeAt(section.slotIndex, -1, true, this);

                // 12 − 7 = 5, the primer's position on the face wheel.
                int primerIndex = WheelSection.FACE_PRIMER.slotIndex - faceIndexOffset;
                if (selectionIndex == primerIndex) {
                    setFaceSelected(WheelSection.FACE_PRIMER.slotIndex, faceSelection, false);
                }

                faceSelection = -1;
            } else {
                selected = true;
                faceSelection = selectionIndex;
                productController.applyProducts(productController.getSkinProducts(), ProductCatalog.isSpecialCategory(section.slotIndex), this);
            }

            ProductsData data = new ProductsData();
            // Only the primer builds a full record: baseValue 40 when selected and 0 when cleared,
            // layer 7.
            if (groupIndex == WheelSection.FACE_PRIMER.slotIndex - faceIndexOffset) {
                // primer
                data.minValue = -1;
                data.size = 55;
                data.maxValue = 0;
                if (selected) {
                    data.baseValue = 40;
                } else {
                    data.baseValue = 0;
                }
                data.layer = 7;
                data.subCategory = WheelSection.FACE_PRIMER.slotIndex;
                data.name = "Primer";
            } else {
                data.subCategory = 0;
            }

            data.opacity = -1;
            data.duration = -1;

            listener.onProductToggled(this, data, selected);
        } else if (section.parent == WheelSection.SKIN) {
            int groupIndex = selectionIndex;
            ArrayList<ProductsData> group = groupedProducts.get(groupIndex);
            String name = "";

            for (int pi = 0; pi < group.size(); ++pi) {
                name += group.get(pi).name + " ";
            }

            boolean selected = false;

            // A repeat selection removes the group's products; a new one records the choice and
            // applies the slot's products.
            if (skinSelection == selectionIndex) {
                selected = false;

                productController.removeAt(section.slotIndex, -1, true, this);
            } else {
                selected = true;
                skinSelection = selectionIndex;
                productController.applyProducts(productController.getProductsForCategory(section.slotIndex, false), ProductCatalog.isSpecialCategory(section.slotIndex), this);
            }

            // Runs on every skin toggle, returning CC cream intensity to 0.5.
            setIntensity(KAJAL_PENCIL_INTENSITY, WheelSection.CC_CREAM);

            ProductsData data = new ProductsData();
            // glossy
            if (groupIndex == 1) {
                data.minValue = -1;
                data.size = 55;
                if (selected) {
                    data.maxValue = 100;
                } else {
                    data.maxValue = 0;
                }
                data.baseValue = 0;
                data.layer = 7;
                data.subCategory = WheelSection.GLOSSY.slotIndex;
                data.name = "Skin Gloss";
            }
            // radiant
            else if (groupIndex == 2) {
                data.minValue = -1;
                data.size = 55;
                data.maxValue = 0;
                if (selected) {
                    data.baseValue = 55;
                } else {
                    data.baseValue = 0;
                }
                data.layer = 7;
                data.subCategory = WheelSection.RADIANT.slotIndex;
                data.name = "Radiant";
            }
            // detan
            else {
                data.layer = 7;
                data.subCategory = WheelSection.DETAN.slotIndex;
                data.name = "Detan";
            }

            data.opacity = -1;
            data.duration = -1;

            listener.onProductToggled(this, data, selected);
        }
    }

    /**
     * True when the index is the wheel's current selection; the product listener uses this to
     * decide between remove and apply.
     */
    boolean isMenuSelected(WheelMenu menu, int index) {
        return menu.getSelectedIndex() == index;
    }

    // Pulse the back menu's alpha.
    void startPulseAnimation() {
        // Cancelling first keeps two pulses from fighting over the alpha.
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        backMenu.setAlpha(1.0f);

        // With a single target value the animator starts from the current alpha of 1. It waits
        // 2000 ms, fades to 0.5 over 800 ms, then reverses back once, finishing after 3600 ms in
        // total.
        alphaAnimator = ObjectAnimator.ofFloat(backMenu, "alpha", 0.5f);
        alphaAnimator.setStartDelay(2000);
        alphaAnimator.setDuration(800);
        alphaAnimator.setRepeatCount(1);
        alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        alphaAnimator.start();
    }

    /**
     * Restores full opacity even if the pulse was cancelled mid-fade.
     */
    void stopPulseAnimation() {
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        backMenu.setAlpha(1.0f);
    }

    /**
     * The display is sized like the 0.8 main wheel so the arrows line up with it. Clockwise and
     * counter-clockwise use different placement fractions and images.
     */
    void showArrow(int color, boolean clockwise) {
        if (arrowDisplay == null) {
            arrowDisplay = (ArrowDisplayView) findViewById(R.id.wheel_arrow_display);
            arrowDisplay.getLayoutParams().width = (int) (Dimens.wheelBaseSize * 0.8);
            arrowDisplay.getLayoutParams().height = (int) (Dimens.wheelBaseSize * 0.8);
        }

        AssetDrawable arrow = null;
        if (clockwise) {
            arrowDisplay.setFractions(0.9f, 0, 0.4f);
            if (cwArrow == null) {
                cwArrow = new AssetDrawable("asset://gui/wheel/arrow_cw.png");
            }
            arrow = cwArrow;
        } else {
            arrowDisplay.setFractions(0.1f, 0.45f, 0.4f);
            if (ccwArrow == null) {
                ccwArrow = new AssetDrawable("asset://gui/wheel/arrow_ccw.png");
            }
            arrow = ccwArrow;
        }

        // SRC_IN keeps the arrow's shape and paints it entirely in the given color.
        arrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        arrowDisplay.setImage(arrow);
        // The arrow fades in and out on its own, so callers only hide it early through hideArrow.
        arrowDisplay.fadeInAndOut(5000);
    }

    void hideArrow() {
        if (arrowDisplay != null) {
            arrowDisplay.hide();
        }
    }
}
