/*
 * Builds a reusable alert popup with a message, an optional title, a small warning line, and
 * either a yes/no pair or a single okay button. setup inflates the layout and sizes each part from
 * the popup's width and height. It then wires yes and no to the ChoiceListener, so a tap reports
 * the choice and dismisses the popup. Callers fill the popup through showChoices, showTwoChoices,
 * showOneChoice or showOneChoiceWithTitle, each of which switches which button container is
 * visible, and then show it through the base class. setStyle and the listener setters use views
 * that setup looks up, so they must be called after it.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.utils.DisplayUtils;

public class AlertPopup extends BasicPopup {
  TextView titleView;
  TextView messageView;
  TextView warningView;

  FrameLayout choicesContainer;
  FrameLayout oneChoiceContainer;

  ImageView closeButton;

  SmartTextView yesButton;
  SmartTextView noButton;
  SmartTextView okayButton;

  RelativeLayout contentLayout;

  /**
   * Pixel text sizes picked by updateSizes; the warning line uses half of messageTextSize.
   */
  int titleTextSize;
  int messageTextSize;

  public AlertPopup(Context context) {
    super(context);
  }

  public AlertPopup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AlertPopup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Tablets get 22 dp for the title and 20 dp for the message; phones get 18 and 16 dp. All are
   * converted to pixels.
   */
  public void updateSizes() {
    if (getResources().getBoolean(R.bool.isTablet)) {
      titleTextSize = DisplayUtils.dpToPx(22);
      messageTextSize = DisplayUtils.dpToPx(20);
    } else {
      titleTextSize = DisplayUtils.dpToPx(18);
      messageTextSize = DisplayUtils.dpToPx(16);
    }
  }

  @Override
  protected void setup() {
    super.setup();
    updateSizes();

    setContent(Dimens.alertWidth, Dimens.alertHeight, R.layout.popup_alert);

    contentLayout = (RelativeLayout) findViewById(R.id.popup_alert_content);

    // Edge padding is a fraction of the configured alert size. With an alertWidth of 1000 px and
    // an alertHeight of 600 px, this gives 94 px at the sides and 60 px at the top and bottom.
    int edgePadH = (int) (Dimens.alertWidth * 0.094);
    int edgePadV = (int) (Dimens.alertHeight * 0.1);
    contentLayout.setPadding(edgePadH, edgePadV, edgePadH, edgePadV);
    ViewHelper.setBackgroundImage(contentLayout, "asset://gui/alert_popup/popup_pink.jpg", false);

    // Starts hidden until the base class shows it.
    setVisibility(View.GONE);

    setupCloseButton();

    titleView = (TextView) findViewById(R.id.popup_alert_title);
    // width and height are fields inherited from BasicPopup. The title takes 15% of the height,
    // the message 30%, each button row 30% and the warning 10%, for 85% in total.
    titleView.getLayoutParams().height = (int) (height * 0.15);
    titleView.setTypeface(FontManager.getBold());
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
    titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    titleView.setSingleLine(true);
    // This text stays hidden. Only showOneChoiceWithTitle, given a positive titleId, replaces it
    // and shows the title.
    titleView.setText("HELLO");
    titleView.setVisibility(View.GONE);

    messageView = (TextView) findViewById(R.id.popup_alert_message);
    messageView.getLayoutParams().height = (int) (height * 0.3);
    messageView.setTypeface(FontManager.getLight());
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
    messageView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    messageView.setSingleLine(false);

    // Padding is half of a tenth of the height, so a 600 px popup gives 30 px on each side.
    int messagePad = (int) (height * 0.5 * 0.1);
    messageView.setPadding(messagePad, messagePad, messagePad, messagePad);

    choicesContainer = (FrameLayout) findViewById(R.id.popup_alert_choices_container);
    choicesContainer.getLayoutParams().height = (int) (height * 0.3);

    LinearLayout buttonTextViewContainer =
        (LinearLayout) findViewById(R.id.popup_alert_choices_text_container);
    buttonTextViewContainer.getLayoutParams().width = (int) (width * 0.8);

    // Button padding is relative to the button row. For width 1000 and height 600, 1000 × 0.8 ×
    // 0.11 = 88 px horizontally, and 600 × 0.3 × 0.28 = 50.4, truncated to 50 px vertically. Both
    // button containers share these values.
    int buttonPadH = (int) (width * 0.8 * 0.11);
    int buttonPadV = (int) (height * 0.3 * 0.28);
    buttonTextViewContainer.setPadding(buttonPadH, buttonPadV, buttonPadH, buttonPadV);
    ViewHelper.setBackgroundImage(buttonTextViewContainer,
        "asset://gui/alert_popup/button_large.png", false);

    oneChoiceContainer = (FrameLayout) findViewById(R.id.popup_alert_one_choice_container);
    oneChoiceContainer.getLayoutParams().height = (int) (height * 0.3);
    // The two-button row is the default; setChoicesVisible swaps the two containers.
    oneChoiceContainer.setVisibility(View.GONE);

    LinearLayout oneChoiceTextViewContainer =
        (LinearLayout) findViewById(R.id.popup_alert_one_choice_text_container);
    oneChoiceTextViewContainer.getLayoutParams().width = (int) (width * 0.80);
    oneChoiceTextViewContainer.setPadding(buttonPadH, buttonPadV, buttonPadH, buttonPadV);
    ViewHelper.setBackgroundImage(oneChoiceTextViewContainer,
        "asset://gui/alert_popup/button_large_single.png", false);

    yesButton = (SmartTextView) findViewById(R.id.popup_alert_button_text_yes);
    yesButton.setSingleLine(false);
    yesButton.setTypeface(FontManager.getLight());
    // The yes button gets no text here because showChoices sets it on every call.
    yesButton.setRatios(0.3f, 0.3f);

    noButton = (SmartTextView) findViewById(R.id.popup_alert_button_text_no);
    noButton.setText(R.string.alert_popup_cancel);
    noButton.setSingleLine(false);
    noButton.setTypeface(FontManager.getLight());
    noButton.setRatios(0.3f, 0.3f);

    okayButton = (SmartTextView) findViewById(R.id.popup_alert_one_button_text_okay);
    okayButton.setText(R.string.alert_popup_okay);
    okayButton.setSingleLine(false);
    okayButton.setTypeface(FontManager.getLight());
    okayButton.setRatios(0.3f, 0.3f);

    warningView = (TextView) findViewById(R.id.popup_alert_warning);
    warningView.getLayoutParams().height = (int) (height * 0.1);
    warningView.setTypeface(FontManager.getLight());
    warningView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    warningView.setSingleLine(false);
    // Integer division: a 33 px message size gives a 16 px warning.
    warningView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize / 2);

    int warningPad = (int) (height * 0.1 * 0.1);
    warningView.setPadding(warningPad, warningPad, warningPad, warningPad);

    // Must come after the buttons are looked up, since it attaches handlers to them.
    setupClickListeners();
  }


  /**
   * setupClickListeners gives the okay button no handler; this method supplies one.
   */
  public void setOkayClickListener(View.OnClickListener _listener) {
    okayButton.setOnClickListener(_listener);
  }


  /*
   * interface
   */
  public interface ChoiceListener {
    void onYes();
    void onNo();
  }
  /**
   * Set through setDismissListener. While it is null, the yes and no handlers neither report nor
   * dismiss.
   */
  public ChoiceListener listener;


  void setupClickListeners() {
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onYes();
          // The callback runs first, and dismiss runs after it.
          dismiss();
        }
      }
    });

    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onNo();
          dismiss();
        }
      }
    });
  }

  /**
   * Replaces the handler from setupClickListeners. After this call, the yes button no longer calls
   * the ChoiceListener or dismisses by itself. setNoClickListener does the same for the no button.
   */
  public void setYesClickListener(View.OnClickListener _listener) {
    yesButton.setOnClickListener(_listener);
  }
  public void setNoClickListener(View.OnClickListener _listener) {
    noButton.setOnClickListener(_listener);
  }


  /**
   * pink restores the pink background image; otherwise the content background is removed. The
   * color is applied to the popup view itself, and dismissOnTouch goes into the field inherited
   * from BasicPopup.
   */
  public void setStyle(boolean pink, boolean showClose, boolean dismissOnTouch, int backgroundColor) {
    if (pink) {
      ViewHelper.setBackgroundImage(contentLayout, "asset://gui/alert_popup/popup_pink.jpg", false);
    } else {
      ViewHelper.setBackgroundCompat(contentLayout, null);
    }

    if (showClose) {
      closeButton.setVisibility(View.VISIBLE);
    } else {
      closeButton.setVisibility(View.GONE);
    }

    setBackgroundColor(backgroundColor);

    this.dismissOnTouch = dismissOnTouch;
  }


  /**
   * The scale is a fraction of the popup height, so 600 px × 0.04 gives 24 px. Only yes and no are
   * resized; the okay button keeps its size.
   */
  public void setButtonTextScale(double scale) {
    int buttonTextSize = (int) (height * scale);
    yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
    noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
  }


  /**
   * Same as showChoices, with the cancel string on the no button.
   */
  public void showTwoChoices(int messageId, int yesId, int warningId) {
    showChoices(messageId, yesId, R.string.alert_popup_cancel, warningId);
  }


  public void showChoices(int messageId, int yesId, int noId, int warningId) {
    // false selects the two-button container.
    setChoicesVisible(false);

    messageView.setText(messageId);

    yesButton.setText(yesId);
    noButton.setText(noId);

    // A warningId of 0 means no warning. It also clears text left from an earlier use, since the
    // popup is reused.
    if (warningId == 0) {
      warningView.setText("");
    } else {
      warningView.setText(warningId);
    }
  }


  public void showOneChoice(int messageId, int choiceId, int warningId) {
    setChoicesVisible(true);

    messageView.setText(messageId);

    okayButton.setText(choiceId);

    if (warningId == 0) {
      warningView.setText("");
    } else {
      warningView.setText(warningId);
    }
  }

  public void showOneChoiceWithTitle(int titleId, int messageId, int choiceId, int warningId) {
    setChoicesVisible(true);

    // Only ids above 0 show a title. Once shown, the title stays visible for later show calls,
    // because no method hides it again.
    if (titleId > 0) {
      titleView.setText(titleId);
      titleView.setVisibility(View.VISIBLE);
    }

    messageView.setText(messageId);

    okayButton.setText(choiceId);

    if (warningId == 0) {
      warningView.setText("");
    } else {
      warningView.setText(warningId);
    }
  }


  /**
   * Sets the ChoiceListener that the yes and no buttons report to. The close button dismisses
   * without calling it.
   */
  public void setDismissListener(ChoiceListener _listener) {
    listener = _listener;
  }


  void setupCloseButton() {
    closeButton = (ImageView) findViewById(R.id.popup_alert_close);
    // The close button is 12% of the popup width, with 15% of that as padding: a width of 1000
    // gives 120 px and 18 px of padding.
    closeButton.getLayoutParams().width = (int) (width * 0.12);

    int paddingPixels = (int) (width * 0.12 * 0.15);
    closeButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

    ViewHelper.loadImage(closeButton, "asset://gui/close.png", 0, R.color.color_dim, 0);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }


  /**
   * true shows only the single okay row, and false shows only the yes/no pair, so exactly one
   * container is visible after each call.
   */
  public void setChoicesVisible(boolean oneChoice) {
    if (oneChoice) {
      choicesContainer.setVisibility(View.GONE);
      oneChoiceContainer.setVisibility(View.VISIBLE);
    } else {
      choicesContainer.setVisibility(View.VISIBLE);
      oneChoiceContainer.setVisibility(View.GONE);
    }
  }
}
