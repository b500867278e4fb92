/*
 * Holds a width and height whose ratio aspect() returns. A width of -1 marks it unset, and isSet
 * also needs MathUtils.isValidAspect to accept the pair.
 */
package com.selverel.libs.facedetector.widgets.camera.aspect;

import com.selverel.math.MathUtils;

public class AspectInfo {
	public double width  = -1.;
	public double height =  1.;

	public AspectInfo(){}
	public AspectInfo(double a) { width = a; }
	public AspectInfo(double w, double h)
	{
		width = w;
		height = h;
	}

	public double aspect(){ return width/height; }
	public void unset() { width = -1; height = 1;};
	public boolean isSet()
	{
		return !(width < 0) && !(height < 0) && MathUtils.isValidAspect(width,height);
	}
}
