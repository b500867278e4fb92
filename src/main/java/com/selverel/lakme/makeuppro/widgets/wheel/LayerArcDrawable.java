/*
 * Stacks several WheelItems as one item. Each LayerChild holds a drawable, insets and an id inside
 * a LayerState. Drawing, alpha, color filter, dither, visibility, state, level and bounds are
 * forwarded to each child in index order. notifyChanged hands this item's arc transform to every
 * child. LayerState caches the combined opacity and statefulness the first time they are asked
 * for. newDrawable and mutate copy the children through their own constant states, and child
 * callbacks point at the owning drawable.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/*

Layers several wheel items into one and passes the arc transform through to each layer.

*/


public class LayerArcDrawable extends WheelItem implements Drawable.Callback {

    WheelItem[] drawables;
    
    /**
     * When non-null, each layer's padding adds to the extra intrinsic width or height of the
     * layers after it.
     */
    private int[] paddingLeft;
    private int[] paddingTop;
    private int[] paddingRight;
    private int[] paddingBottom;

    /**
     * Ensures mutate copies the state only once.
     */
    private boolean mutated;

    /**
     * 0 means no override; getOpacity then falls back to the value computed from the children.
     */
    private int mOpacityOverride =0;

    private final Rect tmpRect = new Rect();

  LayerState  state;
    
    static class LayerState extends ConstantState {
        int mChangingConfigurations;
        int mChildrenChangingConfigurations;

        /**
         * May be longer than mChildrenCount after addChild grows it; only the first mChildrenCount
         * entries are valid.
         */
        LayerChild[] mLayerChildren;
        int mChildrenCount;

        int mOpacity;
        /**
         * mOpacity is valid only while this flag is true; once set, the children are not consulted
         * again.
         */
        boolean mHaveOpacity = false;

        boolean mHaveStateful = false;
        /**
         * mStateful is valid only while mHaveStateful is true.
         */
        boolean mStateful;

        boolean mCheckedConstantState;
        /**
         * mCanConstantState is valid only once mCheckedConstantState is true.
         */
        boolean mCanConstantState;

        /**
         * Copies the given layer state, or constructs an empty one when it is null.
         */
        LayerState(LayerState orig, LayerArcDrawable owner, Resources res) {
            // Each child is rebuilt from its own ConstantState, so every child of orig must return
            // a non-null constant state.
            if (orig != null) {
                final LayerChild[] origChildren = orig.mLayerChildren;
                final int N = orig.mChildrenCount;

                mChildrenCount = N;
                mLayerChildren = new LayerChild[N];

                mChangingConfigurations = orig.mChangingConfigurations;
                mChildrenChangingConfigurations = orig.mChildrenChangingConfigurations;

                for (int i = 0; i < N; i++) {
                    final LayerChild or = origChildren[i];
                    final LayerChild r = mLayerChildren[i] = new LayerChild();
                    if (res != null) {

                        r.mDrawable = (WheelItem) or.mDrawable.getConstantState()
                                .newDrawable(res);
                    } else {
                        r.mDrawable = (WheelItem) or.mDrawable.getConstantState().newDrawable();
                    }
                    // Points the copy's callback at the new owner, so its invalidations reach that
                    // drawable rather than the one being copied.
                    r.mDrawable.setCallback(owner);
                    r.mInsetL = or.mInsetL;
                    r.mInsetT = or.mInsetT;
                    r.mInsetR = or.mInsetR;
                    r.mInsetB = or.mInsetB;
                    r.mId = or.mId;
                }

                mHaveOpacity = orig.mHaveOpacity;
                mOpacity = orig.mOpacity;
                mHaveStateful = orig.mHaveStateful;
                mStateful = orig.mStateful;
                // Copying succeeded for all children, so constant state is marked possible without
                // checking again.
                mCanConstantState = mCheckedConstantState = true;
            } else {
                mChildrenCount = 0;
                // An empty state has a null children array, which canConstantState reports as
                // false.
                mLayerChildren = null;
            }
        }

