/*
 * Shows debug output over other content: a reference image with its points drawn on top, three
 * overlay image slots and six text lines. init inflates the layout into this view and finds the
 * children by id, and both constructors call it, so every setter can rely on those fields. The
 * reference panel starts hidden and stays so until setReferenceVisibility shows it. Each setter
 * only replaces the content of one child view.
 */
package com.selverel.libs.facedetector.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.facedetector.R;
import com.selverel.libs.facedetector.drawables.PointsDrawable;

public class DebugView extends RelativeLayout {

    FrameLayout mRefContainer;
    ImageView mRefPoints;
    ImageView mRefImage;

    ImageView mGPUOverlay1;
    ImageView mGPUOverlay2;
    ImageView mGPUOverlay3;

    TextView mText1;
    TextView mText2;
    TextView mText3;
    TextView mText4;
    TextView mText5;
    TextView mText6;

    public DebugView(Context context) {
        super(context);
        init();
    }

    public DebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflating with this as the root adds the layout's views as children of this view, which
        // the findViewById calls below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.debug_view, this);

        mRefContainer = (FrameLayout) findViewById(R.id.debug_ref_container);
        mRefImage = (ImageView) findViewById(R.id.debug_ref_image);
        mRefPoints = (ImageView) findViewById(R.id.debug_ref_points);
        // Hidden at start; setReference does not change visibility, so callers must show the panel
        // themselves.
        setReferenceVisibility(View.GONE);

        mGPUOverlay1 = (ImageView) findViewById(R.id.debug_gpu_overlay1);
        mGPUOverlay2 = (ImageView) findViewById(R.id.debug_gpu_overlay2);
        mGPUOverlay3 = (ImageView) findViewById(R.id.debug_gpu_overlay3);
        
        mText1 = (TextView) findViewById(R.id.debug_text_1);
        mText2 = (TextView) findViewById(R.id.debug_text_2);
        mText3 = (TextView) findViewById(R.id.debug_text_3);
        mText4 = (TextView) findViewById(R.id.debug_text_4);
        mText5 = (TextView) findViewById(R.id.debug_text_5);
        mText6 = (TextView) findViewById(R.id.debug_text_6);
    }

    public void setReferenceVisibility(int visibility)
    {
        mRefContainer.setVisibility(visibility);
    }

    public void setReference(Bitmap referenceImage, float[] referencePoints)
    {
        PointsDrawable markers = new PointsDrawable();
        // The marker drawable is given the bitmap's own size, so the points line up with the image
        // when both views scale the same way.
        markers.setContentSize(referenceImage.getWidth(), referenceImage.getHeight());
        markers.setPoints(referencePoints);

        mRefImage.setImageBitmap(referenceImage);
        mRefPoints.setImageDrawable(markers);
    }

    public void setGPUOverlay1Drawable(Drawable drawable)
    {
        mGPUOverlay1.setImageDrawable(drawable);
    }

    public void setGPUOverlay2Drawable(Drawable drawable)
    {
        mGPUOverlay2.setImageDrawable(drawable);
    }
    
    public void setGPUOverlay3Drawable(Drawable drawable)
    {
    	mGPUOverlay3.setImageDrawable(drawable);
    }
 
    public void setText1(String text) {
    	// TextUtils.isEmpty is true for null as well, so a null text clears the line instead of
    	// being passed to setText.
    	if (TextUtils.isEmpty(text))
    		mText1.setText("");
    	else
    		mText1.setText(text);
    }
    
    public void setText2(String text) {
    	if (TextUtils.isEmpty(text))
    		mText2.setText("");
    	else
    		mText2.setText(text);
    }
    
    public void setText3(String text) {
    	if (TextUtils.isEmpty(text))
    		mText3.setText("");
    	else
    		mText3.setText(text);
    }
    
    public void setText4(String text) {
    	if (TextUtils.isEmpty(text))
    		mText4.setText("");
    	else
    		mText4.setText(text);
    }
    
    public void setText5(String text) {
    	if (TextUtils.isEmpty(text))
    		mText5.setText("");
    	else
    		mText5.setText(text);
    }
    
    public void setText6(String text) {
    	if (TextUtils.isEmpty(text))
    		mText6.setText("");
    	else
    		mText6.setText(text);
    }
    
    /**
     * The setText methods never change visibility, so text set after this call stays hidden.
     */
    public void hideTextViews() {
    	this.mText1.setVisibility(View.GONE);
    	this.mText2.setVisibility(View.GONE);
    	this.mText3.setVisibility(View.GONE);
    	this.mText4.setVisibility(View.GONE);
    	this.mText5.setVisibility(View.GONE);
    	this.mText6.setVisibility(View.GONE);
    }
}
