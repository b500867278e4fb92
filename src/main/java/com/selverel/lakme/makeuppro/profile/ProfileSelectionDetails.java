/*
 * Shows the details of a chosen profile entry: a bordered image or colour tile, a flavour text,
 * and an optional section of eye and lip advice with headings, text and shade images inside a
 * scroll view. init inflates the layout and styles every heading and body text with sizes from
 * loadDimensions. It also wires a pencil icon that reports taps to the public OnEditListener. The
 * setters only swap text, images, visibility or colours on views found during init, which every
 * constructor runs first.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.LakmeBorderImageView;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.utils.DisplayUtils;

public class ProfileSelectionDetails extends FrameLayout {

    LakmeBorderImageView imageView;
    Context context;
    TextView flavorText;
    ScrollView scroller;
    View additionalContent;
    TextView bestSuited;
    TextView eyeShapeBestSuited;
    TextView eyeShapeDetails;
    TextView eyelinerShades;
    TextView eyeshadowShades;
    TextView lipShapeBestSuited;
    TextView lipShapeDetails;
    TextView dayLipShades;
    TextView nightLipShades;
    ImageView eyelinerShadesImage;
    ImageView eyeshadowShadesImage;
    ImageView dayLipImage;
    ImageView nightLipShadesImage;
    ImageView pencilIcon;

    ProfileSelectionDetails self;
    /**
     * Public and read at tap time, so it can be set or replaced at any point; while it is null, a
     * tap on the pencil does nothing.
     */
    public OnEditListener listener;

    int titleTextSize;
    int bodyTextSize;



    public ProfileSelectionDetails(Context c){
        super(c);
        init(c);
    }

    public ProfileSelectionDetails(Context c, AttributeSet attrs){
        super(c, attrs);
        init(c);
    }

    public ProfileSelectionDetails(Context c, AttributeSet attrs, int defStyle){
        super(c, attrs, defStyle);
        init(c);
    }

    /**
     * Converts the text sizes from dp to raw pixels, larger on tablets; setHeading and styleBody
     * read them.
     */
    public void loadDimensions(){
        if(getResources().getBoolean(R.bool.isTablet)){
            titleTextSize = DisplayUtils.dpToPx(22);
            bodyTextSize = DisplayUtils.dpToPx(20);
        } else {
            titleTextSize = DisplayUtils.dpToPx(16);
            bodyTextSize = DisplayUtils.dpToPx(14);
        }
    }

    public void init(Context c){
        self = this;
        context = c;

        // Must come before the styling below, which reads titleTextSize and bodyTextSize; run
        // later, those texts would get size 0.
        loadDimensions();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_profile_selection_details, this);
        pencilIcon = (ImageView)findViewById(R.id.selection_details_pencil);
        pencilIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Lets taps reach the icon, so its pressed state can drive the highlighted drawable set
        // next.
        pencilIcon.setClickable(true);
        AssetDrawable background = ViewHelper.createHighlightedIcon(
                context,
                "asset://gui/profile/pencil.png",
                R.color.background_white,
                Color.TRANSPARENT,
                R.color.pink_color_highlight,
                R.color.pink_color_highlight);
        pencilIcon.setImageDrawable(background);
        pencilIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onEdit(self);
                }
            }
        });
        imageView = (LakmeBorderImageView)findViewById(R.id.selection_details_image);
        // Starts as a red tile marked selected until a caller sets an image or colour.
        imageView.getImageView().setBackgroundColor(Color.RED);
        imageView.setSelected(true);
        imageView.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
        scroller = (ScrollView)findViewById(R.id.selection_details_scroller);
        flavorText = (TextView)findViewById(R.id.selection_details_flavor_text);
        styleBody(flavorText);
        // Holds the eye and lip sections, which setAdditionalContentVisible shows or hides
        // together.
        additionalContent = findViewById(R.id.selection_details_additional_content);

        bestSuited = (TextView)findViewById(R.id.selection_details_best_suited);
        // The heading texts are fixed English strings rather than resources.
        setHeading(bestSuited, "Best Suited");
        eyeShapeBestSuited = (TextView)findViewById(R.id.selection_details_eye_shape_best_suited);
        setHeading(eyeShapeBestSuited, "Eye Shape: Best Suited");
        eyeShapeDetails = (TextView)findViewById(R.id.selection_details_eye_shape_details);
        styleBody(eyeShapeDetails);
        eyelinerShades = (TextView)findViewById(R.id.selection_details_eyeliner_shades);
        setHeading(eyelinerShades, "Eyeliner Shades");
        eyeshadowShades = (TextView)findViewById(R.id.selection_details_eyeshadow_shades);
        setHeading(eyeshadowShades, "EyeShadow Shades");
        eyelinerShadesImage = (ImageView)findViewById(R.id.selection_details_eyeliner_shades_image);
        eyelinerShadesImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        eyeshadowShadesImage = (ImageView)findViewById(R.id.selection_details_eyeshadow_shades_image);
        eyeshadowShadesImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        lipShapeBestSuited = (TextView)findViewById(R.id.selection_details_lip_shape_best_suited);
        setHeading(lipShapeBestSuited, "Lip Shape: Best Suited");
        lipShapeDetails = (TextView)findViewById(R.id.selection_details_lip_shape_details);
        styleBody(lipShapeDetails);
        dayLipShades = (TextView)findViewById(R.id.selection_details_day_lip_shades);
        setHeading(dayLipShades, "Day Lip Shades");
        nightLipShades = (TextView)findViewById(R.id.selection_details_night_lip_shades);
        setHeading(nightLipShades, "Night Lip Shades");
        dayLipImage = (ImageView)findViewById(R.id.selection_details_day_lip_image);
        dayLipImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        nightLipShadesImage = (ImageView)findViewById(R.id.selection_details_night_lip_shades_image);
        nightLipShadesImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    }

    /**
     * Applies the bold, highlight-coloured heading style at titleTextSize, in raw pixels.
     */
    public void setHeading(TextView tv, String text){
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        tv.setText(text);
        tv.setTypeface(FontManager.getBold());
        tv.setTextColor(getResources().getColor(R.color.text_color_highlight));
    }

    /**
     * Applies the light, white, left-aligned body style at bodyTextSize.
     */
    public void styleBody(TextView tv){
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        tv.setTextColor(getResources().getColor(R.color.text_white));
        tv.setTypeface(FontManager.getLight());
        tv.setGravity(Gravity.LEFT);
    }

    public void setFlavorText(String s){
        flavorText.setText(s);
    }

    public void setAdditionalContentVisible(boolean b){
        if(b){
            additionalContent.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden section takes no space in the scroll view.
            additionalContent.setVisibility(View.GONE);
        }
    }

    public void setEyeShapeDetails(String s){
        eyeShapeDetails.setText(s);
    }

    public void setEyelinerShadesImage(BitmapDrawable b){
        eyelinerShadesImage.setImageDrawable(b);
    }

    public void setEyeshadowShadesImage(BitmapDrawable b){
        eyeshadowShadesImage.setImageDrawable(b);
    }

    public void setLipShapeDetails(String s){
        lipShapeDetails.setText(s);
    }

    public void setDayLipImage(BitmapDrawable b){
        dayLipImage.setImageDrawable(b);
    }

    public void setNightLipShadesImage(BitmapDrawable b){
        nightLipShadesImage.setImageDrawable(b);
    }

    /**
     * Clears any image first, so a drawable set earlier does not cover the colour background.
     */
    public void setImageBackgroundColor(int color){
        imageView.getImageView().setImageResource(android.R.color.transparent);
        imageView.getImageView().setBackgroundColor(color);
    }

    /**
     * Applies the scale type again so the drawable is stretched to fill the tile.
     */
    public void setImage(BitmapDrawable d){
        imageView.getImageView().setImageDrawable(d);
        imageView.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Toggles the border view's selected state, which init turns on.
     */
    public void setImageSelected(boolean b){
        imageView.setSelected(b);
    }

    /**
     * Passing true turns fading off so the scrollbar stays visible; passing false lets it fade
     * when idle.
     */
    public void setScrollbarFading(boolean b){
        scroller.setScrollbarFadingEnabled(!b);
    }

    public interface OnEditListener {
        void onEdit(ProfileSelectionDetails src);
    }
}
