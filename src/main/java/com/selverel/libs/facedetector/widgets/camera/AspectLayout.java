/*
 * Lays out every ordinary child in a centered rectangle that keeps a configured width-to-height
 * ratio, either fitting inside this view or, with fill set, covering it and reaching past its
 * edges. onLayout asks each child's LayoutParams.positionInside for that rectangle, measures and
 * places the child exactly there, and collects the union of those rectangles in mTotalOutputRect.
 * Four solid blue blocker views are created in the constructors and kept as the last four
 * children. They are stretched over the parts of that union that lie outside the layout, or
 * collapsed to zero size when nothing overflows or blockers are disabled.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.libs.facedetector.widgets.camera.aspect.AspectInfo;
import com.selverel.libs.facedetector.widgets.camera.aspect.HasAspect;
import com.selverel.libs.util.LibraryLoader;

/**
 * Simple Layout that fits any number of children into itself while retaining their aspect ratio. When enlarging, this keeps the children centered within it.
 */
public class AspectLayout extends ViewGroup
{
    /**
     * The four blockers sit among the regular children but are marked with LayoutParams.isBlocker,
     * so onLayout skips them when sizing content and places them separately.
     */
    View mTopBlock;
    View mLeftBlock;
    View mRightBlock;
    View mBottomBlock;

    /**
     * Union of the output rectangles of the non-blocker children from the latest onLayout; its
     * edges go negative or past the layout's size when a child overflows.
     */
    Rect mTotalOutputRect = new Rect();

    // When enabled, blocking views cover the parts of the children that reach outside this layout.
    boolean mEnableSurfaceBlockers = true;

    public AspectLayout(Context context)
    {
        super(context);
        aspectLayoutInit();
    }

