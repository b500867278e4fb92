/*
 * Builds a panel that slides in and out, holding a seek bar above a row with a dimmer icon, a
 * label and a brighter icon. The panel turns the seek bar's integer progress into a fraction of
 * its max. Progress changes only update the stored intensity. Lifting the finger reports that
 * value to the IntensityListener with finger set to true. show and hide animate translationY
 * between 0 and twice the slider height, flip the shown flag at once, and notify the
 * VisibilityListener when the animation ends. setUp themes the seek bar through applyTheme before
 * it attaches the change listener.
 */
package com.selverel.lakme.makeuppro.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.math.MathUtils;
import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.layout.tutorial.VisibilityListener;
import com.selverel.lakme.makeuppro.layout.tutorial.ViewFinder;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

import java.io.IOException;

public class IntensitySlider extends FrameLayout implements ViewFinder{

	private static final String TAG = IntensitySlider.class.getSimpleName();
	LinearLayout iconRow;
	LinearLayout sliderContainer;
	SeekBar seekBar;
	TextView label;
	ImageView brighterIcon;
	ImageView dimmerIcon;
	ObjectAnimator hideAnimator;
	ObjectAnimator showAnimator;
	/**
	 * Fraction of the seek bar's max, last written by onProgressChanged. It stays 0 until progress
	 * first changes.
	 */
	float intensity;
	IntensityListener intensityListener;
	/**
	 * Flipped when show or hide starts, not when the animation ends. A second call during the
	 * animation is ignored, and the end callback reports the target state.
	 */
	boolean shown;
	VisibilityListener shownListener;

	public IntensitySlider(Context context) {
		super(context);
		setUp();
	}