        @Override
        public Drawable newDrawable() {
            // Goes through the copying constructor, so the new drawable gets its own child
            // instances.
            return new LayerArcDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new LayerArcDrawable(this, res);
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }

        /**
         * Starts from the first layer's opacity and folds in each later one with resolveOpacity;
         * with no layers it is TRANSPARENT. The result is cached for later calls.
         */
        public final int getOpacity2() {
            if (mHaveOpacity) {
                return mOpacity;
            }

            final int N = mChildrenCount;
            int op = N > 0 ? mLayerChildren[0].mDrawable.getOpacity() : PixelFormat.TRANSPARENT;
            for (int i = 1; i < N; i++) {
                op = Drawable.resolveOpacity(op, mLayerChildren[i].mDrawable.getOpacity());
            }
            mOpacity = op;
            mHaveOpacity = true;
            return op;
        }

        /**
         * Stops at the first stateful child. The answer is cached like the opacity.
         */
        public final boolean isStateful2() {
            if (mHaveStateful) {
                return mStateful;
            }

            final int N = mChildrenCount;
            boolean stateful = false;
            for (int i = 0; i < N; i++) {
                if (mLayerChildren[i].mDrawable.isStateful()) {
                    stateful = true;
                    break;
                }
            }
            mStateful = stateful;
            mHaveStateful = true;
            return stateful;
        }

        /**
         * Checks once that every child has a constant state. With a null children array nothing is
         * checked, and it returns false.
         */
        public boolean canConstantState() {
            if (!mCheckedConstantState && mLayerChildren != null) {
                boolean canConstantState = true;
                final int N = mChildrenCount;
                for (int i = 0; i < N; i++) {
                    if (mLayerChildren[i].mDrawable.getConstantState() == null) {
                        canConstantState = false;
                        break;
                    }
                }

                mCanConstantState = canConstantState;
                mCheckedConstantState = true;
            }

            return mCanConstantState;
        }
    }

    /**
     * Create a new layer drawable with no layers.
     */
    LayerArcDrawable() {
        // Starts with an empty state whose children array is null.
        state = newState(null, null);
    }
    
    /**
     * Always builds a fresh LayerState: a copy of the given state or an empty one, with children
     * bound to this drawable.
     */
    LayerState newState(LayerState state, Resources res){
    	return new LayerState(state, this, res);
    }

    /**
     * Create a new layer drawable with the list of specified layers.
     * 
     * @param layers A list of drawables to use as layers in this new drawable.
     */
    public LayerArcDrawable(WheelItem[] layers) {
    	this(layers, null);
    }
    
    /**
     * Create a new layer drawable with the specified list of layers.
     * 
     * @param layers The list of layers to add to this drawable.
     * @param state Not used; a new state is always created.
     */
    LayerArcDrawable(WheelItem[] layers, LayerState state) {
    	this();
        // Every entry of layers must be non-null, because setCallback is called on it. Each child
        // gets id 0 and zero insets, and the array is sized exactly to the number of layers.
        final int N = layers.length;
        final LayerChild[] r = new LayerChild[N];

        for (int i = 0; i < N; i++) {
            r[i] = new LayerChild();
            r[i].mDrawable = layers[i];
            layers[i].setCallback(this);
            this.state.mChildrenChangingConfigurations |= layers[i].getChangingConfigurations();
        }

        this.state.mChildrenCount = N;
        this.state.mLayerChildren = r;
    }

    LayerArcDrawable(LayerState state, Resources res){
    	this.state = newState(state, res);
    }
    
    /**
     * Appends a layer, growing the array by 10 when it is full: capacity 0 becomes 10, and a full
     * 10 becomes 20 after copying the existing 10.
     */
    private void addChild( WheelItem layer, int id, int l, int t, int r, int b) {
        final LayerState st = state;
        final int N = st.mLayerChildren != null ? st.mLayerChildren.length : 0;
        final int i = st.mChildrenCount;
        if (i >= N) {
            final LayerChild[] nu = new LayerChild[N + 10];
            if (i > 0) {
                System.arraycopy(st.mLayerChildren, 0, nu, 0, i);
            }
            st.mLayerChildren = nu;
        }

        state.mChildrenChangingConfigurations |= layer.getChangingConfigurations();
        final LayerChild child = new LayerChild();
        st.mLayerChildren[i] = child;
        child.mId = id;
        child.mDrawable = layer;
        child.mInsetL = l;
        child.mInsetT = t;
        child.mInsetR = r;
        child.mInsetB = b;

        st.mChildrenCount++;

        layer.setCallback(this);
    }