    public AspectLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        aspectLayoutInit();
    }

    public AspectLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        aspectLayoutInit();
    }

    /**
     * Adds the blocker at once, so right after aspectLayoutInit the four blockers are the first
     * children; the blue background is what covers overflowing content.
     */
    private View newBlocker()
    {
        View blocker = new View(getContext());
        blocker.setBackgroundColor(Color.BLUE);
        LayoutParams lp = generateDefaultLayoutParams();

        lp.isBlocker = true;
        blocker.setLayoutParams(lp);
        blocker.setWillNotDraw(false);
        addView(blocker);

        return blocker;
    }


    //called from the constructors
    void aspectLayoutInit()
    {
        mTopBlock = newBlocker();
        mRightBlock = newBlocker();
        mLeftBlock = newBlocker();
        mBottomBlock = newBlocker();
    }

    /**
     * True when the blockers are detached, or when children added after them mean the top blocker
     * is no longer fourth from the end. Since organize adds and raises all four together, the top
     * blocker's index stands for the whole group.
     */
    public boolean needsOrganize()
    {
        return (mTopBlock.getParent() == null) || ( indexOfChild(mTopBlock) != (getChildCount() - 4));
    }

    /**
     * Called from onLayout; the reordering is wrapped in a Runnable and handed to
     * LibraryLoader.post instead of being done inside the layout pass that detected it.
     */
    public void postOrganizeIfNeeded()
    {
        if (needsOrganize())
        {
            LibraryLoader.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        organize();
                    }
                }
            );
        }
    }

    public void organize()
    {
        if (mTopBlock.getParent() == null)
        {
            addView(mTopBlock);
            addView(mBottomBlock);
            addView(mRightBlock);
            addView(mLeftBlock);
        }

        // Each bringToFront moves a blocker to the end of the child list, so after these calls the
        // list ends top, bottom, right, left, and the blockers draw above all content.
        if (getChildCount() - 4 != indexOfChild(mTopBlock))
        {
            mTopBlock.bringToFront();
            mBottomBlock.bringToFront();
            mRightBlock.bringToFront();
            mLeftBlock.bringToFront();
        }
    }

    //returns the aspect info of an AspectInfo or HasAspect object, else null
    public static AspectInfo getAspectInfo(Object obj)
    {
        // Views that implement neither type yield null.
        return obj instanceof AspectInfo ? (AspectInfo)obj : obj instanceof HasAspect ? ((HasAspect)obj).aspectInfo() : null;
    }

    /**
     * Measures with EXACTLY specs before layout, so the measured size matches the placed
     * rectangle; for a hidden blocker that is 0 by 0.
     */
    private void layoutChild(View child, LayoutParams lp)
    {
        child.measure(MeasureSpec.makeMeasureSpec(lp.mOutputRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.mOutputRect.height(), MeasureSpec.EXACTLY));
        child.layout(lp.mOutputRect.left, lp.mOutputRect.top, lp.mOutputRect.right, lp.mOutputRect.bottom);
    }

    private void hideBlocker(View blocker)
    {
        LayoutParams lp = (LayoutParams)blocker.getLayoutParams();
        lp.mOutputRect.set(0, 0, 0, 0);
        layoutChild(blocker, lp);

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int childCount = getChildCount();

        final int parentWidth = r - l;
        final int parentHeight = b - t;


        // Blockers only cover content if they come after it in the child list, so their position
        // is checked on every layout.
        postOrganizeIfNeeded();

        for (int i = 0; i < childCount; ++i)
        {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams)child.getLayoutParams();

            if (!lp.isBlocker)
            {
                // Every child gets the whole layout in local coordinates as its bounds, so stacked
                // children share one center.
                lp.positionInside(getAspectInfo(child), 0, 0, parentWidth, parentHeight);

                child.measure(MeasureSpec.makeMeasureSpec(lp.mOutputRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.mOutputRect.height(), MeasureSpec.EXACTLY));
                child.layout(lp.mOutputRect.left, lp.mOutputRect.top, lp.mOutputRect.right, lp.mOutputRect.bottom);

                // Index 0 restarts the union instead of growing the value from the previous
                // layout.
                if (i == 0)
                    mTotalOutputRect.set(lp.mOutputRect);
                else
                    mTotalOutputRect.union(lp.mOutputRect);
            }
        }

        // Example: in a 1000 by 600 layout whose union is (0,-75,1000,675), the top blocker
        // becomes (0,-75,1000,0) and the bottom one (0,598,1000,675), while left and right are
        // hidden because the union stays within 0 to 1000.
        if (mEnableSurfaceBlockers)
        {
            if (mTotalOutputRect.top < 0)
            {
                LayoutParams lp = (LayoutParams)mTopBlock.getLayoutParams();
                lp.mOutputRect.set(mTotalOutputRect.left, mTotalOutputRect.top, mTotalOutputRect.right, 0);
                layoutChild(mTopBlock, lp);


            }
            else
            {
                hideBlocker(mTopBlock);
            }

            if (mTotalOutputRect.left < 0)
            {
                LayoutParams lp = (LayoutParams)mLeftBlock.getLayoutParams();
                // Left and right blockers span the full layout height, while top and bottom span
                // only the union's horizontal extent.
                lp.mOutputRect.set(mTotalOutputRect.left, 0, 0, parentHeight);
                layoutChild(mLeftBlock, lp);
            }
            else
            {
                hideBlocker(mLeftBlock);
            }


            if (mTotalOutputRect.right > parentWidth)
            {
                LayoutParams lp = (LayoutParams)mRightBlock.getLayoutParams();
                lp.mOutputRect.set(parentWidth, 0, mTotalOutputRect.right, parentHeight);
                layoutChild(mRightBlock, lp);


            }
            else
            {
                hideBlocker(mRightBlock);
            }


            if (mTotalOutputRect.bottom > parentHeight)
            {
                LayoutParams lp = (LayoutParams)mBottomBlock.getLayoutParams();
                lp.mOutputRect.set(mTotalOutputRect.left, parentHeight - 2, mTotalOutputRect.right, mTotalOutputRect.bottom); //cover 2px above the bottom edge too
                layoutChild(mBottomBlock, lp);
            }
            else
            {
                hideBlocker(mBottomBlock);
            }
        }
        else
        {
            // With blockers disabled, all four are collapsed so none keeps covering content from
            // an earlier layout.
            hideBlocker(mLeftBlock);
            hideBlocker(mTopBlock);
            hideBlocker(mRightBlock);
            hideBlocker(mBottomBlock);
        }
    }




    @Override
    public AspectLayout.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new AspectLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected AspectLayout.LayoutParams generateDefaultLayoutParams()
    {
        return new AspectLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new AspectLayout.LayoutParams(p);
    }

    /**
     * ViewGroup converts params that fail this check through
     * generateLayoutParams(ViewGroup.LayoutParams), which lets onLayout cast every child's params
     * to this class.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof AspectLayout.LayoutParams;
    }



    /**
     * Per-child settings: a target ratio aspectWidth:aspectHeight, fill to cover rather than fit,
     * and mOutputRect, which positionInside computes and onLayout reads.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * The default of -1 makes the ratio invalid, so by default a child takes the full bounds.
         */
        public double aspectWidth = -1;
        public double aspectHeight = 1;

        public boolean fill = false;
        private boolean isBlocker = false;

        /**
         * Reused holder that positionInside overwrites with aspectWidth and aspectHeight on every
         * call.
         */
        private AspectInfo aspectInfo;

        Rect mOutputRect = new Rect();

        public LayoutParams(int width, int height)
        {
            super(width, height);
            aspectInfo = new AspectInfo();
        }

        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);

            aspectInfo = new AspectInfo();
        }

        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);

            aspectInfo = new AspectInfo();
        }

        // Centers an aspect-retaining rectangle inside the given bounds and stores it in mOutputRect.
        public void positionInside(AspectInfo aspectInfo, int left, int top, int right, int bottom)
        {
            int outWidth = right - left;
            int outHeight = bottom - top;

            int aspectInfoWidth = outWidth;
            int aspectInfoHeight = outHeight;

            this.aspectInfo.width = aspectWidth;
            this.aspectInfo.height = aspectHeight;

            // Unless both ratio parts are positive, the size stays that of the bounds and the
            // result equals them.
            boolean aspectHas = aspectWidth > 0 && aspectHeight > 0;

            AspectInfo ai = aspectHas || aspectInfo == null ? this.aspectInfo : aspectInfo;

            if (aspectHas)
            {
                // Example with bounds 1000 by 600 and ai.aspect() of 4/3: height is round(1000 /
                // 1.333) = 750. When fitting, 750 > 600, so height becomes 600 and width round(600
                // * 1.333) = 800, giving (100,0,900,600). With fill, 750 is not below 600, so 1000
                // by 750 is kept, giving (0,-75,1000,675).
                aspectInfoHeight = (int) Math.round(aspectInfoWidth / ai.aspect());

                if (fill ? aspectInfoHeight < outHeight : aspectInfoHeight > outHeight )
                {
                    aspectInfoHeight = outHeight;
                    aspectInfoWidth = (int) Math.round(aspectInfoHeight * ai.aspect());
                }
            }

            // Centers on the midpoint of the bounds; when the size exceeds them, left or top goes
            // negative, as in the fill example.
            left = (left + right - aspectInfoWidth) / 2;
            top = (top + bottom - aspectInfoHeight) / 2;

            mOutputRect.set(left, top, left + aspectInfoWidth, top + aspectInfoHeight);
        }

        double aspect()
        {
            return aspectWidth / aspectHeight;
        }

    }
}
