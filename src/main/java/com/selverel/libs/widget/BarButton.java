/*
 * Builds a clickable button from a FrameLayout with a ProgressBase background wrapping a vertical
 * LinearLayout that holds, in order, an image holder, a text label and a vertical label. Image
 * setters go through applyAspect, which keeps the raw drawable in lastDrawable and shows it inside
 * a layer built by ProgressBase.createLayer from the shared AspectSizer. setText records hasText
 * and reshapes the image holder. updateVisibility then picks which label shows from hasText and
 * the stored orientation. onMeasure sizes the label first, and in horizontal orientation stores
 * the measured image size, which vertical mode later applies as the image's maximum size.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.graphics.AspectSizer;
import com.selverel.libs.graphics.ProgressBase;
import org.achartengine.view.VerticalLabelView;

public class BarButton extends FrameLayout {
	@SuppressWarnings("unused")
	final private static String TAG = "BarButton";
	
	public Object tag;

	LinearLayout container;
	private FrameLayout imageHolder;
	private TextView label;
	private VerticalLabelView verticalLabel;
	private BannerImage image;
	/**
	 * The drawable as passed in, before it is wrapped in the layer; getImageWidth and
	 * getImageHeight read from it, and it stays null until an image is set.
	 */
	Drawable lastDrawable;
	/**
	 * Image size captured by onMeasure in horizontal orientation; -1 until then, and
	 * updateVisibility applies the pair as limits only when both are above zero.
	 */
	int bannerWidth=-1;
	int bannerHeight=-1;
	int orientation=LinearLayout.HORIZONTAL;
	
    AspectSizer aspectSizer = new AspectSizer();
    
    int labelWidth=0;
    int labelHeight=0;
    
    boolean highlighted = false;
    boolean hasText=false;
	
	public BarButton(Context context) {
		super(context);
		buildLayout();
	}
	
	/**
	 * Each child gets FrameLayout params before it is added, because setOrientation casts the
	 * image's params to FrameLayout.LayoutParams.
	 */
	void addToHolder(View v) {
	    v.setLayoutParams(new FrameLayout.LayoutParams(
	    		FrameLayout.LayoutParams.WRAP_CONTENT, 
	    		FrameLayout.LayoutParams.WRAP_CONTENT
	    	));
	    imageHolder.addView(v);
	}
	
	private void buildLayout() {
		Context context=getContext();
		container = new LinearLayout(context);
		{
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0,0,0,0);
			container.setLayoutParams(lp);
			container.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			container.setPadding(0,0,0,0);
		}
		
		image = new BannerImage(context);
		label = new TextView(context);
		verticalLabel = new VerticalLabelView(context);
		{
			imageHolder = new FrameLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			imageHolder.setLayoutParams(lp);
			addToHolder(image);
		}
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(lp);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			verticalLabel.setLayoutParams(lp);
		}
		image.setPadding(0,0,0,0);

		container.addView(imageHolder);
		container.addView(label);
		container.addView(verticalLabel);

		addView(container);
		
		setBackgroundDrawable(new ProgressBase());
		setClickable(true);
		
		setOrientation(LinearLayout.VERTICAL);
		updateImageVisibility();
	}
	
	public void setContainerGravity(int gravity) {
		container.setGravity(gravity);
	}
	
	public void setContent(ImageView iv, TextView tv) {
	    setImageDrawable(iv.getDrawable());
	    setText(tv.getText());
	}
	
	/**
	 * GONE rather than INVISIBLE, so an image with no drawable takes no space; applyAspect calls
	 * this after every image change.
	 */
	public void updateImageVisibility() {
		if(image.getDrawable()==null) {
	    	imageHolder.setVisibility(GONE);
	    } else {
	    	imageHolder.setVisibility(VISIBLE);
	    }
	}

	public void setText(CharSequence text) {
	    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageHolder.getLayoutParams();
		// Null and empty text are treated alike: both take the else branch, clear both labels and
		// reset hasText.
		if(text!=null && text.length()>0) {
			hasText=true;
	    	label.setText(text);
	    	verticalLabel.setText(text.toString());
		    label.setVisibility(VISIBLE);
		    verticalLabel.setVisibility(VISIBLE);
		    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		    lp.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		    // A holder with at least one child takes spare length with weight 1; buildLayout has
		    // already added the image to it.
		    lp.weight=imageHolder.getChildCount()==0 ? 0 : 1;
	    } else {
	    	label.setText("");
	    	verticalLabel.setText("");
		    label.setVisibility(GONE);
		    verticalLabel.setVisibility(GONE);
		    // Without text the holder fills the container and centers its content, so the image
		    // sits in the middle of the button.
		    lp.width = LinearLayout.LayoutParams.FILL_PARENT;
		    lp.height = LinearLayout.LayoutParams.FILL_PARENT;
		    lp.gravity=Gravity.CENTER;
		    lp.weight=0;
		    hasText=false;
	    }
		updateVisibility();
	}
	
	public void setTextColor(int color) {
		label.setTextColor(color);
		verticalLabel.setTextColor(color);
	}
	
	public void setTextSize(float size) {
		label.setTextSize(size);
		verticalLabel.setTextSize(size);
	}

	public void setTextSize(int unit, float size) {
		label.setTextSize(unit, size);
		verticalLabel.setTextSize(unit, size);
	}
	
	public void setImageDrawable(Drawable drawable) {
		image.setDrawable(drawable);
		applyAspect();
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
		applyAspect();
	}
	
	public void setImageResource(int resource) {
		image.setImageResource(resource);
		applyAspect();
	}
	
	/**
	 * Swaps the image's drawable for a layer scaled by aspectSizer, seeded with the drawable's
	 * intrinsic size. The image must hold a drawable here, since getIntrinsicWidth is called on it
	 * without a null check.
	 */
	void applyAspect() {
		Drawable drawable=image.getDrawable();
		lastDrawable = drawable;
		image.setDrawable(null);
	    aspectSizer.setSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        LayerDrawable ld = ProgressBase.createLayer(aspectSizer, drawable);
    	image.setDrawable(ld);
    	updateImageVisibility();
	}

	public void setAspect(double aspect) {
		if(aspect<=1e-6) throw new IllegalArgumentException("aspect("+aspect+") invalid value");
		
		// With no drawable the call changes nothing, and the aspect is not kept for a later image.
		if(image.getDrawable()!=null) {
			aspectSizer.setAspect(aspect);
		}
	}
	
	public int getImageHeight() {
		return lastDrawable==null ? 0 : lastDrawable.getIntrinsicHeight();
	}

	public int getImageWidth() {
		return lastDrawable==null ? 0 : lastDrawable.getIntrinsicWidth();
	}
	
	void forbidden(int gravity) {
		throw new RuntimeException("should never be called");
	}

	public void onBannerSize(int bannerWidth, int bannerHeight) {}
	
	/**
	 * Puts each character on its own line, with a trailing newline: "AB" becomes "A\nB\n".
	 */
	CharSequence stackCharacters(CharSequence source) {
	    StringBuilder sb = new StringBuilder();
	    for(int i=0; i<source.length(); i++) {
	    	sb.append(source.charAt(i));
	    	sb.append("\n");
	    }
	    return sb.toString();
	}

	CharSequence stripNewlines(CharSequence source) {
		return source.toString().replace("\n", "");
	}
	
	public void updateVisibility() {
		if(label==null || verticalLabel==null) return;
	    int orientation = getOrientation();
	    int vis = hasText ? VISIBLE: GONE;
	    // Both branches end with the plain label at vis and the vertical label GONE; only the
	    // vertical branch also caps the image size.
	    if(orientation==LinearLayout.VERTICAL) {
    		label.setVisibility(GONE);
		    verticalLabel.setVisibility(vis);
		    label.setVisibility(vis);
		    verticalLabel.setVisibility(GONE);

		    if(bannerWidth>0 && bannerHeight>0) {
		    	image.setMaxWidth(bannerWidth);
		    	image.setMaxHeight(bannerHeight);
		    }
	    } else {
    		label.setVisibility(vis);
	    	verticalLabel.setVisibility(GONE);
		}
	}

	/**
	 * The container is stacked vertically whatever the argument; orientation only chooses
	 * gravities and whether banner limits are applied.
	 */
	public void setOrientation(int orientation) {
		this.orientation=orientation;
		container.setOrientation(LinearLayout.VERTICAL);

	    FrameLayout.LayoutParams iblp = (FrameLayout.LayoutParams) image.getLayoutParams();
	    iblp.width=FrameLayout.LayoutParams.WRAP_CONTENT;
	    iblp.height=FrameLayout.LayoutParams.WRAP_CONTENT;

	    LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) imageHolder.getLayoutParams();
	    
		if(orientation==LinearLayout.VERTICAL) {
		    iblp.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		} else {
		    iblp.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		}
		
	    flp.gravity = iblp.gravity;
	    if(!hasText) {
	    	flp.gravity=Gravity.CENTER;
	    }
		    
		FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) container.getLayoutParams();
		clp.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		if(orientation==LinearLayout.VERTICAL) {
			clp.gravity=Gravity.CENTER;
		}
	    
	    updateVisibility();
	}
	
	public int getOrientation() {
		return orientation;
	}

	/**
	 * A spec of 0 is UNSPECIFIED with size 0, so both axes are unconstrained and the cached size
	 * is the label's natural size.
	 */
	public void measureLabel() {
		label.measure(0,0);
		labelWidth=label.getMeasuredWidth();
		labelHeight=label.getMeasuredHeight();
	}

	public int getLabelWidth() {
		return labelWidth;
	}

	public void setImagePadding(int padding) {
		image.setPadding(padding, padding, padding, padding);
	}

	public void setLabelPadding(int left, int top, int right, int bot) {
		label.setPadding(left, top, right, bot);
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// size the label before measuring the layout
		label.measure(widthSpec,0);
		// Pinning the label's params to its measured size makes the container give it exactly that
		// size; the image size is then captured only in horizontal orientation.
		label.getLayoutParams().width=label.getMeasuredWidth();
		label.getLayoutParams().height=label.getMeasuredHeight();
		
		super.onMeasure(widthSpec, heightSpec);
		if(image!=null && getOrientation()==LinearLayout.HORIZONTAL) {
			bannerWidth=image.getMeasuredWidth();
			bannerHeight=image.getMeasuredHeight();
		}
	}
}