    /**
     * Searches from the topmost layer down, so the last-added match wins; since ids default to 0,
     * id 0 finds the topmost layer that was never given an id. Returns null when there is no
     * match.
     */
    public Drawable findDrawable( int id) {
        final LayerState st = state;
        final LayerChild[] children = st.mLayerChildren;
        for (int i = st.mChildrenCount-1; i >= 0; i--) {
            if (children[i].mId == id) {
                return children[i].mDrawable;
            }
        }
        return null;
    }

    /**
     * index must be less than getNumberOfLayers().
     */
    public void setId( int index, int id) {
        state.mLayerChildren[index].mId = id;
    }

    public int getNumberOfLayers() {
        return state.mChildrenCount;
    }

    public Drawable getDrawable( int index) {
        return state.mLayerChildren[index].mDrawable;
    }

    public int getId(int index) {
        return state.mLayerChildren[index].mId;
    }

    /**
     * Replaces only the topmost layer with the given id. The newcomer takes over the old layer's
     * bounds, and callback ownership moves from the old drawable to the new one. Returns false
     * when no layer has the id.
     */
    public boolean setDrawableById(int id,  WheelItem drawable) {
        final LayerChild[] children = state.mLayerChildren;
        for (int i = state.mChildrenCount-1; i >= 0; i--) {
            if (children[i].mId == id) {
                if (children[i].mDrawable != null) {
                	if(drawable != null)
                		drawable.setBounds(children[i].mDrawable.getBounds());
                    children[i].mDrawable.setCallback(null);
                }
                if (drawable != null) {
                    drawable.setCallback(this);
                }
                children[i].mDrawable = drawable;
                return true;
            }
        }
        return false;
    }

    /**
     * New insets take effect at the next onBoundsChange.
     */
    public void setLayerInsets(int index, int l, int t, int r, int b) {
        final LayerChild childDr = state.mLayerChildren[index];
        childDr.mInsetL = l;
        childDr.mInsetT = t;
        childDr.mInsetR = r;
        childDr.mInsetB = b;
    }

