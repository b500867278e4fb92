/*
 * Builds one expandable question-and-answer card. setupViews inflates the faq_question_ans layout
 * into this vertical LinearLayout, styles a top row (icon, question text, toggle icon) and a
 * bottom row (answer text), and hides the bottom row. A click listener on the top row flips the
 * expanded flag, shows or hides the bottom row, and swaps the toggle image between the plus and
 * minus bitmaps. Those bitmaps are loaded once for the class and shared by all instances.
 * updateTextSizes must run before any TextView is styled, and the two-string constructor replaces
 * the placeholder texts only after setup has finished.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.DisplayUtils;

import java.io.IOException;

public class FaqItemView extends LinearLayout
{
    private RelativeLayout topRow;
    private LinearLayout bottomRow;
    /**
     * Starts false to match the state setupViews leaves the card in: the bottom row is GONE and
     * the plus bitmap is shown.
     */
    private boolean expanded = false;

    private ImageView toggleIcon;
    private ImageView icon;
    private TextView questionText;
    private TextView answerText;

    /**
     * Static, so every card shares these two bitmaps. If either asset fails to load, the exception
     * is swallowed and that field stays null.
     */
    private static Bitmap plusBitmap;
    private static Bitmap minusBitmap;

    /**
     * Pixel sizes, not dp. They are applied with COMPLEX_UNIT_PX, so setTextSize scales them no
     * further.
     */
    int questionSize;
    int answerSize;

    // static initializer
    static
    {
        try
        {
            plusBitmap = BitmapLoader.loadBitmap("asset://gui/faq_page/faq_container_plus.png", Bitmap.Config.ARGB_8888, false, -1);
            minusBitmap = BitmapLoader.loadBitmap("asset://gui/faq_page/faq_container_minus.png", Bitmap.Config.ARGB_8888, false, -1);
        }
        catch (IOException e)
        {
            // the toggle icons stay null if the assets cannot be loaded
        }
    }

    public FaqItemView(Context context)
    {
        super(context);
        setupViews();
    }

    /**
     * Picks dp sizes by the isTablet resource flag (question 22 and answer 20 on tablets, 20 and
     * 18 otherwise) and converts them to pixels. It only writes the fields; the TextViews get the
     * values when setupViews applies them, so calling this later does not resize text that is
     * already shown.
     */
    public void updateTextSizes()
    {
        if(getResources().getBoolean(R.bool.isTablet))
        {
            questionSize = DisplayUtils.dpToPx(22);
            answerSize = DisplayUtils.dpToPx( 20);
        }
        else
        {
            questionSize = DisplayUtils.dpToPx(20);
            answerSize = DisplayUtils.dpToPx( 18);
        }
    }

    /**
     * Both strings are parsed as HTML, so tags are rendered and a literal "<" must be written as
     * &lt;.
     */
    public FaqItemView(Context context, String question, String answer)
    {
        // Runs the full setup first, so questionText and answerText exist and hold placeholder
        // strings, which the next two lines overwrite.
        this(context);
        questionText.setText(Html.fromHtml(question));
        answerText.setText(Html.fromHtml(answer));
    }


    private void setupViews()
    {
        // Must come before the setTextSize calls below, which read questionSize and answerSize.
        updateTextSizes();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.faq_question_ans, this);
        // The height wraps its content, so the card grows when the answer row becomes visible.
        setLayoutParams(new LinearLayout.LayoutParams(Dimens.faqItemWidth, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        ViewHelper.setBackgroundImage(this, "asset://gui/faq_page/faq_container_background.png", false);

        // setup top row
        topRow = (RelativeLayout)findViewById(R.id.faq_top_row);
        topRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.faqTopRowHeight));
        // Inside the fixed faqTopRowHeight, the right padding is half the toggle size and the
        // bottom padding is a full toggle size.
        topRow.setPadding(0, Dimens.faqTopRowPaddingTop, Dimens.faqToggleSize/2, Dimens.faqToggleSize);
        icon = (ImageView)findViewById((R.id.faq_icon));
        questionText = (TextView)findViewById(R.id.faq_question);
        toggleIcon = (ImageView)findViewById(R.id.faq_toggle);

        // setup text
        RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Places the question between the icon and the toggle, so a long question wraps instead of
        // running under either image.
        questionParams.addRule(RelativeLayout.CENTER_VERTICAL);
        questionParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        questionParams.addRule(RelativeLayout.LEFT_OF, toggleIcon.getId());
        questionText.setText("This is a FAQ");
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionSize);
        questionText.setBackgroundColor(Color.TRANSPARENT);
        questionText.setGravity(Gravity.CENTER_VERTICAL);
        questionText.setLayoutParams(questionParams);
        questionText.setTextColor(getResources().getColor(R.color.text_white));
        questionText.setTypeface(FontManager.getBold());

        // setup icon
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(Dimens.faqIconWidth, Dimens.faqIconHeight);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(Dimens.faqMargin, 0, Dimens.faqMargin, Dimens.faqMargin);
        icon.setLayoutParams(iconParams);
        ViewHelper.setBackgroundImage(icon, "asset://gui/faq_page/faq_container_icon.png", true);

        // setup toggle icon
        RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(Dimens.faqToggleSize, Dimens.faqToggleSize);
        toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        toggleIcon.setLayoutParams(toggleParams);
        // The collapsed state shows the plus bitmap. If that asset failed to load, the bitmap is
        // null and the toggle shows no image.
        toggleIcon.setImageBitmap(plusBitmap);
        toggleIcon.setPadding(Dimens.faqTogglePadding, Dimens.faqTogglePadding, Dimens.faqTogglePadding, Dimens.faqTogglePadding);

        // setup bottom row
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.setMargins(Dimens.faqMargin, 0, Dimens.faqAnswerMargin, Dimens.faqAnswerMargin);
        bottomRow = (LinearLayout)findViewById(R.id.faq_bot_row);
        bottomRow.setLayoutParams(bottomParams);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        // GONE rather than INVISIBLE, so the collapsed card reserves no space for the answer.
        bottomRow.setVisibility(GONE);

        answerText = (TextView)findViewById(R.id.faq_answer);
        answerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerSize);
        answerText.setTextColor(getResources().getColor(R.color.text_white));
        answerText.setText("This is an answer");
        answerText.setTypeface(FontManager.getLight());
        answerText.setBackgroundColor(Color.TRANSPARENT);

        topRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The expanded flag is the only state kept. Each click inverts it, and the branch
                // below brings the bottom row and the toggle bitmap in line with it.
                expanded = !expanded;
                if (expanded) {
                    bottomRow.setVisibility(VISIBLE);
                    toggleIcon.setImageBitmap(minusBitmap);
                } else {
                    bottomRow.setVisibility(GONE);
                    toggleIcon.setImageBitmap(plusBitmap);
                }
                invalidate();
            }
        });

        // turn off focus and clickability for stuff on top row besides the topRow itself
        // (in other words, only topRow is clickable)
        questionText.setFocusable(false);
        questionText.setClickable(false);
        toggleIcon.setFocusable(false);
        toggleIcon.setClickable(false);

    }


}
