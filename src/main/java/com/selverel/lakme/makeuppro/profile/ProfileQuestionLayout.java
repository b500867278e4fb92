/*
 * Builds the profile questionnaire screen: a title, a scrolling list of two ProfileQuestionBlock
 * questions (skin type with text options, skin tone with colour swatches) and a next button. init
 * sizes everything from the screen size and the tablet flag, fills the list through addQuestions,
 * and wires the button to check allAnswered before passing both selected values to the
 * OnSubmitListener. blocks holds the questions in a fixed order, skin type at 0 and skin tone at
 * 1, and both the submit handler and selectClosestSkinTone depend on that order.
 * selectClosestSkinTone preselects the swatch nearest a given RGB colour.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.LakmeBorderImageView;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.util.ArrayList;

public class ProfileQuestionLayout extends FrameLayout {

    public static final boolean DEBUG = false;
    static final String TAG = ProfileQuestionLayout.class.getSimpleName();

    Context context;
    ProfileQuestionLayout self;
    TextView titleView;
    ScrollView scroller;
    LinearLayout container;
    /**
     * Filled by addQuestions in a fixed order: skin type first, skin tone second.
     */
    ArrayList<ProfileQuestionBlock> blocks;
    /**
     * Used as view tags for the two blocks, in the same order as blocks.
     */
    ArrayList<String> blockTags;
    String[] answers;
    Button navButton;
    OnSubmitListener listener;

    int titleTextSize;
    int optionTextSize;
    int sidePadding;
    int blockHeight;


    public void setListener(OnSubmitListener v){
        listener = v;
    }

    public ProfileQuestionLayout(Context c){
        super(c);
        init(c);
    }

    public ProfileQuestionLayout(Context c, AttributeSet attrs){
        super(c, attrs);
        init(c);
    }

    public ProfileQuestionLayout(Context c, AttributeSet attrs, int defStyle){
        super(c, attrs, defStyle);
        init(c);
    }

    /**
     * Must run before the blocks are built, because addQuestions and createTextOption read these
     * fields. For a phone screen 1080 px wide and 1920 px tall, sidePadding is 1080*1/20 = 54 px
     * and blockHeight is 1920/4 = 480 px; a tablet uses a fifth of the width, 216 px.
     */
    public void loadDimensions(){
        if(getResources().getBoolean(R.bool.isTablet)){
            titleTextSize = DisplayUtils.dpToPx(26);
            optionTextSize = DisplayUtils.dpToPx(18);
            sidePadding = DisplayUtils.getScreenWidth() * 1 / 5;
            blockHeight = DisplayUtils.getScreenHeight() / 4;

        } else {
            titleTextSize = DisplayUtils.dpToPx(16);
            optionTextSize = DisplayUtils.dpToPx(14);
            sidePadding = DisplayUtils.getScreenWidth() * 1 / 20;
            blockHeight = DisplayUtils.getScreenHeight() / 4;
        }
    }

    public void init(Context c){
        blockTags = new ArrayList<String>();
        blockTags.add("skin_type");
        blockTags.add("skin_tone");
        answers = new String[blockTags.size()];
        for(int i = 0; i < answers.length; i++){
            answers[i] = "";
        }
        // Runs before addQuestions further down, so the sizes are ready when the blocks and
        // options are created.
        loadDimensions();

        self = this;
        context = c;
        blocks = new ArrayList<ProfileQuestionBlock>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_profile_questions, this);
        titleView = (TextView) findViewById(R.id.profile_question_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(30));
        titleView.setText(getResources().getString(R.string.profile_question_title));
        titleView.setBackgroundColor(getResources().getColor(R.color.background_dark_gray));
        titleView.setTextColor(getResources().getColor(R.color.text_color_light));
        titleView.setTypeface(FontManager.getBold());

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
        // The title takes a third of the screen height: a 1920 px screen gives 640 px.
        lp.height = DisplayUtils.getScreenHeight() * 1 / 3;

        scroller = (ScrollView) findViewById(R.id.profile_question_scroller);
        scroller.setScrollbarFadingEnabled(false);
        // The top padding is a tenth of the title height, for example 640/10 = 64 px on a 1920 px
        // screen.
        scroller.setPadding(0, (DisplayUtils.getScreenHeight() * 1 / 3) / 10, 0, 0);
        Bitmap bg =  BitmapLoader.loadBitmap("asset://gui/profile/profile_question_background.png");
        scroller.setBackgroundDrawable(new BitmapDrawable(AppContext.getContext().getResources(), bg));
        container = (LinearLayout) findViewById(R.id.profile_question_container);

        container.setPadding(sidePadding, 0, sidePadding, 0);
        // Runs after the container is found and padded. The button's click handler reads blocks
        // only when it is tapped, and by then both blocks exist.
        addQuestions();

        navButton = (Button)findViewById(R.id.profile_question_nav_button);
        navButton.setText(R.string.profile_question_next);
        navButton.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
        navButton.setTypeface(FontManager.getLight());
        navButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(20));
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)navButton.getLayoutParams();
        l.height = DisplayUtils.dpToPx(50);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits only when every block has a choice; the values passed are the raw tags,
                // such as MakeupProfileData.SKIN_TYPE_OILY and the chosen SKIN_TONE constant.
                if(allAnswered()){
                    if(listener != null){
                        listener.onSubmit(self,
                                blocks.get(0).getSelectedValue(),
                                blocks.get(1).getSelectedValue());
                    }
                } else {
                    // Otherwise a message asks for every answer and nothing is submitted.
                    MessageUtils.showMessage(getContext().getString(R.string.profile_question_need_all_answer), false);
                }
            }
        });
        ViewHelper.setStateBackground(navButton, "gui/bottom_bar/bottom_bar_button.png", "asset://gui/bottom_bar/selected_tamBackToLakme.png", "asset://gui/bottom_bar/selected_tamBackToLakme.png", null);
    }

    /**
     * Would return true for an empty list; once init finishes, blocks always holds the two blocks
     * added by addQuestions.
     */
    public boolean allAnswered(){
        for(ProfileQuestionBlock b : blocks){
            if(b.getSelectedValue() == -1){
                 return false;
            }
        }
        return true;
    }

    private void addQuestions(){

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)scroller.getLayoutParams();

        ProfileQuestionBlock block = new ProfileQuestionBlock(context);
        block.setTag(blockTags.get(0));
        // Set before addChoice because each label's size is read at the moment the choice is
        // added.
        block.setTextSize(optionTextSize);
        // The question uses the larger titleTextSize and the options use the smaller
        // optionTextSize.
        block.setQuestion(getResources().getString(R.string.profile_question_skin_type), titleTextSize);
        block.addChoice(
                "a.",
                createTextOption(getResources().getString(R.string.profile_question_skin_type_op1_dry)),
                MakeupProfileData.SKIN_TYPE_DRY
        );
        block.addChoice(
                "b.",
                createTextOption(getResources().getString(R.string.profile_question_skin_type_op2_oily)),
                MakeupProfileData.SKIN_TYPE_OILY
        );
        block.addChoice(
                "c.",
                createTextOption(getResources().getString(R.string.profile_question_skin_type_op3_normal)),
                MakeupProfileData.SKIN_TYPE_NORMAL
        );
        block.addChoice(
                "d.",
                createTextOption(getResources().getString(R.string.profile_question_skin_type_op4_combination)),
                MakeupProfileData.SKIN_TYPE_COMBINATION
        );
        // The height is changed on the LinearLayout.LayoutParams that the container creates on
        // addView, so it has to come after the add.
        container.addView(block);
        LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams)block.getLayoutParams();
        childLp.height = blockHeight;


        ProfileQuestionBlock b2 = new ProfileQuestionBlock(context);
        b2.setTag(blockTags.get(1));
        b2.setTextSize(optionTextSize);
        b2.setQuestion(getResources().getString(R.string.profile_question_skin_tone), titleTextSize);
        b2.addChoice(
                "a.",
                createColorSwatch(MakeupProfileData.getSkinToneColor(MakeupProfileData.SKIN_TONE_FAIR)),
                MakeupProfileData.SKIN_TONE_FAIR
        );
        b2.addChoice(
                "b.",
                createColorSwatch(MakeupProfileData.getSkinToneColor(MakeupProfileData.SKIN_TONE_MEDIUM)),
                MakeupProfileData.SKIN_TONE_MEDIUM
        );
        b2.addChoice(
                "c.",
                createColorSwatch(MakeupProfileData.getSkinToneColor(MakeupProfileData.SKIN_TONE_OLIVE)),
                MakeupProfileData.SKIN_TONE_OLIVE
        );
        b2.addChoice(
                "d.",
                createColorSwatch(MakeupProfileData.getSkinToneColor(MakeupProfileData.SKIN_TONE_DARK)),
                MakeupProfileData.SKIN_TONE_DARK
        );
        container.addView(b2);
        LinearLayout.LayoutParams extraLp = (LinearLayout.LayoutParams)b2.getLayoutParams();
        extraLp.height = blockHeight;

        // Added only after both blocks are built; the submit handler's get(0) and get(1) and
        // selectClosestSkinTone's get(1) depend on this order.
        blocks.add(block);
        blocks.add(b2);
    }

    private TextView createTextOption(String a){
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, optionTextSize);
        textView.setTypeface(FontManager.getLight());
        textView.setText(a);
        textView.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
        // Lets the text follow the choice's selected and pressed state through its colour state
        // list.
        textView.setDuplicateParentStateEnabled(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    private LakmeBorderImageView createColorSwatch(int color){
        LakmeBorderImageView image = new LakmeBorderImageView(context);
        image.getImageView().setBackgroundColor(color);
        // Each swatch is at least 1/35 of the screen height tall, for example 1920/35 = 54 px, and
        // at least 50 dp wide.
        image.getImageView().setMinimumHeight(DisplayUtils.getScreenHeight() * 1 / 35);
        image.getImageView().setMinimumWidth(DisplayUtils.dpToPx(50));
        image.getImageView().setDuplicateParentStateEnabled(true);
        return image;
    }

    /**
     * skinTone is compared directly against 0–255 channel values from Color.red, green and blue,
     * so it needs to be in that scale.
     */
    public void selectClosestSkinTone(float[] skinTone){
        int[] skinTones = MakeupProfileData.getSkinToneList();
        // The search starts from the first tone's distance. The loop checks index 0 again and
        // keeps it unless a later tone is strictly closer, so ties go to the earlier tone.
        int leastColor = MakeupProfileData.getSkinToneColor(skinTones[0]);
        float[] temp = new float[] {Color.red(leastColor), Color.green(leastColor), Color.blue(leastColor)};
        double leastDist = colorDistance(skinTone, temp);
        int leastIndex = 0;
        for(int i = 0; i < skinTones.length; i++){
            int c = MakeupProfileData.getSkinToneColor(skinTones[i]);
            temp = new float[3];
            temp[0] = Color.red(c);
            temp[1] = Color.green(c);
            temp[2] = Color.blue(c);

            double dist = colorDistance(skinTone, temp);
            if(dist < leastDist){
                leastDist = dist;
                leastIndex = i;
            }
        }
        // The position in getSkinToneList is used as the grid position. It lands on the right
        // swatch only when that list's order matches the order the swatches were added.
        blocks.get(1).selectChoice(leastIndex);
    }

    /**
     * Straight-line RGB distance: for a = (200,150,120) and b = (190,140,100), the differences 10,
     * 10 and 20 give sqrt(100+100+400) = sqrt(600) ≈ 24.5.
     */
    public double colorDistance(float[] a, float[] b){
        return Math.sqrt((a[0] - b[0])*(a[0] - b[0])+(a[1] - b[1])*(a[1] - b[1])+(a[2] - b[2])*(a[2] - b[2]));
    }

    /**
     * Clears each block's selection, so allAnswered stays false until the user picks again.
     */
    public void clearAnswers(){
        for(int i = 0; i < blocks.size(); i++){
            blocks.get(i).clearSelection();
        }
    }

    public interface OnSubmitListener{
        void onSubmit(ProfileQuestionLayout src, int skinType, int skinTone);
    }


}
