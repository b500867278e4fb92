/*
 * Shows one question over a grid of tappable answers and keeps track of which answer is picked.
 * addChoice wraps each answer in a ProfileQuestionBlockChoice, tags it with its integer value and
 * wires a click handler that either toggles the selection off or moves it to the tapped cell.
 * selectChoice and clearSelection change the same selection state from code, and getSelectedValue
 * reads it. The label size is taken from setTextSize at the moment a choice is added, so callers
 * set it first.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;

import java.util.ArrayList;

/**
 * Framed question with a 2x2 grid of choices, at most one selected at a time. The selected
 * choice's Integer tag is held in selectedValue; -1 means nothing is chosen: at first, after a deselect or
 * clearSelection().
 */
public class ProfileQuestionBlock extends FrameLayout {

    public static final boolean DEBUG = false;
    static final String TAG = ProfileQuestionBlock.class.getSimpleName();

    Context context;
    ProfileQuestionBlock self;
    TextView questionText;
    GridLayout optionsGrid;
    ArrayList<ProfileQuestionBlockChoice> choices;
    OnAnswerListener listener;
    /**
     * Defaults to 0 and is read only when addChoice calls setLabel, so a later setTextSize does
     * not resize labels that were already added.
     */
    int textSize;
    /**
     * Because -1 marks "nothing chosen", a choice whose value is -1 cannot be told apart from no
     * answer.
     */
    int selectedValue = -1;

    public void setListener(OnAnswerListener v){
        listener = v;
    }

    public ProfileQuestionBlock(Context c){
        super(c);
        init(c);
    }

    public ProfileQuestionBlock(Context c, AttributeSet attrs){
        super(c, attrs);
        init(c);
    }

    public ProfileQuestionBlock(Context c, AttributeSet attrs, int defStyle){
        super(c, attrs, defStyle);
        init(c);
    }
    /**
     * Called from every constructor; the question text and grid are looked up only after the
     * layout is inflated into this view, since findViewById finds nothing before that.
     */
    public void init(Context c){
        self = this;
        context = c;
        choices = new ArrayList<ProfileQuestionBlockChoice>();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_profile_question_block, this);
        Bitmap bg = BitmapLoader.loadBitmap("asset://gui/profile/profile_question_frame.png");
        setBackgroundDrawable(new BitmapDrawable(AppContext.getContext().getResources(), bg));
        questionText = (TextView) findViewById(R.id.profile_question_block_question);
        questionText.setTextColor(getResources().getColor(R.color.text_color_light));
        questionText.setGravity(Gravity.CENTER);
        questionText.setTypeface(FontManager.getBold());
        optionsGrid = (GridLayout)findViewById(R.id.profile_question_block_options);
        optionsGrid.setRowCount(2);
        optionsGrid.setColumnCount(2);

    }

    /**
     * Each call appends one cell; with two rows and two columns the grid fills row by row, so the
     * first two choices sit on top.
     */
    public void addChoice(String label, View content, int value){
        ProfileQuestionBlockChoice choice = new ProfileQuestionBlockChoice(context);
        // The value is boxed into an Integer tag, and the click handler and selectChoice unbox it
        // back into selectedValue.
        choice.setTag(value);
        choice.setLabel(label, textSize);
        choice.setContent(content);
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileQuestionBlockChoice choice = (ProfileQuestionBlockChoice)v;
                // The tapped value is stored first; when the tap lands on an already selected
                // choice, the branch below overwrites it with -1.
                selectedValue = (Integer)choice.getTag();

                if(choice.isSelected()){
                    // Select nothing
                    choice.setSelected(false);
                    selectedValue = -1;

                } else {
                    // Select only this
                    for(int i = 0; i < choices.size(); i++){
                        choices.get(i).setSelected(false);
                    }
                    // Every choice, this one included, was cleared just above, so only this one
                    // ends selected: with b selected, tapping c clears all four, selects c and
                    // selectedValue keeps c's tag.
                    choice.setSelected(true);
                }
            }
        });
        optionsGrid.addView(choice);
        choices.add(choice);

        // Read after addView because the grid creates the GridLayout.LayoutParams when the child
        // is added; width and height are then edited on that same object.
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams)choice.getLayoutParams();
        if(getResources().getBoolean(R.bool.isTablet)){
            lp.width = DisplayUtils.dpToPx(120);
            lp.height = DisplayUtils.dpToPx(60);
            choice.setPadding(DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(15), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(15));
        } else {
            lp.width = DisplayUtils.dpToPx(100);
            lp.height = DisplayUtils.dpToPx(30);
            choice.setPadding(DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5));
        }
    }

    public void setQuestion(String q, int size){
        // The size is in raw pixels, so callers pass a value already converted from dp.
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        questionText.setText(q);
    }

    public void setTextSize(int size){
        textSize = size;
    }

    public int getSelectedValue(){
        return selectedValue;
    }

    /**
     * i is a position in insertion order, 0 for the first addChoice; an index outside the list
     * throws from choices.get after the others were already deselected, leaving selectedValue
     * unchanged.
     */
    public void selectChoice(int i){
        // Deselect others
        for(int k = 0; k < choices.size(); k++){
            choices.get(k).setSelected(false);
        }
        choices.get(i).setSelected(true);
        selectedValue = (Integer)choices.get(i).getTag();
    }

    /**
     * Returns the block to the same state as a fresh one and fires no listener.
     */
    public void clearSelection(){
        for(int i = 0; i < choices.size(); i++){
            choices.get(i).setSelected(false);
        }
        selectedValue = -1;
    }

    public interface OnAnswerListener {
        void onAnswer(ProfileQuestionBlock src, String answer);
        void onAnswerWithDetail(ProfileQuestionBlock src, String answer, String detail);
    }
}
