package com.selverel.libs.numeric;

import java.io.Serializable;

/**
 * min x max represents a range
 */

public class Range implements Serializable {
	private static final long serialVersionUID = 1L;
public double min=0,max=0;
    
    public Range() {
    }
    /** Constructor
     @param mn min range value
     @param mx max range value
     */
    public Range(double mn, double mx) {
        min=mn; max=mx;
    }
    /**
     * Values below min or above max snap to the nearer bound; NaN fails every comparison and is
     * rejected.
     */
    public double clamp(double x) {
    	if (x<min) x=min;
    	else if (x>max) x=max; 
    	else if (!(x>=min&&x<=max)) {
    		// only reached when x is NaN
    		throw new IllegalArgumentException("x is strange "+x);
    	}    		
    	return x;
    }
    /**
     * Linear map: t=0 gives min, t=1 gives max; min 2, max 6, t 0.5 gives 4.
     */
    public double interpolate(double t) {
        return (max-min)*t+min;
    }
    /**
     * Inverse of interpolate: min 2, max 6, x 4 gives 0.5; equal bounds divide by zero.
     */
    public double normalize(double x) {
        return (x-min)/(max-min);
    }
    public void copyFrom(Range other) {
        this.min=other.min;
        this.max=other.max;
    }
    public void setBounds(double min,double max) {
        this.min=min;
        this.max=max;
    }
    
}