    /**
     * Child invalidations and scheduling are relayed through this drawable's own callback.
     */
    @Override
    public void invalidateDrawable( Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable( Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable( Drawable who,  Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * Layer 0 is drawn first, so it ends up at the bottom. No clipping or canvas change is applied
     * per layer.
     */
    @Override
    public void draw( Canvas canvas) {
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            array[i].mDrawable.draw(canvas);
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.mChangingConfigurations 
        		| state.mChildrenChangingConfigurations;
    }

    /**
     * Only this drawable's own visibility change is reported; the children's results are ignored.
     */
    @Override
    public boolean setVisible( boolean visible, boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            array[i].mDrawable.setVisible(visible, restart);
        }
        return changed;
    }

    @Override
    public void setDither( boolean dither) {
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            array[i].mDrawable.setDither(dither);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            array[i].mDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            array[i].mDrawable.setColorFilter(cf);
        }
    }
    
    /**
     * Passing 0 removes the override.
     */
    public void setOpacity(int opacity){
    		mOpacityOverride = opacity;	
    }

    @Override
    public int getOpacity() {
    	return mOpacityOverride == 0 ? state.getOpacity2() : mOpacityOverride;
    }

    @Override
    public boolean isStateful() {
        return state.isStateful2();
    }

    /**
     * Every child receives the state, with no early exit; the result is true if any child changed.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = false;
        final LayerChild[] array = this.state.mLayerChildren;
        final int N = this.state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            if (array[i].mDrawable.setState(state)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Like onStateChange: every child gets the level, and true means at least one changed.
     */
    @Override
    protected boolean onLevelChange(int level) {
        boolean changed = false;
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            if (array[i].mDrawable.setLevel(level)) {
                changed = true;
            }
        }
        return changed;
    }

   
    /**
     * Each child's bounds are these bounds shrunk by its insets: bounds (0,0,100,100) with insets
     * 10,5,10,5 give (10,5,90,95).
     */
    @Override
    protected void onBoundsChange( Rect bounds) {
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
            final LayerChild r = array[i];
            int insetL = r.mInsetL;
            int insetR = r.mInsetR;
            int insetT = r.mInsetT;
            int insetB = r.mInsetB;

            r.mDrawable.setBounds(bounds.left + insetL + 0, bounds.top + insetT + 0,
                    bounds.right - insetR - 0, bounds.bottom - insetB - 0);
        }
    }
    
    /**
     * Hands the same ArcShape from getTransform to every layer, so all layers share one arc. This
     * must run after the parent's transform changes for the children to follow.
     */
    @Override
    public void notifyChanged() {
        final LayerChild[] array = state.mLayerChildren;
        ArcShape b = this.getTransform();
        final int N = state.mChildrenCount;
        for (int i = 0; i < N; i++) {
        	array[i].mDrawable.setTransform(b);
        }
    }
    

    /**
     * The largest of each layer's intrinsic width plus its insets plus padding from earlier
     * layers, or -1 with no layers. Example: widths 50 and 40 with left and right padding 5 give
     * 50 and then 40 + 10 = 50.
     */
    @Override
    public int getIntrinsicWidth() {
        int width = -1;
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        int padL = 0;
        int padR = 0;
        for (int i = 0; i < N; i++) {
            final LayerChild r = array[i];
            int w = r.mDrawable.getIntrinsicWidth() + r.mInsetL + r.mInsetR;
            w += padL + padR;
            if (w > width) {
                width = w;
            }
            if (paddingLeft != null) padL += paddingLeft[i];
            if (paddingRight != null) padR += paddingRight[i];
        }
        return width;
    }

    /**
     * Same scheme as the width, using top and bottom insets and padding.
     */
    @Override
    public int getIntrinsicHeight() {
        int height = -1;
        final LayerChild[] array = state.mLayerChildren;
        final int N = state.mChildrenCount;
        int padT = 0;
        int padB = 0;
        for (int i = 0; i < N; i++) {
            final LayerChild r = array[i];
            int h = r.mDrawable.getIntrinsicHeight() + r.mInsetT + r.mInsetB;
            h += padT + padB;

            if (h > height) {
                height = h;
            }
            if (paddingTop != null) padT += paddingTop[i];
            if (paddingBottom != null) padB += paddingBottom[i];
        }
        return height;
    }


    /**
     * Refreshes the recorded configurations before handing out the state. Returns null when any
     * child lacks a constant state or there are no children.
     */
    @Override
    public ConstantState getConstantState() {
        if (state.canConstantState()) {
            state.mChangingConfigurations = getChangingConfigurations();
            return state;
        }
        return null;
    }


    /**
     * Runs once: it throws if a child lacks a constant state, replaces the state with a copy whose
     * children are rebuilt and bound to this drawable, then mutates each new child.
     */
    @Override
    public  Drawable mutate() {
        if (!mutated && super.mutate() == this) {
            if (!state.canConstantState()) {
                throw new IllegalStateException(
                        "One or more children of this LayerDrawable does not have constant state; "
                        + "this drawable cannot be mutated.");
            }
            state = new LayerState(state, this, null);
            final LayerChild[] array = state.mLayerChildren;
            final int N = state.mChildrenCount;
            for (int i = 0; i < N; i++) {
                array[i].mDrawable.mutate();
            }
            mutated = true;
        }
        return this;
    }
    
    

    /**
     * Insets are in the same integer units as the bounds; an id of 0 is the default.
     */
    static class LayerChild {
        public WheelItem mDrawable;
        public int mInsetL = 0;
        public int mInsetT = 0;
        public int mInsetR = 0;
        public int mInsetB = 0;
        public int mId = 0;
       
    }
}
