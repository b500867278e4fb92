/*
 * Draws a bitmap clipped to the arc outline. notifyChanged rebuilds clipPath from the transform
 * using getDegrees() segments. It then composes matrix so bitmap pixels land inside the arc:
 * mirror, scale, center across the thickness, optional vertical shift, push past the inner radius,
 * rotate to the start angle. draw clips to the path and paints through that matrix. setTintList
 * stores a color list, and onStateChange turns the color for the current state into a color filter
 * on paint.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class ImageArcDrawable extends WheelItem {
    private static final String TAG = "ImageArcDrawable";
    
    Matrix matrix = new Matrix();
    /**
     * Recomputed as the inverse of matrix at every exit of notifyChanged, including the early
     * return for a null bitmap.
     */
    Matrix inverseMatrix = new Matrix();
    
    Path clipPath = new Path();
    

    public boolean mirrored = false;// rotates the bitmap 180 degrees around its center
    /**
     * Used only when mirrored is true, and applied about the bitmap's center.
     */
    public float mirrorScale = 1f; //OVERALL scale after mirroring
    public boolean verticallyCentered = false;
    /**
     * When true, the radial scale is multiplied by cos(sweep/2); for a sweep of π/3 and thickness
     * 40 that gives about 34.6.
     */
    public boolean foreshortened = false; 
    Bitmap bitmap;
    Paint paint = new Paint();

    public ImageArcDrawable(Bitmap bitmap) {

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        

     this.bitmap = bitmap;
        
        // The tint list itself starts null, so no color filter is set until setTintList gets a
        // non-null list and a state change follows.
        tintMode = PorterDuff.Mode.SRC_IN;
    }


    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null)
            return;
        // save and restore confine the clip to this item, so later items on the same canvas are
        // unaffected.
        canvas.save();
        
        // If the canvas rejects path clipping with UnsupportedOperationException, the trace is
        // printed and the bitmap is drawn unclipped.
        try{
        	canvas.clipPath(clipPath);
        } catch (UnsupportedOperationException e){
        	e.printStackTrace();
        }

        canvas.drawBitmap(bitmap, matrix, paint);

        canvas.restore();

    }

    /**
     * Straight-line distance between the two inner-radius corners of the given shape; inner radius
     * 10 from angle 0 to π/2 gives points (10,0) and (0,10), about 14.14 apart.
     */
    public double endpointDistance(ArcShape eye) {
        double dx = Math.cos(eye.startAngle) * eye.innerRadius
                - Math.cos(eye.endAngle) * eye.innerRadius;
        double dy = (Math.sin(eye.startAngle) - Math.sin(eye.endAngle))
                * eye.innerRadius;
        return Math.sqrt(dx * dx + dy * dy);
    }


	ColorStateList tint;
	PorterDuff.Mode tintMode;
	
	
	    /**
	     * A null mode falls back to SRC_IN. A null tint clears the filter at once, while a
	     * non-null tint only takes effect at the next onStateChange.
	     */
	    public void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {

	        this.tint = tint;
	        
	        this.tintMode = tintMode;
	        if (this.tintMode == null) {
	            this.tintMode = PorterDuff.Mode.SRC_IN;
	        }
	        
	        if (this.tint == null){
	        	paint.setColorFilter(null);
	        }
	        
	        
	    }

	    @Override
	    protected boolean onStateChange(int[] state) {
	        // With a tint, the filter is replaced on every state change and true is returned;
	        // without one, the base class decides.
	        if (tint != null) {
	            final int color = tint.getColorForState(state, tint.getDefaultColor());
	            paint.setColorFilter(new PorterDuffColorFilter(color, tintMode));
	            return true;
	        }
	        return super.onStateChange(state);
	    }

    

    @Override
    public void notifyChanged() {
        ArcShape shape = this.getTransform();
        

        clipPath.rewind();
        // buildSegmentedPath only appends to the path, so the rewind above keeps old outlines from
        // accumulating.
        shape.buildSegmentedPath(clipPath, getDegrees());
        
        
        //compute the xform
        
        double dtheta;
        float xscale;
        
        // Because every later call is a pre-operation, a bitmap point passes through the steps in
        // reverse of how they are written: mirror, scale, center, vertical shift, the radial
        // offset of 1.15 times innerRadius, then rotation.
        matrix.reset();


      //x is radial thickness
        xscale = (float) (shape.outerRadius - shape.innerRadius);
        if(foreshortened)
        		xscale *= (float) Math.cos(shape.sweepAngle()/2);
        
        
        
        //each matrix transform is applied before ones previously specified

        //rotate into correct angular position
        matrix.preRotate((float)(shape.startAngle * (180./Math.PI)));
        
        //shift out past the inner radius
        matrix.preTranslate((float)(shape.innerRadius*1.15), 0);
        
       
        float bitmapScale;
        // With no bitmap, the matrix holds only the rotation and radial offset, and the inverse is
        // still refreshed.
        if (bitmap == null) {
        	bitmapScale = 1;
        	matrix.invert(inverseMatrix);
        	return;
        } else
        	bitmapScale = 1.5f * xscale / bitmap.getWidth();
        
       

        // This is the absolute arc length at the outer radius, so a negative sweep still compares
        // correctly.
        dtheta = shape.sweepAngle()*shape.outerRadius; if (dtheta < 0) dtheta *= -1;
        
        //make sure bmp is scaled up enough to cover the arc length at the outer radius
        if (bitmap.getHeight()*bitmapScale < dtheta){
        	// Example: a 200x100 bitmap with thickness 40 first gets scale 1.5*40/200 = 0.3,
        	// giving height 30. The outer arc length is 100*0.5 = 50, which is more than 30, so
        	// the scale becomes 50/100 = 0.5.
        	bitmapScale = (float)(dtheta/bitmap.getHeight()); //stretch it to cover the outer radius
        }
        // Arc length at the middle radius. With sweep 0.5, radii 60 and 100 and scaled height 50,
        // mid is 40, and the vertical shift is -(25 - 20) = -5.
        double mid = (shape.sweepAngle() * (shape.outerRadius+shape.innerRadius))/2.; 
        if (verticallyCentered) 
        	matrix.preTranslate(0, -(float)(((double)bitmap.getHeight()*bitmapScale)/2 - (mid)/2));
       
        
       
        
        //center the scaled bitmap across the radial thickness
        matrix.preTranslate((xscale - bitmap.getWidth()*bitmapScale)/2, 0);
        
        
        // The scale is uniform, so the bitmap keeps its aspect ratio and may overflow the clip.
        matrix.preScale(bitmapScale, bitmapScale);
        
        // With the scale above, the centering step moves the image by (40 - 100)/2 = -30, so the
        // overflow is split evenly on both sides; mirroring then rotates by 180 degrees and
        // applies mirrorScale about the bitmap center.
        if (mirrored){
        	//rotate 180 degrees around the bitmap's center and scale
        	matrix.preTranslate(bitmap.getWidth()*.5f, bitmap.getHeight()*.5f);
        	matrix.preRotate(180.f);
        	matrix.preScale(mirrorScale, mirrorScale);
        	matrix.preTranslate(-1*bitmap.getWidth()*.5f, -1*bitmap.getHeight()*.5f);
        }

        matrix.invert(inverseMatrix);        

    }
    
  }
