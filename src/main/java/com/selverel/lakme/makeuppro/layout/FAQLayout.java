/*
 * Shows a full-screen FAQ popup. Each constructor runs initLayout, which performs BasicPopup's
 * setup, hides the view, inflates the layout at screen size, sets the background and logo, and
 * fills a scrolling list from two string arrays. show records the FAQ event. dismiss collapses the
 * drop menu before hiding. The close button gets no click handler until a caller passes one to
 * setCloseListener; FAQLayout itself never dismisses on close.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.EventTracker;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.lakme.makeuppro.widgets.DropMenu;
import com.selverel.lakme.makeuppro.widgets.FaqItemView;
import com.selverel.lakme.makeuppro.widgets.TitleBar;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.makeup.base.util.MemoryManager;

public class FAQLayout extends BasicPopup {

    ImageView backgroundView;
    LinearLayout contentContainer;

    SmartTextView titleText;
    SmartTextView subtitleText;

    TitleBar titleBar;

    LinearLayout answersContainer;
    ImageView closeButton;
    DropMenu dropMenu;

    public FAQLayout(Context context) {
        super(context);
        initLayout(context);
    }

    public FAQLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initLayout(context);
    }

    public FAQLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initLayout(context);
    }

    /**
     * Stays GONE until show is called. dropMenu is looked up last, and dismiss relies on it being
     * non-null.
     */
    protected void initLayout(Context context) {
        super.setup();
        setVisibility(View.GONE);
        setContent(Dimens.screenWidth, Dimens.screenHeight, R.layout.popup_faq);

        setupBackground();

        buildAnswers(context);

        dropMenu = (DropMenu) findViewById(R.id.faq_top_drop_menu);
    }

    /**
     * Appends a title and a scroller to faq_ans_container, so a second call would add a second
     * copy of both.
     */
    public void buildAnswers(Context context) {
        answersContainer = (LinearLayout) findViewById(R.id.faq_ans_container);

        // A local TextView, separate from the titleText field.
        TextView titleText = new TextView(context);
        ViewHelper.setBackgroundImage(titleText, "asset://gui/faq_page/faq_container_background.png", false);
        titleText.setGravity(Gravity.CENTER);
        titleText.setText("FAQs");
        titleText.setTextColor(getResources().getColor(R.color.text_color_highlight));
        titleText.setTypeface(FontManager.getBold());
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Dimens.faqTitleHeight));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.faqTitleTextSize);

        // enable scrolling through this
        ScrollView scroller = new ScrollView(context);

        // hide the "scroll glow" from running out of faqs
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);

        scroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout scrollContainer = new LinearLayout(context);
        scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollContainer.setOrientation(LinearLayout.VERTICAL);

        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);

        // Pairs questions[i] with answers[i]. A shorter answers array throws
        // ArrayIndexOutOfBoundsException; extra answers are ignored.
        for (int i=0; i<questions.length; i++) {
            FaqItemView faqItemView = new FaqItemView(context, questions[i], answers[i]);
            scrollContainer.addView(faqItemView);
        }
        scroller.addView(scrollContainer);
        answersContainer.addView(titleText);
        answersContainer.addView(scroller);

        closeButton = (ImageView) findViewById(R.id.faq_close_button);

        // The close icon is tinted with color_dim, and its height comes from Dimens while its
        // width stays as the layout gives it.
        AssetDrawable icon = ViewHelper.createTintedIcon(getContext(), "asset://gui/close.png", 0, R.color.color_dim, 0);
        int padding = Dimens.closeButtonPadding;
        closeButton.getLayoutParams().height = Dimens.closeButtonHeight;
        closeButton.setImageDrawable(icon);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void show() {
        super.show();
        EventTracker.setLastItemClicked("FAQ");
    }

    @Override
    public void dismiss() {
        // Collapsing first means the menu is not still open when the page is shown again.
        if (dropMenu.isExpanded()) dropMenu.collapse();
        super.dismiss();
    }


    public void setupBackground() {

        backgroundView = (ImageView) findViewById(R.id.faq_background_view);
        backgroundView.setScaleType(ScaleType.CENTER_CROP);
        // Needs backgroundView assigned on the line above, since setBackgroundLight draws into it.
        setBackgroundLight(true);

        contentContainer = (LinearLayout) findViewById(R.id.faq_container);
        contentContainer.setGravity(Gravity.CENTER);

        ImageView logoView = (ImageView) findViewById(R.id.faq_login_logo);
        logoView.getLayoutParams().width = Dimens.logoWidth;
        logoView.getLayoutParams().height = Dimens.logoHeight;
        logoView.setScaleType(ScaleType.FIT_CENTER);

        AssetDrawable logoBacking = new AssetDrawable("asset://gui/login_start_screen/logo_circle.png");
        // A medium sample size from MemoryManager downsamples the logo image to limit memory.
        logoBacking.sampleSize = MemoryManager.getMediumSampleSize();
        logoView.setImageDrawable(logoBacking);

    }




    /**
     * Either image is capped at the large bitmap size from MemoryManager; only the asset differs.
     */
    void setBackgroundLight(boolean lightOn) {

        if (lightOn) {
            AssetDrawable background = new AssetDrawable("asset://gui/login_start_screen/background_light.jpg");
            background.targetSize = MemoryManager.getLargeBitmapSize();
            backgroundView.setImageDrawable(background);
        }

        else {
            AssetDrawable background = new AssetDrawable("asset://gui/login_start_screen/background.png");
            background.targetSize = MemoryManager.getLargeBitmapSize();
            backgroundView.setImageDrawable(background);
        }

    }

    public DropMenu getDropMenu() { return dropMenu; }

    /**
     * The button exists after construction, so this may be called any time after; it replaces any
     * earlier listener.
     */
    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
