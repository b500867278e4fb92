/*
 * One cell of a question grid: a letter label next to a frame that holds the content a caller
 * supplies, such as text or a colour swatch. Both inner views duplicate this view's state, so when
 * the owning block marks the choice selected or it is pressed, the label and content change their
 * state-dependent colours together.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;

public class ProfileQuestionBlockChoice extends FrameLayout {

    public static final boolean DEBUG = false;
    static final String TAG = ProfileQuestionBlockChoice.class.getSimpleName();

    Context context;
    TextView letterView;
    FrameLayout contentFrame;



    public ProfileQuestionBlockChoice(Context c){
        super(c);
        init(c);
    }

    public ProfileQuestionBlockChoice(Context c, AttributeSet attrs){
        super(c, attrs);
        init(c);
    }

    public ProfileQuestionBlockChoice(Context c, AttributeSet attrs, int defStyle){
        super(c, attrs, defStyle);
        init(c);
    }

    public void init(Context c){
        context = c;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_profile_question_block_choice, this);
        letterView = (TextView) findViewById(R.id.profile_question_block_choice_letter);
        letterView.setTextColor(getResources().getColorStateList(R.color.clickable_text_color_dim));
        // Mirrors the choice's pressed and selected state, which lets the colour state list set
        // above change with it.
        letterView.setDuplicateParentStateEnabled(true);
        letterView.setTypeface(FontManager.getLight());
        contentFrame = (FrameLayout)findViewById(R.id.profile_question_block_choice_content);
        contentFrame.setDuplicateParentStateEnabled(true);
    }

    public void setLabel(String label, int textSize){
        // The size is in raw pixels; with the owning block's default textSize of 0, the label gets
        // size 0.
        letterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        letterView.setText(label);
        letterView.setTypeface(FontManager.getLight());
    }

    public void setContent(View v){
        // Adds rather than replaces, so each call puts one more view into the frame.
        contentFrame.addView(v);
    }
}
