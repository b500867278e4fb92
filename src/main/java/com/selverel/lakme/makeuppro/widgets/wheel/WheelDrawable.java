/*
 * Draws a scrollable quarter-circle wheel of arc-shaped items, with the circle's centre at the
 * bottom-right corner of the bounds, and turns touches into rotation, focus and click events. Item
 * arcs are laid out one after another from angle PI plus the scroll offset. Overlays can sit in
 * gaps between items, and factory-made separators can sit on item boundaries. handleTouch changes
 * each touch into an angle around the corner and passes it to the scroller. Frames are scheduled
 * through scheduleSelf with this object as the Runnable: run copies the scroller position into
 * scrollOffset, calls layoutItems and invalidates, and draw schedules the next frame while the
 * scroller is still scrolling. Call one of the item setters before the first draw, because draw
 * reads items.length and itemAngles directly. A WheelListener receives the centred index on every
 * layout pass and receives click or deselect indices from touches.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.lakme.makeuppro.R;
import com.selverel.math.FacePoint;
import com.selverel.math.MathUtils;
import com.selverel.utils.DisplayUtils;

import java.lang.ref.WeakReference;

/**
 * Implements Runnable so that the wheel itself is the frame task passed to scheduleSelf by
 * scheduleFrame.
 */
public class WheelDrawable extends Drawable implements Runnable {
    private static final String LOG_TAG = "WheelDrawable";

    /**
     * Choices for setDrawStyle: STYLE_POINTER draws the pointer arc, STYLE_SELECTION strokes the
     * selected item's outline with selectionPaint, and STYLE_BOTH does both; any other value is
     * rejected.
     */
    public static final int STYLE_POINTER = 0;
    public static final int STYLE_SELECTION = 1;
    public static final int STYLE_BOTH = 2;

    /**
     * Angular width of one item in radians: PI/5 is 36 degrees, so the visible quarter turn (PI/2)
     * shows two and a half items.
     */
    private static final double DEFAULT_ITEM_SIZE = Math.PI / 5.0;
    /**
     * Extra radians added to every item's start in layoutItems and to the start of the visible
     * window in draw.
     */
    private double startAngle = 0.0;

    /**
     * Static, so all wheels share it; -1 means it has not been computed yet. The first touch sets
     * it to 0.2 of DisplayUtils.getScreenSize(). It is the squared-distance basis for cancelling a
     * press and the limit below which a release counts as a tap.
     */
    static double flingThreshold = -1;
    Context context;
    /**
     * Shared by every instance, so the corner bitmap is decoded once while anything keeps a strong
     * reference to it; configure decodes it again if the reference has been cleared.
     */
    static WeakReference<Bitmap> cachedBitmap = new WeakReference<Bitmap>(null);
    Drawable cornerDrawable;
    WheelItem[] items;
    /**
     * One separator per item, created by itemFactory; draw uses it only at indices above 0 that
     * have no overlay.
     */
    WheelItem[] providedItems;
    /**
     * Angular width in radians that each non-null overlay takes just before its item; it also
     * widens the scroll range in updateLayout.
     */
    double itemGap;
    WheelItem[] overlayItems;
    /**
     * Set only by buildTextItems, with every entry true; setFocus ignores indices marked false.
     */
    boolean[] enabledItems;
    int baseColorA, baseColorB, indicatorColor;
    /**
     * Start angle of each item measured from PI with the scroll offset taken out (start - PI -
     * scrollOffset), so the values do not change while scrolling; findSegment and rotateToItem
     * work in this space.
     */
    double[] itemAngles;
    Paint outlinePaint, selectionPaint;
    boolean outlineVisible;
    int drawStyle = STYLE_SELECTION;
    Path outlinePath;
    WheelScroller scroller = new WheelScroller();
    boolean scrollable = true;
    /**
     * Current rotation in radians, copied from the scroller in run and in updateFromScroller.
     */
    double scrollOffset = 0.0;
    double itemSize = DEFAULT_ITEM_SIZE;
    double innerRadius = 0.0;
    /**
     * Outer edge of the ring in pixels; onBoundsChange replaces it with the bounds width.
     */
    double outerRadius = 100.0;
    /**
     * -1 means no item is selected.
     */
    int selectedIndex = -1;
    /**
     * Pixels taken off outerRadius for the item arcs: enabledWidth when inverted, disabledWidth
     * otherwise.
     */
    int currentSize = 0;
    boolean inverted = false;
    StrokeArcDrawable pointer;
    boolean showSelection = true;
    double secondaryArc;
    public WheelListener listener;
    Drawable.Callback callback;
    boolean showHighlight = true;
    ItemFactory itemFactory;
    /**
     * Angular width of a factory separator: PI/90 is 2 degrees.
     */
    double minGap = Math.PI / 90.0;
    boolean itemsDirty = false;
    boolean drawEmpty = false;
    int enabledWidth, disabledWidth;
    /**
     * Guards scheduleFrame so that at most one frame task is pending; run clears it.
     */
    boolean frameScheduled = false;
    /**
     * Number of non-null overlays, counted in setOverlayItems and used by updateLayout to lengthen
     * the scroll range.
     */
    int enabledCount = 0;
    boolean suppressClick;
    boolean hasCenterItem;
    WheelItem centerItem;
    boolean hasSecondaryItem;
    WheelItem secondaryItem;
    public final int typeOne = 1;
    public final int typeTwo = 2;
    public final int typeThree =3;
    /**
     * draw accepts typeTwo and typeThree and throws for any other type; updateLayout sets a scroll
     * range only for typeTwo, and layoutSingleItem only accepts typeTwo. The constructor calls
     * configure(typeTwo).
     */
    public int wheelType = typeTwo;
    /**
     * onItemCentered fires from every layoutItems pass, and so on every animation frame.
     * onItemClicked receives -1 from notifyDeselected.
     */
    public interface WheelListener {
        void onItemCentered(WheelDrawable wheel, int index);
        void onItemClicked(WheelDrawable wheel, int index, boolean notify);
    }
    public static interface ItemFactory {
        WheelItem createItem();
    }
    /**
     * Snapshot produced by saveState; startOffset holds innerRadius and radius holds outerRadius.
     */
    public static class WheelConfig {
        WheelItem[] items;
        WheelScroller scroller = new WheelScroller();
        double itemSize = DEFAULT_ITEM_SIZE;
        double startOffset = 0.0;
        double radius = 100.0;
        int selectedIndex = -1;
        boolean showSelection = true, hasCenterItem;
    }
    public WheelDrawable(Context context) {
        this(context, false);
    }
    public void setStartAngle(double startAngle){
        this.startAngle = startAngle;
    }


