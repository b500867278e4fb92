/*
 * Custom View that owns one WheelDrawable and hands nearly everything to it. The public setters
 * forward configuration and items, onSizeChanged gives the drawable the full view bounds, onDraw
 * draws it, and onTouchEvent passes every touch event to it. The drawable reports back through the
 * WheelListener methods: a clicked position is matched to the corresponding entry of the items
 * data array for the select listener, and a centered position goes to the click listener.
 * selectedIndex lives only here, and show uses it to rotate a scrollable wheel before making the
 * view visible.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.makeup.base.data.ProductsData;
import com.selverel.utils.DisplayUtils;

public class WheelMenu extends View implements WheelDrawable.WheelListener
{
    protected static final String TAG = WheelMenu.class.getSimpleName();

    WheelDrawable wheel;
    Drawable.Callback callback;
    /**
     * -1 means no selection. Only setSelectedIndex and reset change it.
     */
    int selectedIndex = -1;
    /**
     * Caller data parallel to the wheel positions; onItemClicked reads items[i] for position i. It
     * stays null until a setter that takes data is called with non-null data.
     */
    Object[] items;
    ProductsData pd;
    /**
     * Set to true by spreadItemsBetween and by the four-argument setItemAt. No shown code sets it
     * back to false.
     */
    public boolean spinning = false;
    /**
     * The last value seen from isShown, so onVisibilityChanged reacts only to real transitions.
     */
    boolean shown = false;

    public WheelMenu(Context context)
    {
        super(context);
        initWheel();
    }

    public WheelMenu(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initWheel();
    }

    public WheelMenu(Context context, AttributeSet attributeSet, int i)
    {
        super(context, attributeSet, i);
        initWheel();
    }

    @SuppressLint("NewApi")
    private void initWheel()
    {
        // Forces software rendering for this view on API 11 and newer; earlier versions have no
        // setLayerType.
        if(DisplayUtils.getSdkVersion() >= 11)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        wheel = new WheelDrawable(getContext());

        // Placeholder texts with null data, so the wheel shows something until a caller supplies
        // real items; meanwhile items stays null.
        setTextItems(new String[] { "use", "WheelMenu.setText(...)", ":)", "lots of text", "fun" }, null, Typeface.DEFAULT, 2, Color.BLACK, "abcdefghijk");
        setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);
        // Routes the drawable's callbacks to this view. invalidateSelf on the wheel redraws the
        // view, and runnables the wheel schedules are posted to, or removed from, this view's
        // queue.
        callback = new Drawable.Callback()
        {
            @Override
            public void unscheduleDrawable(Drawable who, Runnable what)
            {
                removeCallbacks(what);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when)
            {
                postDelayed(what, when);
            }

            @Override
            public void invalidateDrawable(Drawable who)
            {
                invalidate();
            }
        };

        wheel.setCallback(callback);
        // Registers this view to receive the wheel's onItemClicked and onItemCentered calls.
        wheel.listener = this;
    }

    public void setRotationEnabled(boolean isEnabled)
    {
        if(wheel != null)
        {
            wheel.setScrollEnabled(isEnabled);
        }
    }

    public void spreadItems()
    {
        // Shares a quarter turn among all items. Five items give (PI/2)/5 ≈ 0.314 each; with no
        // items, the double division yields infinity.
        double angle = (Math.PI/2.0)/wheel.items.length;
        setAngle(angle);
    }

    public void setFlag(boolean experiment)
    {
    }

    public void spreadItemsBy(double multiplier)
    {
        // The same quarter turn, split by an arbitrary divisor; a multiplier of 2 gives PI/4.
        double angle = (Math.PI/2.0)/multiplier;
        setAngle(angle);
    }

    public void spreadItemsBetween(double angle, double gap)
    {
        spinning = true;
        // For example, angle 1.0 and gap 4 give an item size of 0.25.
        double calculated_angle = angle/gap;
        setAngle(calculated_angle);
    }

    public void setAngle(double angle)
    {
        wheel.setItemSize(angle);
    }

    public void setOffsetX(double v)
    {
        // Writes the drawable's inner radius directly and redraws. setOffsetY does the same for
        // the outer radius.
        wheel.innerRadius = v;
        invalidate();
    }

    public void setOffsetY(double w)
    {
        wheel.outerRadius = w;
        invalidate();
    }

    public void addBitmapItem(final Bitmap _image)
    {
        // A null bitmap leaves the current item factory in place. Otherwise, every item the wheel
        // creates afterwards is a BitmapArcDrawable showing this same bitmap.
        if(_image != null)
            wheel.setItemFactory(new WheelDrawable.ItemFactory()
            {
                @Override
                public WheelItem createItem()
                {
                    return new BitmapArcDrawable(_image);
                }
            });
    }

    public void setVelocity(double v)
    {
        wheel.setMinGap(v);
    }

    public void setTextItems(String[] items, Typeface font, int color, int style, int spacing, int shader, double size)
    {
        wheel.setTextItems(items, font, color, style, spacing, shader, size);
    }

    public void setItems(WheelItem[] items, double offset)
    {
        wheel.setOverlayItems(items, offset);
    }

    public Object[] getItemData()
    {
        return items;
    }

    public void setTextItems(String[] texts, Object[] data, Typeface _font, int color, ColorStateList _colors, String _sizeString)
    {
        // Each setTextItems overload that takes data forwards the texts and styling to the wheel,
        // replaces the data array with data (which may be null), and redraws.
        wheel.setTextItems(texts, _font, color, _colors, _sizeString);
        this.items = data;
        this.invalidate();
    }

    public void setTextItems(String[] texts, Object[] data, Typeface _font, int color, ColorStateList _colors, float spacing)
    {
        wheel.setTextItems(texts, _font, color, _colors, spacing);
        this.items = data;
        this.invalidate();
    }

    public void setTextItems(String[] texts, Object[] data, Typeface font, int color, int style, String size)
    {
        wheel.setTextItems(texts, font, color, style, size);
        this.items = data;
        this.invalidate();
    }

    public void setTextItems(String[] texts, Object[] data, Typeface font, int size, int color, float spacing)
    {
        wheel.setTextItems(texts, font, size, color, spacing);
        this.items = data;
        this.invalidate();
    }

    public void setItem(WheelItem item, Object data)
    {
        wheel.setSingleItem(item);
        // A one-element data array, so onItemClicked passes this data for position 0.
        items = new Object[] {data};
        this.invalidate();
    }

    public void setItems(WheelItem[] items, Object[] data)
    {
        wheel.setItems(items);
        this.items = data;
    }

    public void setItems(WheelItem[] items, Object[] data, boolean isSpinning)
    {
        wheel.setItems(items, isSpinning);
        this.items = data;
    }

    public void setItemAt(WheelItem item, int index)
    {
        wheel.setCenterItem(item, index);
        invalidate();
    }

    public void setItemAt(WheelItem item, int position, int range, double spacing)
    {
        wheel.setSecondaryItem(item, position, range, spacing);
        spinning = true;
        invalidate();
    }

    /**
     * enable items to be turned
     */
    public void setSnapEnabled(boolean isEnabled)
    {
        wheel.scrollable = isEnabled;
    }

    public boolean isSnapEnabled()
    {
        return wheel.scrollable;
    }

    public boolean tryRotate(boolean spin)
    {
        return wheel.isSettling(spin);
    }

    public void setInteractive(boolean interactive)
    {
        wheel.setInverted(interactive);
    }

    public void setRange(int outer, int inner)
    {
        wheel.setSizes(outer, inner);
    }

    public void setIndexOffset(int color, float offset)
    {
        wheel.setOutlineVisible(true);
        wheel.setOutlineColor(color);
        wheel.setOutlineWidth(offset);
    }

    public void setRingRadius(int radius)
    {
        wheel.setDrawStyle(radius);
        invalidate();
    }

    public void setStartIndex(int start)
    {
        wheel.setPointerColor(start);
    }


    public void setSlices(int slices)
    {
        wheel.setSelectionColor(slices);
    }

    public void setScale(float start)
    {
        wheel.setSelectionWidth(start);
    }

    public void setSpinAnimated(boolean spin)
    {
        wheel.setShowSelection(spin);
    }

    public void setSmooth(boolean smooth)
    {
        wheel.setShowHighlight(smooth);
    }

    OnItemSelectListener selectListener;
    OnItemClickListener clickListener;

    public interface OnItemSelectListener
    {
        /**
         * Called with the position of the selected item, the data stored for it (or null)
         * and the flag reported by the wheel.
         */
        void onItemSelected(WheelMenu parent, int position, Object data, boolean sincere);
    }

    public void setOnItemSelectListener(OnItemSelectListener l)
    {
        selectListener = l;
    }

    public interface OnItemClickListener
    {
        void onItemClick(WheelMenu parent, int position);
    }

    public void setOnItemClickListener(OnItemClickListener l)
    {
        clickListener = l;
    }


    public int getOffset()
    {
        // Truncates the wheel's double scroll offset toward zero.
        return (int) wheel.scrollOffset;
    }

    public WheelDrawable.WheelConfig getCurrentState()
    {
        return wheel.saveState();
    }

    public void setState2(WheelDrawable.WheelConfig config)
    {
        wheel.restoreState(config);
    }

    public void reset()
    {
        wheel.clearSelection();
        wheel.invalidateSelf();
        // With -1 stored, the next show on a scrollable wheel rotates to item 0.
        selectedIndex = -1;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void stopSpin()
    {
        wheel.resetPosition();
        wheel.updateFromScroller();
        wheel.invalidateSelf();
    }

    public void startAnimation()
    {
        wheel.cancelScroll();
    }

    @Override
    public void onDraw(Canvas _canvas)
    {
        // Skips drawing in a layout editor preview.
        if(!isInEditMode())
        {
            wheel.draw(_canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The bounds span the whole view, so the wheel is drawn against the current width and
        // height.
        wheel.setBounds(0, 0, w, h);
    }

    public void selectItem(int position, boolean isEnabled)
    {
        wheel.selectItem(position, isEnabled);
        wheel.invalidateSelf();
    }

    public void selectItem(int position, boolean selected, ColorStateList c)
    {
        wheel.setItemEnabled(position, selected, c);
        wheel.invalidateSelf();
    }

    public void setSliceColor(int color)
    {
        wheel.setIndicatorColor(color);
    }

    public void setOffsetRange(int outer, int inner)
    {
        wheel.setBaseColors(outer, inner);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return wheel.handleTouch(event);
    }

    @Override
    public void onItemClicked(WheelDrawable wheel, int i, boolean spinning)
    {
        if(selectListener != null)
        {
            Object data = null;
            // A position outside the data array, or no data at all, gives null data instead of an
            // exception. For example, position 5 with 3 data entries passes null.
            if(items != null && items.length > i && i >= 0)
                data = items[i];
            // selectedIndex is not changed here; a listener that needs it stored calls
            // setSelectedIndex.
            selectListener.onItemSelected(this, i, data, spinning);
        }
    }

    public void setSelectedIndex(int i)
    {
        selectedIndex = i;
    }

    public void setRotation(double angle)
    {
        wheel.setStartAngle(angle);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility)
    {
        // Only a change in isShown counts. When the view becomes shown, the wheel is asked to
        // schedule a frame; becoming hidden only updates shown.
        if(isShown() != shown)
        {
            shown = isShown();
            if(shown)
            {
                wheel.scheduleFrame();
            }
        }
    }

    public void hide()
    {
        this.setVisibility(View.GONE);
    }

    public void show()
    {
        // Only a scrollable wheel is rotated, either to the stored selection or to item 0 when
        // nothing is selected.
        if(wheel.scrollable)
        {
            if(selectedIndex < 0)
                wheel.rotateToItem(0);
            else
                wheel.rotateToItem(selectedIndex);
        }
        this.setVisibility(View.VISIBLE);
    }

    public void setProductsData(ProductsData pd)
    {
        // Stores the result of pd.copy(), not the argument itself; a null pd throws
        // NullPointerException.
        this.pd = pd.copy();
    }

    public ProductsData getProductsData()
    {
        return pd;
    }

    @Override
    public void onItemCentered(WheelDrawable wheel, int i)
    {
        // A centered item is reported to the click listener, while onItemClicked reports to the
        // select listener.
        if(this.clickListener != null)
            clickListener.onItemClick(this, i);
    }
}
