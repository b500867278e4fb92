/*
 * Builds a small popup with no title bar and a transparent background, made of a text banner with
 * a close image in its top-right corner, placed at a fixed offset from the top-left of the screen.
 * Both constructors run configureWindow. It makes the window non-modal, so touches outside it
 * reach the windows behind, and asks for outside touches, so they arrive in onTouchEvent as
 * ACTION_OUTSIDE. Such a touch dismisses the popup only when setDismissOnOutsideTouch(true) has
 * been called; tapping the close image always dismisses it.
 */
package com.selverel.lakme.makeuppro.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;

public class LightingPopupDialog extends Dialog {

	/**
	 * Read on every outside touch. configureWindow resets it to false, so callers must enable it
	 * after construction.
	 */
	private boolean mDismissOnOutsideTouch = false;

	public LightingPopupDialog(Context context) {
		super(context);
		configureWindow(context);
	}

	public LightingPopupDialog(Context context, int theme) {
		super(context, theme);
		configureWindow(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_OUTSIDE is only delivered because configureWindow sets FLAG_WATCH_OUTSIDE_TOUCH.
		// The event still goes on to the base Dialog whether or not it dismissed.
		if (event.getAction() ==  MotionEvent.ACTION_OUTSIDE) {
			if(mDismissOnOutsideTouch){
				dismiss();
			}
		}
		return super.onTouchEvent(event);
	}

	public void setDismissOnOutsideTouch(boolean enable) {
		mDismissOnOutsideTouch = enable;		
	}
    
	public void configureWindow(Context context) {

		setDismissOnOutsideTouch(false);
		
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of addContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// With FLAG_NOT_TOUCH_MODAL, touches outside the popup pass through to the windows behind
		// instead of being swallowed by the dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		TextView text_view = new TextView(context);
		ViewHelper.setBackgroundImage(text_view, "asset://gui/lighting_popup/lighting_popup_background.png", false);
		text_view.setText(R.string.lighting_popup_text);
		text_view.setPadding(Dimens.lightingPopupPaddingHorizontal, Dimens.lightingPopupPaddingVertical, Dimens.lightingPopupPaddingHorizontal, Dimens.lightingPopupPaddingVertical);
		text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.lightingPopupTextSize);;
		text_view.setTextColor(context.getResources().getColor(R.color.text_white));
		text_view.setTypeface(FontManager.getLight());
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The text is inset from the top and right by the close-button offsets, leaving the
		// top-right corner for the close image.
		textParams.setMargins(0, Dimens.lightingPopupCloseOffsetY, Dimens.lightingPopupCloseOffsetX, 0);
		text_view.setLayoutParams(textParams);

		ImageView imageView = new ImageView(context);
		ViewHelper.setBackgroundImage(imageView, "asset://gui/lighting_popup/lighting_x.png", false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Dimens.lightingPopupCloseSize, Dimens.lightingPopupCloseSize);
		params.setMargins(Dimens.lightingPopupCloseOffsetX, 0, 0, Dimens.lightingPopupCloseOffsetY);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});

		RelativeLayout holder = new RelativeLayout(context);
		// The image is added after the text, so RelativeLayout draws it on top and it takes
		// touches in the overlapping corner.
		holder.addView(text_view);
		holder.addView(imageView);

		RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(Dimens.lightingPopupWidth, Dimens.lightingPopupHeight);
		this.addContentView(holder, holderParams);

		// The window's attribute object is edited in place. With LEFT|TOP gravity, x and y are
		// pixel offsets from the top-left corner of the screen.
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = Dimens.lightingPopupX;
		layoutParams.y = Dimens.lightingPopupY;
		getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

}
