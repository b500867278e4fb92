/*
 * Shows a borderless, non-modal dialog at a fixed top-left screen offset that suggests one
 * product, with a close button and an apply button. The constructors build the whole view tree
 * once through setUp. showProduct then shows the window, writes the product's upper-cased name
 * into it and remembers the product. The apply button dismisses the dialog and hands that
 * remembered product to the registered ApplyListener. Touches outside the window reach whatever is
 * behind it, and they dismiss the dialog only after setDismissOnTouch(true) has been called.
 */
package com.selverel.lakme.makeuppro.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.makeup.base.data.ProductsData;

public class ProductRecommendationDialog extends Dialog {

    /**
     * Callback fired by the apply button with the product last passed to showProduct, or null if
     * showProduct was never called.
     */
    public interface ApplyListener {
        void onApply(ProductsData aProduct);
    }

    TextView productNameView;
    TextView lookTitle;
    ProductsData product;
    ApplyListener applyListener;
    private boolean dismissOnTouch = false;

    public ProductRecommendationDialog(Context context) {
        super(context);
        setUp(context);
    }

    public ProductRecommendationDialog(Context context, int theme) {
        super(context, theme);
        setUp(context);
    }

    /**
     * ACTION_OUTSIDE arrives only because setUp sets FLAG_WATCH_OUTSIDE_TOUCH, and the event is
     * still passed to the superclass after dismissing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(((event.getAction() == MotionEvent.ACTION_OUTSIDE) && dismissOnTouch)) {
            this.dismiss();
        }

        return super.onTouchEvent(event);
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setApplyListener(ApplyListener listener) {
        this.applyListener = listener;

    }

    /**
     * Builds the layout in code: a RelativeLayout holds a vertical LinearLayout (title, product
     * name, apply button), with the close button pinned top-right over it. The whole is sized to
     * Dimens.productRecDialogWidth by productRecDialogHeight. requestWindowFeature has to run
     * before addContentView, because the platform refuses window features once content has been
     * added.
     */
    private void setUp(Context context) {
        setDismissOnTouch(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // NOT_TOUCH_MODAL lets touches outside the dialog go to the windows behind it instead of
        // being swallowed. WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE, so
        // onTouchEvent can decide whether to dismiss.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonLayoutParams.setMargins(20, 0, 0, 20);

        ImageView closeButton = new ImageView(context);

        int h = Dimens.productRecDialogHeight;
        int w = Dimens.productRecDialogWidth;

        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.setLayoutParams(containerParams);

        lookTitle = new TextView(context);
        lookTitle.setText("WANT TO COMPLETE THE LOOK? TRY");
        lookTitle.setGravity(Gravity.CENTER);
        lookTitle.setTextColor(context.getResources().getColor(R.color.text_white));
        lookTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.productRecordDialogTextSize);
        lookTitle.setTypeface(FontManager.getLight());

        productNameView = new TextView(context);
        productNameView.setTextColor(context.getResources().getColor(R.color.text_color_highlight));
        productNameView.setGravity(Gravity.CENTER);
        productNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.productRecordDialogTextSize);
        productNameView.setTypeface(FontManager.getLight());

        Button applyNowButton = new Button(context);
        // Weight 3 for each text line and 2 for the button split the container's height 3:3:2, so
        // each text line gets 3/8 of it. The same params object is reused for both text views. The
        // side margins are a sixth of the dialog width, e.g. a 600 px wide dialog gives 100 px on
        // each side.
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 3f);
        textViewParams.setMargins(Dimens.productRecDialogWidth/6, 0, Dimens.productRecDialogWidth/6, 0);

        applyNowButton.setText("APPLY NOW");
        applyNowButton.setTypeface(FontManager.getBold());
        applyNowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.productRecordDialogTextSize);
        applyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(applyListener != null)
                    applyListener.onApply(product);
            }
        });

        container.addView(lookTitle, textViewParams);
        container.addView(productNameView, textViewParams);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 2f);
        // The button is inset further, a quarter of the width on each side: a 600 px wide dialog
        // gives 150 px margins, leaving a 300 px wide button.
        buttonParams.setMargins(Dimens.productRecDialogWidth/4, 0, Dimens.productRecDialogWidth/4, 0);
        container.addView(applyNowButton, buttonParams);

        ViewHelper.setBackgroundImage(closeButton, "asset://gui/close.png", true);
        ViewHelper.setBackgroundImage(applyNowButton, "asset://gui/product_recommendation/appnowbutton.png", false);

        RelativeLayout mainContainer = new RelativeLayout(context);
        // Bottom padding of a sixth of the height keeps the content off the lower edge, e.g. a 480
        // px tall dialog reserves 80 px.
        mainContainer.setPadding(0, 0, 0, Dimens.productRecDialogHeight / 6);
        mainContainer.addView(container);
        // Added after the container so it draws on top of it in the top-right corner.
        mainContainer.addView(closeButton);
        mainContainer.setBackgroundColor(context.getResources().getColor(R.color.background_black_faint));
        addContentView(mainContainer, new RelativeLayout.LayoutParams(w, h));

        // The window wraps the fixed-size content and is anchored top-left at the Dimens margins
        // rather than centred.
        getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = Dimens.productRecDialogMargin;
        params.y = Dimens.productRecDialogTopMargin;

    }

    /**
     * aProduct and its name must be non-null, since the name is upper-cased here.
     */
    public void setProductText(ProductsData aProduct) {
        productNameView.setText(aProduct.name.toUpperCase());
    }

    /**
     * Shows the window first, then fills in the text. The stored product is what the apply button
     * later passes on, so calling this again replaces it.
     */
    public void showProduct(ProductsData aProduct) {
        show();
        setProductText(aProduct);
        product = aProduct;
    }
}