	public IntensitySlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	public IntensitySlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp();
	}

	/**
	 * Called by every constructor. The panel starts pushed down by twice its height, the same
	 * offset hide animates to, so it is off screen until show runs.
	 */
	void setUp(){



		// start hidden below the visible area
		setTranslationY(Dimens.intensitySliderHeight * 2);
		shown = false;

		sliderContainer = new LinearLayout(getContext());
		// The container is twice the slider height. The seek bar and the icon row each get weight
		// 1 with zero height, so each takes half of it.
		sliderContainer.setLayoutParams(new FrameLayout.LayoutParams(Dimens.intensitySliderWidth, Dimens.intensitySliderHeight * 2));
		sliderContainer.setOrientation(LinearLayout.VERTICAL);
		// The background image goes on this frame itself, not on the inner container.
		ViewHelper.setBackgroundImage(this, "asset://gui/intensity/intensity_bg.png", false);

		// the seek bar alone
		seekBar = new SeekBar(getContext());
		seekBar.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));

		// Uses the single slider height, not the container height, so the thumb and padding are
		// sized for one row.
		applyTheme(seekBar, Dimens.intensitySliderWidth, Dimens.intensitySliderHeight, Color.WHITE, Color.RED);

		//the layout for the icons
		iconRow = new LinearLayout(getContext());
		iconRow.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		iconRow.setOrientation(LinearLayout.HORIZONTAL);

		//the label
		label = new TextView(getContext());
		// With weight 3 against weight 1 for each icon, the label takes three fifths of the row
		// width.
		label.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 3));
		styleLabel(label);

		Bitmap brighterBitmap = null;
		Bitmap dimmerBitmap = null;

		try{
			brighterBitmap = BitmapLoader.loadBitmap("asset://gui/intensity/brighter.png", Bitmap.Config.ARGB_8888, false, -1);
			dimmerBitmap = BitmapLoader.loadBitmap("asset://gui/intensity/dimmer.png", Bitmap.Config.ARGB_8888, false, -1);
		} catch (IOException e) {
			// A failed load leaves the bitmap null, and the icon is still added with a null image.
			e.printStackTrace();
		}
		dimmerIcon = new ImageView(getContext());
		dimmerIcon.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
		dimmerIcon.setImageBitmap(dimmerBitmap);
		brighterIcon = new ImageView(getContext());
		brighterIcon.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
		brighterIcon.setImageBitmap(brighterBitmap);

		iconRow.addView(dimmerIcon);
		iconRow.addView(label);
		iconRow.addView(brighterIcon);


		sliderContainer.addView(seekBar);
		sliderContainer.addView(iconRow);

		addView(sliderContainer);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the end of a touch reaches the listener. Dragging and setIntensity update
				// the field silently.
				if(intensityListener !=null){
					intensityListener.onIntensityChanged(IntensitySlider.this, intensity, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// For example, progress 45 with max 100 gives 0.45. This fires for programmatic
				// changes as well as touches.
				float intens = (float)progress/IntensitySlider.this.seekBar.getMax();
				IntensitySlider.this.intensity = intens;
			}
		});

	}

	private void styleLabel(TextView l){
		l.setText(getResources().getString(R.string.intensity_slider_text));
		l.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_light));
		l.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.intensityTextSize);
		l.setTypeface(FontManager.getLight());
		l.setGravity(Gravity.CENTER);

	}

	public void setIntensity(float intensity){
		// The cast truncates. Intensity 0.457 with max 100 gives progress 45.
		int progress = (int) (seekBar.getMax() * intensity);
		seekBar.setProgress(progress);
	}

	public void setIntensityListener(IntensityListener l){
		this.intensityListener = l;
	}
	
	public void setShownListener(VisibilityListener l){
		shownListener = l;
	}

	public interface IntensityListener{
		public void onIntensityChanged(IntensitySlider s, float intensity, boolean finger);
	}

	/**
	 * Themes any seek bar s from the given size. h is the shorter side and w the longer. For width
	 * 300 and height 100: h is 100, w is 300, circleSize is 35, roundRadius is 15, and thumbSize
	 * is 100 - 70 = 30.
	 */
	public void applyTheme(SeekBar s, int width, int height, int leftColor, int rightColor){
		double ppc = DisplayUtils.getPixelsPerCm();
		Log.d(TAG, "ppc "+String.valueOf(ppc));

		int h = Math.min(height, width);
		int w = Math.max(height, width);
		int borderSize = 1;

		float dotThickness = h/3;

		int circleSize = (int) (h * .35);
		int roundRadius = (int) (w * .05);

		int barHeight = (int) MathUtils.clamp(h*.1,borderSize*ppc,ppc*.05);
		int barMargin = (int) ((h - circleSize*2 -  barHeight) * .5);

		Drawable leftDrawable = ViewHelper.loadDrawable(getContext(), "asset://gui/intensity/intensity_off.png");
		Drawable rightDrawable = ViewHelper.loadDrawable(getContext(), "asset://gui/intensity/intensity_on.png");

		// The off image is the bottom layer. The on image sits above it and is clipped from the
		// left, so only the part up to the current level shows.
		Drawable[] progressLayers = new Drawable[] {
				leftDrawable,
				new ClipDrawable(rightDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)
		};

		LayerDrawable progressDrawable = new LayerDrawable(progressLayers);

		// keep the current progress visible on the new drawable
		int p = s.getProgress(); 
		// Drawable levels run from 0 to 10000. Progress 50 of max 100 gives level 5000, which
		// reveals half of the on image.
		int actualProgress = (int) (((double)p / s.getMax()) * 10000);

		s.setProgressDrawable(progressDrawable);
		s.getProgressDrawable().setLevel(actualProgress);

		s.setMinimumHeight(height);
		// The thumb fills whatever height is left after a circleSize margin above and below.
		int thumbSize = h - circleSize*2;
		// Horizontal padding is at least half the thumb, so the thumb centre can reach both ends
		// of the track. In the example above, that is max(15, 15) = 15 each side and 35 top and
		// bottom.
		s.setPadding(Math.max((int)(thumbSize*.5), roundRadius),circleSize, Math.max((int)(thumbSize*.5), roundRadius),circleSize);

		Drawable thumb = null;
		try {
			Bitmap img = BitmapLoader.loadBitmap("asset://gui/intensity/intensity_slider_tab.png",Bitmap.Config.ARGB_8888, false, -1);

			//resizing the slider tab
			int newWidth = thumbSize;
			// Keeps the image's aspect ratio. A 60x40 tab with thumbSize 30 becomes 30x20.
			int newHeight = (int)((float)img.getHeight() * thumbSize / img.getWidth());
			img = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);

			thumb = new BitmapDrawable(AppContext.getCurrentContext().getResources(), img);

		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(OutOfMemoryError out){
			out.printStackTrace();
		}

		// The fallback is a white circle thumbSize across.
		if (thumb == null) {
			thumb = new ShapeDrawable(new OvalShape());
			((ShapeDrawable)thumb).getPaint().setColor(Color.WHITE);
			((ShapeDrawable)thumb).setIntrinsicWidth(thumbSize);
			((ShapeDrawable)thumb).setIntrinsicHeight(thumbSize);
		}

		s.setThumb(thumb);
		// Half the thumb width lets the thumb centre sit on the ends of the track.
		s.setThumbOffset((int)(thumbSize*.5));

		Log.d(TAG, "progress saved "+p + "progress after apply theme "+s.getProgress());
	}

	@Override
	public View findView(int viewId) {
		// viewId is ignored. Any lookup resolves to the seek bar.
		return this.seekBar;
	}
	
	public boolean isSliderShown() {
		return shown;
	}
	
	public void show(){
		if (!shown){
			shown = true;
			// Animates from wherever the panel is now, so a show during a hide reverses it from
			// its current position.
			showAnimator = ObjectAnimator.ofFloat(this, "translationY", 0);
			showAnimator.setDuration(200);
			showAnimator.start();
			showAnimator.addListener(new Animator.AnimatorListener(){

				@Override
				public void onAnimationCancel(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					if (shownListener != null)
						shownListener.onVisibilityChanged(shown);
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationStart(Animator arg0) {
				}
				
			});
		}
	}

	public void hide(){
		if (shown){
			shown = false;
			// The same offset setUp starts from.
			hideAnimator = ObjectAnimator.ofFloat(this, "translationY", Dimens.intensitySliderHeight * 2);
			hideAnimator.setDuration(200);
			hideAnimator.start();
			hideAnimator.addListener(new Animator.AnimatorListener(){

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (shownListener != null)
						shownListener.onVisibilityChanged(shown);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
				
			});
		}
	}
	
}
