/*
 * Keeps its own ArcShape with start and end angles and inner and outer radii, and updates it
 * through setTransform or setParams. After each change it calls the empty notifyChanged hook,
 * which subclasses override to react. Drawing, alpha and color filter are no-ops at this level.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Base drawable for an item placed on an arc segment of the wheel.
 */
public class WheelItem extends Drawable
{
    public static final double EPSILON = 0.0001;
    final ArcShape transform = new ArcShape();

    public void notifyChanged()
    {
    }

    public void setTransform(ArcShape t)
    {
        // transform is final, so the item always keeps its own ArcShape instance; the values of t
        // are handed to copyFrom rather than t being stored.
        transform.copyFrom(t);
        notifyChanged();
    }

    public boolean nearlyEquals(double a, double b)
    {
        return Math.abs(a - b) < EPSILON;
    }

    public void setParams(double startAngle, double endAngle, double innerRadius, double outerRadius)
    {
        // Rewrites the shape and notifies only when some value differs by at least EPSILON. For
        // example, a start angle moving from 1.0 to 1.00005 changes nothing and skips
        // notifyChanged.
        if(!nearlyEquals(startAngle, transform.startAngle) || !nearlyEquals(endAngle, transform.endAngle) || !nearlyEquals(innerRadius, transform.innerRadius) || !nearlyEquals(outerRadius, transform.outerRadius))
        {
            transform.set(startAngle, endAngle, innerRadius, outerRadius);
            notifyChanged();
        }
    }

    public ArcShape getTransform()
    {
        return transform;
    }

    public int getDegrees()
    {
        // Converts the sweep from radians to degrees, halves it, and truncates. A sweep of PI/2
        // gives 90/2 = 45.
        return  (int)(transform.sweepAngle() * (180.0/Math.PI)/2);
    }

    @Override
    public void draw(Canvas canvas)
    {
    }

    @Override
    public int getOpacity()
    {
        return -3;
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

}
