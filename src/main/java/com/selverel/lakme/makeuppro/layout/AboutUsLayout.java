/*
 * Builds a popup that shows a background image, a logo, a title and an HTML-formatted blurb, along
 * with a close button and a top menu button whose click handlers the caller supplies. setup
 * inflates the layout and then configures the views in a fixed order. Text sizes are picked first
 * because setupTextViews applies them, and backgroundView is looked up before setBackgroundImage
 * draws into it. The popup starts hidden, and show reveals it through the base class and records
 * the visit with the event tracker. The listener setters use views found during setup, so call
 * them after it.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.lakme.makeuppro.widgets.DropMenu;
import com.selverel.lakme.makeuppro.widgets.TitleBar;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.utils.DisplayUtils;

public class AboutUsLayout extends BasicPopup {
  /**
   * Found in setup and returned by getTopDropMenu; it stays null until setup has run.
   */
  DropMenu topDropMenu;
  ImageView backgroundView;
  LinearLayout containerLayout;

  ImageView closeButton;

  TextView titleView;
  TextView blurbView;

  TitleBar titleBar;

  int titleTextSize;
  int blurbTextSize;


  public AboutUsLayout(Context context) {
    super(context);
  }

  public AboutUsLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AboutUsLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Picks pixel sizes from dp values: 22 and 18 dp on tablets, 20 and 14 dp on phones. The results
   * go into fields that setupTextViews reads.
   */
  void updateTextSizes() {
    if (getContext().getResources().getBoolean(R.bool.isTablet)) {
      titleTextSize = DisplayUtils.dpToPx(22);
      blurbTextSize = DisplayUtils.dpToPx(18);
    } else {
      titleTextSize = DisplayUtils.dpToPx(20);
      blurbTextSize = DisplayUtils.dpToPx(14);
    }
  }

  @Override
  protected void setup() {
    super.setup();
    updateTextSizes();

    // Stays hidden until show is called.
    setVisibility(View.GONE);

    // Inflates the popup layout at the configured size; every findViewById below depends on this
    // call.
    setContent(Dimens.aboutUsWidth, Dimens.aboutUsHeight, R.layout.popup_about_us);

    setupBackgroundAndLogo();
    setupTextViews();

    topDropMenu = (DropMenu) findViewById(R.id.about_us_top_drop_menu);

    closeButton = (ImageView) findViewById(R.id.about_us_close_button);

    // The close icon is tinted with the dim color before it is set on the button.
    AssetDrawable icon = ViewHelper.createTintedIcon(
        this.getContext(), "asset://gui/close.png", 0, R.color.color_dim, 0);

    int padding = Dimens.closeButtonPadding;
    // Only the height is fixed. Because adjustViewBounds is on and the scale type is FIT_CENTER,
    // the width follows the icon's aspect ratio inside the padding.
    closeButton.getLayoutParams().height = Dimens.closeButtonHeight;

    closeButton.setImageDrawable(icon);
    closeButton.setAdjustViewBounds(true);

    closeButton.setPadding(padding, padding, padding, padding);
    closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
  }


  public DropMenu getTopDropMenu() {
    return topDropMenu;
  }


  /**
   * Looks the button up on each call instead of keeping a field, so it works only after setup has
   * inflated the layout.
   */
  public void setTopMenuClickListener(View.OnClickListener _listener) {
    ImageView button = (ImageView) findViewById(R.id.about_us_top_menu_button);
    button.setOnClickListener(_listener);
  }


  @Override
  public void show() {
    super.show();
    // Runs after the base class has shown the popup, and marks this screen as the last item
    // clicked.
    EventTracker.setLastItemClicked("ABOUT US");
  }

  public void setupBackgroundAndLogo() {
    backgroundView = (ImageView) findViewById(R.id.about_us_background_view);
    backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // Uses the light variant. backgroundView must already be assigned, and the lines above do
    // that.
    setBackgroundImage(true);

    containerLayout = (LinearLayout) findViewById(R.id.about_us_container);
    containerLayout.setGravity(Gravity.CENTER);

    ImageView view = (ImageView) findViewById(R.id.about_us_login_logo);
    view.getLayoutParams().width = Dimens.aboutUsLogoWidth;
    view.getLayoutParams().height = Dimens.aboutUsLogoHeight;
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);

    AssetDrawable drawable = new AssetDrawable("asset://gui/login_start_screen/logo_circle.png");
    // The logo is decoded with the memory manager's medium sample size.
    drawable.sampleSize = MemoryManager.getMediumSampleSize();
    view.setImageDrawable(drawable);
  }

  public void setupTextViews() {
    LinearLayout convView = (LinearLayout) findViewById(R.id.about_us_text_view_container);
    convView.getLayoutParams().width = Dimens.aboutUsTextWidth;
    convView.getLayoutParams().height = Dimens.aboutUsTextHeight;

    convView.setPadding(Dimens.aboutUsTextPaddingH, Dimens.aboutUsTextPaddingV,
        Dimens.aboutUsTextPaddingH, Dimens.aboutUsTextPaddingV);
    ViewHelper.setBackgroundImage(convView, "asset://gui/about_us/about_us_text_background2.png", false);

    titleView = (TextView) findViewById(R.id.about_us_title);
    titleView.setText(getResources().getString(R.string.about_us_title));
    titleView.setTypeface(FontManager.getBold());
    titleView.setTextColor(getResources().getColor(R.color.about_us_title_text_color));
    titleView.setGravity(Gravity.CENTER);
    // The sizes are already in pixels, so COMPLEX_UNIT_PX keeps the TextView from scaling them a
    // second time.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

    blurbView = (TextView) findViewById(R.id.about_us_blurb);
    String blurbText = getResources().getString(R.string.about_us_blurb);
    // The blurb resource is parsed as HTML, so any markup in it becomes text styling.
    blurbView.setText(Html.fromHtml(blurbText));
    blurbView.setTypeface(FontManager.getLight());
    blurbView.setTextColor(getResources().getColor(R.color.text_white));
    blurbView.setGravity(Gravity.LEFT);
    blurbView.setTextSize(TypedValue.COMPLEX_UNIT_PX, blurbTextSize);
  }

  /**
   * true loads the light JPEG and false loads the PNG background. Both are capped at the memory
   * manager's large bitmap size.
   */
  void setBackgroundImage(boolean light) {
    if (light) {
      AssetDrawable background = new AssetDrawable("asset://gui/login_start_screen/background_light.jpg");
      background.targetSize = MemoryManager.getLargeBitmapSize();
      backgroundView.setImageDrawable(background);
    } else {
      AssetDrawable background = new AssetDrawable("asset://gui/login_start_screen/background.png");
      background.targetSize = MemoryManager.getLargeBitmapSize();
      backgroundView.setImageDrawable(background);
    }
  }


  /**
   * closeButton is assigned in setup, so calling this earlier throws a NullPointerException.
   */
  public void setCloseClickListener(View.OnClickListener _listener) {
    closeButton.setOnClickListener(_listener);
  }
}
