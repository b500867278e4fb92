/*
 * Builds a picker with four fixed bordered tiles from the layout, a header and a pencil button,
 * used for either skin tone colors or skin type images. init finds the tiles, gives each a
 * background and makes it clickable, and wires the pencil. populateColors or populateSkins then
 * tags each tile with an id from MakeupProfileData and sets its swatch color or image. A tap
 * clears the selected state on every tile, selects the tapped one and reports its tag, and
 * selectColor or selectSkin sets the same state from code. Taps report ids only after a populate
 * call, since the click handlers are set there.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.LakmeBorderImageView;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.utils.DisplayUtils;

public class ProfileSkinSelection extends FrameLayout {
    Context context;

    /**
     * The same four tiles in layout order, so position i in a data array maps to tile i.
     */
    LakmeBorderImageView[] skinChoices;
    LakmeBorderImageView skinChoice1;
    LakmeBorderImageView skinChoice2;
    LakmeBorderImageView skinChoice3;
    LakmeBorderImageView skinChoice4;

    /**
     * Optional; the click handlers check it for null before calling.
     */
    public SkinSelectionListener listener;
    TextView headerText;
    ImageView pencil;
    /**
     * Lets the anonymous handlers pass this picker, rather than themselves, to the listener.
     */
    ProfileSkinSelection self;
    /**
     * Pixels already converted from dp, applied later with COMPLEX_UNIT_PX.
     */
    int headerTextSize;

    public ProfileSkinSelection(Context context) {
        super(context);
        init(context);
    }

    public ProfileSkinSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileSkinSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Tablets get 24 dp header text and other devices 18 dp. init calls this before styling the
     * header.
     */
    public void updateTextSize() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            headerTextSize = DisplayUtils.dpToPx(24);
        } else {
            headerTextSize = DisplayUtils.dpToPx(18);
        }
    }

    public void init(Context context) {
        self = this;
        this.context = context;

        updateTextSize();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as parent, so the findViewById calls below find the layout's
        // children.
        inflater.inflate(R.layout.layout_profile_skin_selection, this);

        skinChoice1 = (LakmeBorderImageView)findViewById(R.id.skin_choice_1);
        skinChoice1.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Sets the outer tile's backdrop; populateColors later colors the inner image view, so the
        // two are separate layers.
        skinChoice1.setBackgroundColor(Color.argb(0xFF, 0x7D, 0x7D, 0x7D));
        skinChoice1.setClickable(true);

        skinChoice2 = (LakmeBorderImageView)findViewById(R.id.skin_choice_2);
        skinChoice2.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        skinChoice2.setBackgroundColor(Color.argb(0xFF, 0x7D, 0x00, 0x00));
        skinChoice2.setClickable(true);

        skinChoice3 = (LakmeBorderImageView)findViewById(R.id.skin_choice_3);
        skinChoice3.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        skinChoice3.setBackgroundColor(Color.argb(0xFF, 0x00, 0x00, 0x7D));
        skinChoice3.setClickable(true);

        skinChoice4 = (LakmeBorderImageView)findViewById(R.id.skin_choice_4);
        skinChoice4.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        skinChoice4.setBackgroundColor(Color.argb(0xFF, 0x00, 0x7D, 0x00));
        skinChoice4.setClickable(true);

        // Gathers the tiles so the populate, select and click code can loop over them by position.
        skinChoices = new LakmeBorderImageView[]{
                skinChoice1,
                skinChoice2,
                skinChoice3,
                skinChoice4
        };

        headerText = (TextView)findViewById(R.id.skin_selection_header_text);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        headerText.setText("Select");
        headerText.setTypeface(FontManager.getBold());
        headerText.setTextColor(getResources().getColor(R.color.text_color_highlight));

        pencil = (ImageView)findViewById(R.id.skin_selection_pencil);
        pencil.setScaleType(ImageView.ScaleType.FIT_XY);
        pencil.setClickable(true);
        AssetDrawable assetDrawable = ViewHelper.createHighlightedIcon(context, "asset://gui/profile/pencil.png",
                R.color.background_white, 0, R.color.pink_color_highlight, R.color.pink_color_highlight);
        pencil.setImageDrawable(assetDrawable);
        pencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onPencilClick(self);
            }
        });
    }

    /**
     * Walks the skin tone ids and fills tile i with that tone's color. It expects at most four
     * ids, since skinChoices has four entries. With fewer ids, the extra tiles get no tag or
     * handler.
     */
    public void populateColors() {
        int[] skinTones = MakeupProfileData.getSkinTones();

        for (int i = 0; i < skinTones.length; ++i) {
            skinChoices[i].setTag(skinTones[i]);
            skinChoices[i].getImageView().setBackgroundColor(MakeupProfileData.getSkinToneColor(skinTones[i]));
            skinChoices[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every tile so at most one stays selected, then marks the tapped one
                    // and reports its tag.
                    for (int j = 0; j < skinChoices.length; ++j) {
                        skinChoices[j].setSelected(false);
                    }

                    view.setSelected(true);
                    if (listener != null) listener.onColorChosen(self, (int)view.getTag());
                }
            });
        }
    }

    /**
     * Like populateColors, but sets each tile's image from the skin type id. Taps still report
     * through onColorChosen, with the type id as the value.
     */
    public void populateSkins() {
        int[] skinTypes = MakeupProfileData.getSkinTypes();

        for (int i = 0; i < skinTypes.length; ++i) {
            skinChoices[i].setTag(skinTypes[i]);
            skinChoices[i].getImageView().setImageDrawable(MakeupProfileData.getSkinTypeImage(skinTypes[i]));
            skinChoices[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int j = 0; j < skinChoices.length; ++j) {
                        skinChoices[j].setSelected(false);
                    }

                    view.setSelected(true);
                    if (listener != null) listener.onColorChosen(self, (int)view.getTag());
                }
            });
        }
    }

    public void setHeaderText(String headerTextValue) {
        headerText.setText(headerTextValue);
    }

    /**
     * Maps the tone id to its position in the tone list and selects that tile, so it pairs with
     * populateColors.
     */
    public void selectColor(int color) {
        int[] skinTones = MakeupProfileData.getSkinTones();

        for (int i = 0; i < skinChoices.length; ++i) {
            skinChoices[i].setSelected(false);
        }

        skinChoices[indexOf(skinTones, color)].setSelected(true);
    }

    /**
     * Skin type counterpart of selectColor, paired with populateSkins.
     */
    public void selectSkin(int skinType) {
        int[] skinTypes = MakeupProfileData.getSkinTypes();

        for (int i = 0; i < skinChoices.length; ++i) {
            skinChoices[i].setSelected(false);
        }

        skinChoices[indexOf(skinTypes, skinType)].setSelected(true);
    }

    /**
     * Linear search for the first match, returning -1 if the value is absent.
     */
    private int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;

    }

    /**
     * color carries the tapped tile's tag, which is a tone id or a type id depending on which
     * populate method ran.
     */
    public interface SkinSelectionListener {
        public void onColorChosen(ProfileSkinSelection skinSelection, int color);
        public void onPencilClick(ProfileSkinSelection skinSelection);
    }
}
