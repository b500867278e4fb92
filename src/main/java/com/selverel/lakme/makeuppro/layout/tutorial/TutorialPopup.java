/*
 * Builds a tutorial bubble as a FrameLayout whose background is an EdgeArrowDrawable highlight
 * with an arrow on one edge. It holds the help text, a close button and a diamond badge showing
 * the step number. Every size derives from Dimens.tutorialPopupUnit through the gap and padding
 * values computed first in initialize, so those must be set before any child is sized. A caller
 * such as TutorialView positions the popup, then sets its arrow edge through setHighlightEdge, its
 * step text and its styled message. The close button only reports to a CloseListener and leaves
 * hiding to it.
 */
package com.selverel.lakme.makeuppro.layout.tutorial;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.SpanUtils;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

public class TutorialPopup extends FrameLayout {

	public interface CloseListener {
		public void onClose(TutorialPopup view);
	}

	TextView helpText;
	FrameLayout stepBadge;
	TextView stepCounter;
	ImageView closeButton;

	Typeface typeface;
	int textColor;
	int highlightColor;

	int padding;
	int gap;

	EdgeArrowDrawable highlight;
	CloseListener closeListener;

	public TutorialPopup(Context context) {
		super(context);
		initialize(context);
	}

	public TutorialPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public TutorialPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	void initialize(Context context) {

		highlightColor = getResources()
				.getColor(R.color.pink_color_highlight);
		textColor = getResources().getColor(R.color.text_color);
		typeface = FontManager.getLight();

		// Example: a unit of 500 px gives a gap of 50 and padding of 35. The help text is inset by
		// gap on every side and padded by padding inside that.
		gap = (int) (0.1f * Dimens.tutorialPopupUnit);
		padding = (int) (0.07f * Dimens.tutorialPopupUnit);

		// An inset of 0.1 and a corner ratio of 0.05 are handed to the drawable as fractions. The
		// arrow edge is set later through setHighlightEdge.
		setupHighlight(0.1f, 0.05f);

		helpText = new TextView(context);
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(gap, gap, gap, gap);
			helpText.setLayoutParams(layoutParams);
			helpText.setPadding(padding, padding, padding, padding);
			helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.tutorialTextSize);
			helpText.setTypeface(FontManager.getLight());
			helpText.setTextColor(getResources()
					.getColor(R.color.text_color));
			helpText.setText(R.string.overlay_help_text);
		}
		
		closeButton = new ImageView(context);
		{
			// Uses gap and padding, so it depends on both having been computed above; with a unit
			// of 500 the button is 135 px square.
			setCloseGravity(Gravity.RIGHT | Gravity.TOP);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (closeListener != null)
						closeListener.onClose(TutorialPopup.this);
				}
			});
			
			// With a unit of 500: 0.2*35 + 50 = 57 px of top and right padding, and 45 px left and
			// bottom (57*0.8 truncated), which pulls the icon toward the top-right corner.
			final int paddingC = (int) (padding * 0.2 + gap);
			closeButton.setPadding((int) (paddingC * 0.8), paddingC, paddingC,
					(int) (paddingC * 0.8));
			ViewHelper.loadImage(closeButton,
					"asset://gui/close_dark.png", 0,
					R.color.color_dim, 0);
		}
		
		stepCounter = new TextView(context);
		{
			stepCounter.setText("1/1");
			stepCounter.setTypeface(FontManager.getLight());
			stepCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					DisplayUtils.sp(14));
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			stepCounter.setLayoutParams(layoutParams);
			stepCounter.setGravity(Gravity.CENTER);
			stepCounter.setTextColor(getResources().getColor(R.color.pink_color_highlight));
		}

		stepBadge = new FrameLayout(context);
		{
			BitmapDrawable bd = new BitmapDrawable(AppContext.get()
					.getResources(), BitmapLoader
					.load("asset://gui/tutorial_step_diamond.png"));
			stepBadge.setBackgroundDrawable(bd);
			// The badge is 1.5 gaps square (75 px at unit 500) and sits bottom-left. Its margins
			// are gap/4 + 5 on the left and gap + 5 at the bottom, i.e. 17 and 55 px.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					(int) (gap * 1.5), (int) (gap * 1.5));

			layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			layoutParams.setMargins((int) (gap * 0.25f) + 5, 0, 0, gap + 5);

			stepBadge.setLayoutParams(layoutParams);
			stepBadge.addView(stepCounter);
		}
		

		// Added in this order so the close button and the badge draw above the full-size help
		// text.
		addView(helpText);
		addView(closeButton);
		addView(stepBadge);
		
	}

	public void setStepText(int stepNumber, int totalNum) {
		stepCounter.setText(stepNumber + "/" + totalNum);
	}

	/**
	 * Puts the header in bold and the highlight colour ahead of the plain text, replacing the
	 * default help text.
	 */
	public void setHighlightedText(String header, String text) {

		CharSequence styledString = SpanUtils.concat(SpanUtils.colored(
				highlightColor, SpanUtils.bold(header)), text);
		helpText.setText(styledString);
	}

	/**
	 * Popup Highlight
	 */
	void setupHighlight(float inset, float cornerRatio) {

		{
			highlight = new EdgeArrowDrawable();
			highlight.setInset(inset);
			highlight.setCornerRatio(cornerRatio);
		}

		ViewHelper.setBackgroundCompat(this, highlight);

		// Forwarding invalidateDrawable redraws this view whenever the drawable changes, such as
		// after setEdge. Scheduling requests are ignored.
		highlight.setCallback(new Drawable.Callback() {
			@Override
			public void invalidateDrawable(Drawable who) {
				invalidate();
			}

			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {
			}

			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {
			}
		});

	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

	/**
	 * aPosition is the fraction along that edge where the arrow points, as computed by
	 * TutorialView.getPopupFraction.
	 */
	public void setHighlightEdge(EdgeArrowDrawable.Edge aEdge, float aPosition) {
		highlight.setEdge(aEdge, aPosition);
		updateCloseButton(aEdge, aPosition);
	}

	void updateCloseButton(EdgeArrowDrawable.Edge aEdge, float aPosition) {
		// Every branch picks RIGHT|TOP, so the close button stays in the top-right corner
		// whichever edge or position the arrow takes.
		switch (aEdge) {
		case BOTTOM_EDGE: // highlighting from bottom, arrow on bottom edge
			setCloseGravity(Gravity.RIGHT | Gravity.TOP);
			break;
		case LEFT_EDGE: // highlighting from left, arrow on left edge, close
						// button top right
			setCloseGravity(Gravity.RIGHT | Gravity.TOP);
			break;
		case RIGHT_EDGE: // highlighting from right, arrow on right edge
			setCloseGravity(Gravity.RIGHT | Gravity.TOP);
			break;
		case TOP_EDGE:
			if (aPosition <= 0.50) { // highlighting from top, arrow pointing to
										// left, close button top right
				setCloseGravity(Gravity.RIGHT | Gravity.TOP);
			} else { // arrow pointing to right
				setCloseGravity(Gravity.RIGHT | Gravity.TOP);
			}
			break;
		default:
		}
	}

	/**
	 * Replaces the close button's layout params on each call; the button is square, 2 gaps plus
	 * padding on a side.
	 */
	void setCloseGravity(int aGravity) {
		int closeButtonWidth = 2 * gap + padding;
		int closeButtonHeight = 2 * gap + padding;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				closeButtonWidth, closeButtonHeight);
		layoutParams.gravity = aGravity;
		closeButton.setLayoutParams(layoutParams);
	}

}