    /**
     * context must be assigned before configure, because configure loads the corner bitmap through
     * context.getResources(). setSizes(0, 0) means the arcs reach the full outerRadius until real
     * widths are given.
     */
    public WheelDrawable(Context context, boolean inverted) {
        this.context = context;


        setSizes(0, 0);

        baseColorA = Color.DKGRAY;
        baseColorB = Color.GRAY;
        indicatorColor = Color.TRANSPARENT;
        this.inverted = inverted;

        outlinePath = new Path();

        outlinePaint = new Paint();

        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Style.STROKE);
        pointer = new StrokeArcDrawable();

        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Style.STROKE);

        centerItem = null;
        hasCenterItem = false;
        secondaryItem = null;
        hasSecondaryItem = false;
        configure(typeTwo);
    }
    /**
     * Size is in radians. updateLayout recomputes the scroll range from the new size before
     * layoutItems places the arcs.
     */
    public void setItemSize(double size)
    {
        this.itemSize = size;
        updateLayout();
        layoutItems();
    }

    /**
     * Does not trigger a relayout; the widths apply on the next layoutItems or draw.
     */
    public void setSizes(int enabledWidth, int disabledWidth) {
        this.enabledWidth = enabledWidth;
        this.disabledWidth = disabledWidth;
    }
    public void setOutlineVisible(boolean visible) {
        this.outlineVisible = visible;
    }

    public void setOutlineColor(int color) {
        outlinePaint.setColor(color);
    }

    public void setOutlineWidth(float width) {
        outlinePaint.setStrokeWidth(width);
    }
    /**
     * Rejects any value outside 0 to STYLE_BOTH (2) with a RuntimeException.
     */
    public void setDrawStyle(int style) {
        if(style < 0 || style > STYLE_BOTH) {
            throw new RuntimeException("Illegal style: " + style);
        }
        this.drawStyle = style;
    }
    public void setPointerColor(int color) {
        pointer.setColor(color);
    }

    public void setSelectionColor(int color) {
        selectionPaint.setColor(color);
    }

    public void setSelectionWidth(float width) {
        selectionPaint.setStrokeWidth(width);
    }
    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
    }
    public void setShowHighlight(boolean showHighlight) {
        this.showHighlight = showHighlight;
    }
    /**
     * The old item's callback is cleared first so that it no longer schedules frames on this
     * wheel. The new item is layered over a stroke arc of the given colour. layoutItems places it
     * over [PI, PI + itemSize] only while scrollable, and clears hasCenterItem otherwise.
     */
    public void setCenterItem(WheelItem item, int color) {
        if(centerItem != null){
            centerItem.setCallback(null);
        }
        if(item == null) {
            centerItem = null;
            hasCenterItem = false;
        }
        else {
            StrokeArcDrawable stroke = new StrokeArcDrawable();
            stroke.setColor(color);
            centerItem = makeComposite(stroke, item);
            hasCenterItem = true;
            centerItem.setCallback(getItemCallback());
        }
        invalidateSelf();
    }
    /**
     * Passing null drops the item, but hasSecondaryItem stays set until the next layoutItems
     * clears it. The item is layered over a solid arc in baseColor and highlightColor, and
     * layoutItems gives it the span PI to PI + arc. It starts in the enabled-only state, so its
     * normal colour shows.
     */
    public void setSecondaryItem(WheelItem item, int baseColor, int highlightColor, double arc)
    {
        if(secondaryItem != null){
            secondaryItem.setCallback(null);
        }
        if(item == null) {
            secondaryItem = null;
        }
        else {
            SolidArcDrawable solid = new SolidArcDrawable();
            solid.colorSource.normalColor = baseColor;
            solid.colorSource.pressedColor = highlightColor;
            secondaryItem = makeComposite(solid, item);
            hasSecondaryItem = true;
            secondaryItem.setCallback(getItemCallback());
            secondaryArc = arc;
        }
        int[] colorStates = {android.R.attr.state_enabled,};
        if(secondaryItem != null) {
            secondaryItem.setState(colorStates);
        }
        suppressClick = false;
        invalidateSelf();
    }
    /**
     * Copies the scroll position, sizes and selection flags only; items, overlays and colours are
     * not part of the snapshot.
     */
    public WheelConfig saveState()
    {
        WheelConfig config = new WheelConfig();
        config.scroller.setPosition(scroller.getPosition());
        config.itemSize = itemSize;
        config.startOffset = innerRadius;
        config.radius = outerRadius;
        config.selectedIndex = selectedIndex;
        config.showSelection = showSelection;
        config.hasCenterItem = hasCenterItem;

        return config;
    }
    /**
     * Restores values without relaying out, so scrollOffset and the arcs keep their old positions
     * until run or updateFromScroller next runs.
     */
    public void restoreState(WheelConfig config)
    {
        scroller.setPosition(config.scroller.getPosition());
        itemSize = config.itemSize;
        innerRadius = config.startOffset;
        outerRadius = config.radius;
        selectedIndex = config.selectedIndex;
        showSelection = config.showSelection;
        hasCenterItem = config.hasCenterItem;

        invalidateSelf();
    }
    /**
     * Moves the scroller back to 0 and returns the selected item to its default state;
     * scrollOffset follows on the next run or updateFromScroller.
     */
    public void resetPosition()
    {
        scroller.setPosition(0.0);
        clearSelection();
    }
    /**
     * itemAngles already has the scroll removed, so the target position depends only on the item.
     * For example, itemAngles[2] = 2*PI/5 gives a position of -0.4*PI + 0.25*PI = -0.15*PI, which
     * brings that item's start PI/4 past PI. updateFromScroller applies it at once.
     */
    public void rotateToItem(int index) {

        if(itemAngles == null) return;

        double endPoint = Math.PI / 4.0;
        double nit = -1.0 * itemAngles[index] + endPoint;
        scroller.setPosition(nit);
        updateFromScroller();
    }
    /**
     * Returns true while the scroller is at least half an item away from its max (right) or min
     * bound. With itemSize PI/5 (about 0.628), a distance of 0.2 returns false and 0.4 returns
     * true. An unscrollable wheel always returns false.
     */
    public boolean isSettling(boolean right)
    {
        if(!scrollable) return false;

        double target = right ? scroller.getMax() : scroller.getMin();
        double pos = scroller.getPosition();
        double delta = Math.abs(pos - target);

        return !(delta < itemSize * 0.5);
    }
    /**
     * The empty state array returns the item to its default look; applyItemState ignores the index
     * when it is already -1.
     */
    public void clearSelection() {
        int[] colorStates = {};
        applyItemState(selectedIndex, colorStates);
        selectedIndex = -1;
    }
    /**
     * Passes the layers to LayerArcDrawable in the order given; setItemEnabled depends on this
     * order for the three-layer text items.
     */
    public static LayerArcDrawable makeComposite(WheelItem bottom, WheelItem top) {
        WheelItem[] layers = {bottom, top};
        LayerArcDrawable composite = new LayerArcDrawable(layers);
        return composite;
    }

    public static LayerArcDrawable makeComposite(WheelItem bottom, WheelItem middle, WheelItem top) {
        WheelItem[] layers = {bottom, middle, top};
        LayerArcDrawable composite = new LayerArcDrawable(layers);
        return composite;
    }
    /**
     * One callback, created lazily and shared by all child items. Scheduling requests are
     * forwarded to this drawable's own callback. Child invalidations become a throttled
     * scheduleFrame instead of an immediate redraw.
     */
    public Drawable.Callback getItemCallback() {
        if(callback == null) {
            callback = new Drawable.Callback() {
                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                    unscheduleSelf(what);
                }
                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                    scheduleSelf(what, when);
                }

                @Override
                public void invalidateDrawable(Drawable who) {
                    scheduleFrame();
                }
            };
        }
        return callback;
    }
    /**
     * Clears callbacks on the current main items only, so replaced items stop driving frames;
     * overlays and factory items keep theirs.
     */
    public void detachItems() {
        if(items != null) {
            for(WheelItem item : items) {
                if(item != null) {
                    item.setCallback(null);
                }
            }
        }
    }
    /**
     * Marks the factory items as dirty so that the next layoutItems builds a new set for every
     * item.
     */
    public void setItemFactory(ItemFactory factory) {
        this.itemFactory = factory;
        itemsDirty = true;
        updateLayout();
        layoutItems();
    }
    /**
     * For example, 2 degrees becomes 2 / 57.2958, about 0.0349 radians, which is the default
     * PI/90.
     */
    public void setMinGap(double gap) {
        // degrees to radians
        minGap = MathUtils.clamp(gap, 360.0, 0.0) / (180.0 / Math.PI);
    }
    public void setDrawEmpty(boolean drawEmpty) {
        this.drawEmpty = drawEmpty;
    }
    /**
     * Overlays are matched to items by index, and a null entry leaves that slot with no gap. The
     * count of non-null entries feeds updateLayout, which lengthens the scroll range by gap for
     * each overlay.
     */
    public void setOverlayItems(WheelItem[] overlays, double gap) {
        overlayItems = overlays;
        itemGap = gap;

        // some items can be null, go through the list
        // and set a callback on each actual drawable
        enabledCount = 0;
        for(int i = 0; i < overlayItems.length; i++) {
            if(overlayItems[i] != null) {
                overlayItems[i].setCallback(getItemCallback());
                enabledCount++;
            }
        }
        updateLayout();
        layoutItems();
    }
    /**
     * Builds text labels as overlays, not as main items. Each label sits on a stroke arc of
     * bgColor and uses a fixed text size, and a null name leaves that slot without an overlay.
     */
    public void setTextItems(String[] itemDefs, Typeface face, int align, int textColor, int textPx, int bgColor, double gap) {
        WheelItem[] textItems = new WheelItem[itemDefs.length];
        for(int i = 0; i < textItems.length; i++) {
            if(itemDefs[i] == null) {
                textItems[i] = null;
            }
            else {
                TextWheelItem text = new TextWheelItem();
                text.setText(itemDefs[i]);
                text.setTypeface(face);
                text.setAlignment(align);
                text.setTextColor(textColor);
                text.setFixedTextSize(textPx);
                text.setFitText("");
                StrokeArcDrawable stroke = new StrokeArcDrawable();
                stroke.setColor(bgColor);
                textItems[i] = makeComposite(stroke, text);
            }
        }
        setOverlayItems(textItems, gap);
    }
    /**
     * Uses a fit string rather than a fixed height; -1 marks the height as unset.
     */
    public void setTextItems(String[] itemNames, Typeface face, int align, int textColor, String fit) {
        buildTextItems(itemNames, face, align, null, textColor, -1.0f, fit);
    }
    public void setTextItems(String[] itemNames, Typeface face, int align, int textColor, float textHeight) {
        buildTextItems(itemNames, face, align, null, textColor, textHeight, "");
    }
    /**
     * When a ColorStateList is given, the plain colour argument 0 is ignored in buildTextItems.
     */
    public void setTextItems(String[] itemNames, Typeface face, int align, ColorStateList textColor, String fit) {
        buildTextItems(itemNames, face, align, textColor, 0, -1.0f, fit);
    }
    public void setTextItems(String[] itemNames, Typeface face, int align, ColorStateList textColor, float textHeight) {
        buildTextItems(itemNames, face, align, textColor, 0, textHeight, "");
    }
    /**
     * Each item has three layers: a solid arc in baseColorA and baseColorB, the text, and a
     * transparent stroke. setItemEnabled relies on this layout, reading layer 1 as the text and
     * layer 2 as the stroke. enabledItems is reset to all true, and itemAngles is allocated before
     * layout because layoutItems writes into it.
     */
    private void buildTextItems(String[] itemNames, Typeface face, int align, ColorStateList textColor, int color, float textHeight, String fit) {

        detachItems();


        items = new WheelItem[itemNames.length];


        for(int i = 0; i < itemNames.length; i++) {


            TextWheelItem text = new TextWheelItem();
            text.setText(itemNames[i]);
            text.setTypeface(face);
            text.setAlignment(align);
            if(textColor == null) {
                text.setTextColor(color);
            } else {
                text.setColorStateList(textColor);
            }
            text.setFixedTextSize(textHeight);
            text.setFitText(fit);


            WheelItem bg;
            SolidArcDrawable solid = new SolidArcDrawable();
            solid.colorSource.normalColor = baseColorA;
            solid.colorSource.pressedColor = baseColorB;
            StrokeArcDrawable stroke = new StrokeArcDrawable();
            stroke.setColor(Color.TRANSPARENT);
            bg = makeComposite(solid, text, stroke);

            items[i] = bg;
            items[i].setCallback(getItemCallback());
        }

        enabledItems = new boolean[items.length];
        for(int i = 0; i < enabledItems.length; i++) {
            enabledItems[i] = true;
        }

        this.itemAngles = new double[items.length];

        updateLayout();
        layoutItems();

    }
    /**
     * A single item on a solid base arc, placed by layoutSingleItem over a fixed quarter turn.
     * itemAngles is allocated but never filled on this path.
     */
    public void setSingleItem(WheelItem overlay)
    {
        detachItems();

        items = new WheelItem[1];
        SolidArcDrawable solid = new SolidArcDrawable();
        solid.colorSource.normalColor = baseColorA;
        solid.colorSource.pressedColor = baseColorB;
        WheelItem bg = makeComposite(solid, overlay);

        items[0] = bg;
        items[0].setCallback(getItemCallback());

        this.itemAngles = new double[items.length];

        updateLayout();
        layoutSingleItem();
    }
    public void setItems(WheelItem[] newItems) {
        setItems(newItems, false);
    }
    /**
     * items refers to the caller's array, so with fullDraw the wrapped composites replace the
     * caller's entries in place. Every entry must be non-null, because setCallback is called on
     * each one.
     */
    public void setItems(WheelItem[] newItems, boolean fullDraw) {

        detachItems();

        items = newItems;


        for(int i = 0; i < items.length; i++) {
            if(fullDraw) {
                SolidArcDrawable solid = new SolidArcDrawable();

                solid.colorSource.normalColor = baseColorA;
                solid.colorSource.pressedColor = baseColorB;

                items[i] = makeComposite(solid, items[i]);
            }
            items[i].setCallback(getItemCallback());
        }



        this.itemAngles = new double[items.length];

        updateLayout();
        layoutItems();
    }
    /**
     * Only acts on a real change; the flag switches the arc thickness between enabledWidth and
     * disabledWidth.
     */
    public void setInverted(boolean inverted) {
        if(this.inverted != inverted) {
            this.inverted = inverted;
            updateLayout();
            layoutItems();
            invalidateSelf();
        }
    }
    /**
     * For typeTwo, the range runs from 0 to minus the amount by which the full arc exceeds a
     * quarter turn. Five items of PI/5 with no overlays give -PI + PI/2 = -PI/2.
     */
    public void updateLayout() {

        if(items != null && items.length > 0) {
            if(wheelType == typeTwo){
                scroller.setRange(0.0, -itemSize * items.length + -itemGap * enabledCount + (Math.PI / 2));
            }
        }
    }

    /**
     * SRC_IN with opaque black keeps only the bitmap's alpha shape and paints it black. The
     * drawable's bounds are set later in onBoundsChange.
     */
    void configure(int type) {
        wheelType = type;
        Bitmap bitmap = cachedBitmap.get();
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.colorrightcorner);
            cachedBitmap = new WeakReference(bitmap);
        }
        cornerDrawable = new BitmapDrawable(context.getResources(), bitmap);

        // right corner color
        cornerDrawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
        updateLayout();
    }

    /**
     * The canvas origin is moved to the wheel centre, and the visible window runs from PI +
     * startAngle to 3*PI/2. In the angle scheme used by computeAngle, this is the area above and
     * to the left of the corner.
     */
    @Override
    public void draw(Canvas g) {


        // The save count lets restoreToCount undo the translation at the end, so the canvas is
        // returned unchanged.
        int saved = g.save();

        // Drawn before the translation, so it uses bounds coordinates.
        if(!inverted) {
            cornerDrawable.draw(g);
        }
        Rect bounds = getBounds();
        if (wheelType == typeTwo) {
            g.translate(bounds.right, bounds.bottom);
        } else if(wheelType == typeThree) {
            g.translate(bounds.right + bounds.left / 2, bounds.bottom);

        } else {
            throw new RuntimeException("type of wheel not set");
        }

        double start = Math.PI + startAngle, e = 3.0 * Math.PI / 2;
        Log.d(LOG_TAG,"draw start limit: " + start + " end limit: " + e + " current: " + scrollOffset);

        int count = items.length;
        // limit is where the pinned overlay slot ends by default: one itemGap after the window
        // start.
        double center = Math.PI, limit = start + itemGap, selectedStart = start, selectedEnd = limit;
        currentSize = inverted ? enabledWidth : disabledWidth;
        // Outer edge for the pinned overlay: the item edge plus the selection stroke width, so it
        // reaches past the selection outline.
        double size = (outerRadius - currentSize) + selectionPaint.getStrokeWidth();

        WheelItem overlay = null;
        int overlayIndex = -1;


        // Among overlays whose start angle is at or before the window start, this keeps the one
        // nearest to it, which is the label that most recently scrolled past the start, so it can
        // be pinned there.
        if(overlayItems != null) {
            // find the overlay whose start is closest before the start limit
            for(int i = 0; i < count; i++) {
                double itemCntr = itemAngles[i] + center + scrollOffset;
                if(i >= overlayItems.length || overlayItems[i] == null) {
                    continue;
                }
                double d = start - overlayItems[i].transform.startAngle;
                double deltaOverlay = overlay == null ? Double.MAX_VALUE : start - overlay.transform.startAngle;
                if(d >= 0 && d <= deltaOverlay) {
                    overlay = overlayItems[i];
                    overlayIndex = i;
                }
            }
            // The next non-null overlay pushes the pinned one back so they do not overlap. With
            // start PI, itemGap 0.1 and the next overlay at PI + 0.05, the pinned slot becomes [PI
            // - 0.05, PI + 0.05], so it slides out as the next one arrives.
            WheelItem after = null;
            for(int i = overlayIndex + 1; i < count && i < overlayItems.length; i++) {
                if(overlayItems[i] != null){
                    after = overlayItems[i];
                    break;
                }
            }
            if(after != null) {
                selectedStart = Math.min(after.getTransform().startAngle - itemGap, start);
                selectedEnd = Math.min(after.getTransform().startAngle, limit);
            }
        }

        boolean drawSelection = false;
        // An item is drawn when its start is inside (start, e]. It is also drawn when its end is
        // past the window start and its start minus itemGap is not beyond e, so partly visible
        // items at both edges still appear.
        for(int idx = 0; idx < count; idx++) {
            double angle = center + scrollOffset + itemAngles[idx];
            boolean inRange = angle > start && angle <= e;
            if(!inRange) {
                double end = angle + itemSize;
                boolean drawPrev = end > start && angle - itemGap <= e;
                if(!drawPrev) {
                    continue;
                }
            }


            items[idx].draw(g);

            // An overlay takes precedence over a factory item at the same index; index 0 never
            // gets a factory item, which matches layoutItems never placing one there.
            final boolean isOverlayVisible = overlayItems != null && overlayItems.length > idx && overlayItems[idx] != null;
            final boolean isProvidedItemsVisible = idx != 0 && providedItems != null;
            if(isOverlayVisible) {
                overlayItems[idx].draw(g);
            } else if(isProvidedItemsVisible) {
                providedItems[idx].draw(g);
            }


            if(outlineVisible) {
                ArcShape t = null;

                t = items[idx].getTransform();
                t.buildPath(outlinePath);
                g.drawPath(outlinePath, outlinePaint);

                if(isOverlayVisible) {
                    t = overlayItems[idx].getTransform();
                    t.buildPath(outlinePath);
                    g.drawPath(outlinePath, outlinePaint);
                }

            }

            // Only records that a selection should be drawn; it is drawn after the loop so that it
            // sits on top of every item.
            if(selectedIndex == idx && selectedIndex >= 0 && count >= 1) {
                drawSelection = showSelection;
            }


            // For each drawn item, a task posted 50 ms later sets its state: selected plus enabled
            // when it is the selected item and showHighlight is on, otherwise enabled only. The
            // focused item is skipped so that the pressed state from setFocus is not overwritten.
            // new Handler() binds to the drawing thread's Looper.
            final int lastIndex = idx;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(lastIndex == focusedIndex) return;
                    int[] showHighLight = {android.R.attr.state_selected, android.R.attr.state_enabled,};
                    int[] showNormalColor = {android.R.attr.state_enabled,};
                    boolean drawSelectedHighlight = selectedIndex == lastIndex && selectedIndex >= 0 && count >= 1;
                    drawSelectedHighlight = drawSelectedHighlight ? showHighlight : false;

                    if(drawSelectedHighlight)
                    {
                        applyItemState(lastIndex, showHighLight);
                    }
                    else
                    {
                        applyItemState(lastIndex, showNormalColor);
                    }
                }
            },50);
        }

        // The pointer uses the arc that layoutItems gave it for the selected index.
        if(drawSelection) {
            if(drawStyle == STYLE_POINTER) {
                pointer.draw(g);
            }
            else if(drawStyle == STYLE_SELECTION) {
                ArcShape t = items[selectedIndex].getTransform();
                t.buildPath(outlinePath);
                g.drawPath(outlinePath, selectionPaint);
            }
            else if(drawStyle == STYLE_BOTH) {
                pointer.draw(g);

                ArcShape t = items[selectedIndex].getTransform();
                t.buildPath(outlinePath);
                g.drawPath(outlinePath, selectionPaint);
            }
        }

        // The pinned overlay gets new parameters on every frame and is drawn after the items so
        // that it covers them.
        if(overlay != null && overlayIndex != -1) {
            overlay.setParams(selectedStart, selectedEnd, innerRadius, size);
            overlay.draw(g);
        }

        // The centre and secondary items are drawn last, each with its outline in outlinePaint.
        if(hasCenterItem && centerItem != null)
        {
            centerItem.draw(g);
            centerItem.getTransform().buildPath(outlinePath);
            g.drawPath(outlinePath, outlinePaint);
        }

        if(hasSecondaryItem && secondaryItem != null)
        {
            secondaryItem.draw(g);
            secondaryItem.getTransform().buildPath(outlinePath);
            g.drawPath(outlinePath, outlinePaint);
        }


        g.restoreToCount(saved);

        // Keeps frames coming while the scroller animates; run then moves scrollOffset forward.
        if(scroller.isScrolling()) {
            scheduleFrame();
        }
    }
    /**
     * Items are placed one after another from PI + scrollOffset + startAngle, and each overlay
     * inserts itemGap before its item, with the total kept in shift. Example with itemSize 0.6,
     * itemGap 0.2, an overlay only at index 1, and no scroll: item 0 covers [PI, PI+0.6], the
     * overlay covers [PI+0.6, PI+0.8], item 1 covers [PI+0.8, PI+1.4], and item 2 starts at 1.2 +
     * 0.2 + PI.
     */
    public void layoutItems() {
        if(items == null || items.length <= 0) return;

        if(wheelType != typeTwo && wheelType != typeThree) {
            throw new RuntimeException("type of wheel not set");
        }

        currentSize = inverted ? enabledWidth : disabledWidth;
        double endSize = (outerRadius - currentSize);
        // extra angle taken up by the overlays laid out so far
        double shift = 0.0;
        int count = items.length;
        double center = Math.PI;



        for(int i = 0; i < count; i++) {
            double start = i * itemSize + shift + (center + scrollOffset + startAngle);
            double end = 0.0;
            double offset = 0.0;
            boolean hasOverlay = overlayItems != null && overlayItems.length > i && overlayItems[i] != null;
            // The factory items are rebuilt when missing, when their count no longer matches, or
            // when marked dirty. Each one from index 1 up is a minGap-wide arc centred on the
            // boundary where item i starts.
            if(itemFactory != null) {
                if(providedItems == null || providedItems.length != items.length || itemsDirty) {
                    providedItems = new WheelItem[items.length];
                    for(int j = 0; j < items.length; j++) {
                        providedItems[j] = itemFactory.createItem();
                    }
                    itemsDirty = false;
                }
                offset = minGap * 0.5;
                if(i != 0 && providedItems != null) {
                    providedItems[i].setParams(start - offset, start + offset, innerRadius, endSize);
                }
            }
            // The half-minGap trim is kept only when drawEmpty is set; without an overlay or
            // drawEmpty, items meet with no gap. An overlay then replaces the value with half of
            // itemGap.
            offset = drawEmpty || hasOverlay ? offset : 0.0;
            if(hasOverlay) {
                offset = itemGap * 0.5;
                overlayItems[i].setParams(start, start + offset * 2.0, innerRadius, endSize);
            }

            // After an overlay, the item starts past the overlay and keeps its full itemSize.
            // Otherwise the first item is trimmed only at its end, the last only at its start, and
            // middle items on both sides; with drawEmpty, a middle PI/5 item spans PI/5 - PI/90.
            if(hasOverlay) {
                start = start + offset * 2.0;
                end = start + itemSize;
                shift += offset * 2.0;
            }
            else if(i == 0){
                end = start + itemSize - offset;
            }
            else if(i == items.length - 1) {
                end = start + itemSize;
                start += offset;
            }
            else {
                end = start + itemSize - offset;
                start += offset;
            }

            // Subtracting scrollOffset here cancels the scrollOffset included in start, so the
            // stored angle stays fixed while the wheel turns.
            itemAngles[i] = start - Math.PI - scrollOffset;
            items[i].setParams(start, end, innerRadius, endSize);
            if(i == selectedIndex) {
                pointer.setParams(start, end, innerRadius, endSize);
            }
        }



        // scrollOffset + itemAngles[i] is the item's start minus PI, so the chosen item is the one
        // whose start is closest to PI. Ties keep the lower index.
        double minDist = Math.abs(scrollOffset + itemAngles[0]);
        int focusItemIndex = 0;
        for(int i = 0; i < itemAngles.length; i++) {
            double thisDist = Math.abs(scrollOffset + itemAngles[i]);
            if(thisDist < minDist) {
                focusItemIndex = i;
                minDist = thisDist;
            }
        }

        if(listener != null)
        {
            listener.onItemCentered(this, focusItemIndex);
        }


        // The centre item takes the first item slot, [PI, PI + itemSize], and only on a scrollable
        // wheel; once cleared, hasCenterItem stays false until setCenterItem sets it again.
        if(centerItem != null && scrollable)
        {
            centerItem.setParams(Math.PI, Math.PI + itemSize,innerRadius, endSize);
        }
        else
        {
            hasCenterItem = false;
        }

        if(secondaryItem == null)
        {
            hasSecondaryItem = false;
        }
        else
        {

            secondaryItem.setParams(Math.PI, Math.PI + secondaryArc, innerRadius, endSize);
        }
    }
    /**
     * Uses a fixed 90-degree arc from PI to 3*PI/2 with its outer edge 5 dp inside outerRadius; it
     * ignores scroll, startAngle and the inverted widths.
     */
    public void layoutSingleItem() {
        if(wheelType != typeTwo) {
            throw new RuntimeException("type of wheel not set");
        }

        double endSize = (outerRadius - DisplayUtils.dpToPx(5));
        double start = Math.PI,end=3.0*Math.PI/2;
        items[0].setParams(start, end, innerRadius, endSize);

    }
    /**
     * 1000/60 is about 16.67 and rounds to 17. Any existing task is removed before scheduling, and
     * frameScheduled stays set until run, so repeated invalidations between frames collapse into
     * one.
     */
    public void scheduleFrame() {
        if(!frameScheduled) {
            int ms = (int)Math.round(1000.0 / 60.0);
            unscheduleSelf(this);
            scheduleSelf(this, ms);
            frameScheduled = true;
        }
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the arcs leave parts of the bounds uncovered.
        return -3;
    }
    @Override
    public void setAlpha(int alpha) {
    }
    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * Only items built after this call use the new colours; existing arcs keep theirs.
     */
    public void setBaseColors(int colorA, int colorB) {
        baseColorA = colorA;
        baseColorB = colorB;
    }
    // angle of the point (x, y) in radians, in the range [0, 2 * PI)
    public double computeAngle(double x, double y) {
        double angle = 0.0;
        double r = Math.sqrt(x * x + y * y);
        if(x >= 0.0 && y >= 0.0) {
            angle = Math.asin(y / r);
        }
        else if(x <= 0.0 && y >= 0.0) {
            angle = Math.acos(y / r) + (Math.PI / 2.0);
        }
        else if(x <= 0.0 && y <= 0.0) {
            angle = Math.acos(-x / r) + Math.PI;
        }
        else if(x >= 0.0 && y <= 0.0) {
            angle = ((Math.PI * 2) - (Math.acos(x / r)));
        }
        else {
            throw new RuntimeException("unhandled case for " + x + ", " + y);
        }
        return angle;
    }
    public double computeAngle(FacePoint p) {
        return computeAngle(p.x, p.y);
    }
    /**
     * Switches the scroller's clamping; the scrollable flag is not changed.
     */
    public void setScrollEnabled(boolean enabled) {
        if(scroller != null) {
            scroller.setClamped(enabled);
        }
    }
    /**
     * Returns whether the index was valid. Pressed adds state_pressed to the focused and enabled
     * states; released keeps focused and enabled.
     */
    public boolean setItemPressed(int index, boolean pressed) {
        boolean notify = false;
        if(items != null && index >= 0 && index < items.length) {
            notify = true;
            int[] focusedPressed = {android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled,};
            int[] focusedOnly = {android.R.attr.state_focused, android.R.attr.state_enabled,};
            if(pressed) {
                items[index].setState(focusedPressed);
            }
            else {
                items[index].setState(focusedOnly);
            }
        }
        return notify;
    }

    /**
     * Index of the item currently shown as pressed, or -1; draw's delayed state update skips it.
     */
    int focusedIndex = -1;
    /**
     * A request for a disabled index is ignored entirely, including requests to unfocus it.
     * Otherwise the old item is released before the new one is pressed. Repeating a focus on the
     * current index does nothing.
     */
    public void setFocus(int index, boolean focused) {
        if(enabledItems != null && index >= 0 && index < enabledItems.length) {
            if(!enabledItems[index]) {
                return;
            }
        }
        if(focusedIndex != index || !focused) {
            setItemPressed(focusedIndex, false);
            focusedIndex = -1;
            if(focused) {
                if(setItemPressed(index, true)) {
                    focusedIndex = index;
                }
            }
        }
    }
    /**
     * Acts on secondaryItem, not centerItem, so a secondary item must be set. It always returns
     * true.
     */
    public boolean setCenterPressed(boolean pressed) {
        int[] focusedPressed = {android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled,};
        int[] focusedOnly = {android.R.attr.state_focused, android.R.attr.state_enabled,};
        if(pressed) {
            secondaryItem.setState(focusedPressed);
        }
        else {
            secondaryItem.setState(focusedOnly);
        }
        return true;
    }
    public void setCenterFocused(boolean focused) {
        setCenterPressed(focused);
    }
    /**
     * Returns false and changes nothing when items is null or the index is out of range, which
     * includes -1.
     */
    public boolean applyItemState(int index, int[] states) {
        boolean notify = false;
        if(items != null && index >= 0 && index < items.length) {
            notify = true;
            items[index].setState(states);
        }
        return notify;
    }
    /**
     * The touch point is taken relative to the bottom-right corner, so its angle matches the
     * layout angles. A cancel starts a fling and ends the drag. A gesture only starts inside the
     * ring between innerRadius and outerRadius; a first touch outside it starts a fling and
     * returns false.
     */
    public boolean handleTouch(MotionEvent event) {
        lastPoint.set(event.getX(), event.getY());

        lastPoint.x -= getBounds().right;
        lastPoint.y -= getBounds().bottom;
        if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            scroller.startFling();
            scheduleFrame();
            return true;
        }

        double radialDist = lastPoint.length();
        if(flingThreshold < 0.0) {
            flingThreshold = 0.2 * DisplayUtils.getScreenSize();
        }
        if(!dragging) {
            if(radialDist < innerRadius || radialDist > outerRadius) {
                scroller.startFling();
                return false;
            }
            dragging = true;
            anchorPoint.copyFrom(lastPoint);
        }


        previousAngle = currentAngle;
        currentAngle = computeAngle(lastPoint);
        velocity.setDifference(lastPoint, anchorPoint);
        if(!scrollable) {
            scroller.setPosition(0.0);
        }
        else {
            // Time is passed to the scroller in seconds, together with the raw touch angle.
            scroller.onDrag(SystemClock.uptimeMillis() / 1000.0, currentAngle);
        }


        // Converts the touch angle into itemAngles space. For example, a touch at 5*PI/4 with
        // scroller position -0.3 gives 0.25*PI + 0.3 = 1.085; with items of 0.628 and no overlays,
        // that falls in segment 1.
        double f = (currentAngle - scroller.getPosition()) - Math.PI;
        int segIndex = findSegment(f);

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            double anchorAngle = computeAngle(anchorPoint);
            // Measures whether the first touch lies within one itemSize past PI, which is the slot
            // the centre item covers.
            boolean isCenterRegion = anchorAngle - Math.PI < itemSize;

            if(hasCenterItem && isCenterRegion) {
                setFocus(focusedIndex, false);
            }

            else if(segIndex < 0) {
                setCenterFocused(true);
                suppressClick = true;
            }
            else {
                setFocus(segIndex, true);
            }

        }

        // Moving farther than flingThreshold from the anchor turns the tap into a drag and
        // releases the pressed item.
        double threshold = flingThreshold * flingThreshold;
        if(anchorPoint.distanceSquared(lastPoint) > threshold) {
            setFocus(focusedIndex, false);
        }

        if(event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
            scroller.startFling();
            // velocity holds the distance from the anchor, not a rate, so a short total movement
            // counts as a tap. A tap in the centre slot, when a centre item exists, slides the
            // wheel back to the start and clears the selection.
            if(velocity.length() < flingThreshold) {
                double anchorAngle = computeAngle(anchorPoint) - Math.PI;
                boolean isCenterRegion = anchorAngle < itemSize;
                scroller.setPosition(scroller.getPosition());
                if(isCenterRegion && hasCenterItem) {

                    scroller.slideToBeginning();
                    setFocus(focusedIndex, false);
                    clearSelection();
                }
            }



            // A click is reported only when the scroller has stopped and an item is still focused.
            // A release before the first item, when there is a secondary item, is reported as a
            // deselect (-1).
            if(!scroller.isMoving() && focusedIndex >= 0 && listener != null) {
                selectItem(focusedIndex, true);
            }
            else if(!scroller.isMoving() && secondaryItem != null && segIndex == -1) {
                suppressClick = false;
                notifyDeselected(true);
            }

            if(secondaryItem != null)
                setCenterFocused(false);

            setFocus(focusedIndex, false);
        }


        scheduleFrame();

        return true;
    }

    boolean dragging = false;
    /**
     * The drag angles; previousAngle keeps the value from the event before.
     */
    double currentAngle = 0.0, previousAngle = 0.0;
    FacePoint velocity = new FacePoint();
    FacePoint lastPoint = new FacePoint();
    FacePoint anchorPoint = new FacePoint();
    FacePoint touchPoint = new FacePoint();
    // index of the item under the given angle, or -1
    int findSegment(double angle) {
        double center = Math.PI, start = center + scrollOffset + this.startAngle;

        if(angle + scrollOffset < this.startAngle && hasSecondaryItem)
            return -1;


        for(int i = 0; i < items.length; i++) {

            boolean after = i == 0 || angle > itemAngles[i];
            boolean before = i == items.length - 1 || angle < itemAngles[i + 1];
            if(before && after) return i;
        }
        return -1;
    }
    /**
     * The enabled flag is stored for any valid index, but only three-layer composites change their
     * look. When disabled, layer 2's stroke takes indicatorColor; when enabled, it is transparent.
     * Layer 1's text receives csl either way.
     */
    public void setItemEnabled(int index, boolean enabled, ColorStateList csl) {
        if (enabledItems == null || index < 0 || index >= enabledItems.length) {
            return;
        }
        enabledItems[index] = enabled;

        WheelItem item = items[index];
        if (!(item instanceof LayerArcDrawable)) {
            return;
        }
        LayerArcDrawable layered = (LayerArcDrawable) item;
        if (layered.getNumberOfLayers() != 3) {
            return;
        }

        Drawable bottom = layered.getDrawable(2);
        if (bottom instanceof StrokeArcDrawable) {
            StrokeArcDrawable stroke = (StrokeArcDrawable) bottom;
            if (enabled) {
                stroke.setColor(Color.TRANSPARENT);
            } else {
                stroke.setColor(indicatorColor);
            }
        }

        Drawable top = layered.getDrawable(1);
        if (top instanceof TextWheelItem) {
            TextWheelItem item2 = (TextWheelItem) top;
            item2.setColorStateList(csl);
        }
    }
    /**
     * Only read by later setItemEnabled calls; items already disabled keep their old stroke
     * colour.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    /**
     * Any negative index becomes -1. The pointer moves to the new item on the next layoutItems.
     */
    public void selectItem(int index, boolean notify) {
        selectedIndex = index < 0 ? -1 : index;
        if(listener != null) {
            listener.onItemClicked(this, selectedIndex, notify);
        }
    }
    /**
     * Reports -1 to the listener without changing selectedIndex.
     */
    public void notifyDeselected(boolean notify) {
        if(listener != null){
            listener.onItemClicked(this,-1,notify);
        }
    }
    public void cancelScroll() {
        scroller.holdPosition();
    }
    /**
     * Applies the scroller position at once, like run, but without invalidating.
     */
    public void updateFromScroller() {
        scrollOffset = scroller.getPosition();
        layoutItems();
    }

    @Override
    public void onBoundsChange(Rect bounds) {

        // The ring's radius follows the bounds width, and the corner bitmap is stretched over the
        // full bounds.
        outerRadius = bounds.width();

        if(cornerDrawable != null) {
            cornerDrawable.setBounds(bounds);
        }
        layoutItems();
    }
    @Override
    public void run() {
        // The flag is cleared first so that the draw caused by invalidateSelf can schedule the
        // next frame while scrolling continues.
        frameScheduled = false;
        scroller.updateFrame();
        scrollOffset = scroller.getPosition();
        layoutItems();
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        // Square size: outerRadius plus the selection stroke, so the selection outline at the
        // outer edge is not clipped.
        return (int)Math.ceil(outerRadius + selectionPaint.getStrokeWidth());
    }

    @Override
    public int getIntrinsicWidth() {
        return (int)Math.ceil(outerRadius + selectionPaint.getStrokeWidth());
    }

}
