/*
 * Builds the profile screen: a header with photo, name and email, rescan and explore buttons, a
 * menu of four profile sections, and a content area that shows either a details panel or the
 * chooser for the selected section. init inflates the layout, wires the views and registers itself
 * as listener of the four choosers and the details panel. populateMenu then creates the menu
 * items, loads the stored profile and pushes its saved indices into the choosers. The selected
 * menu item is the shared state: its tag decides which details updateDetails shows and which index
 * a choice changes. Each choice is written back to the profile and saved, then a user update is
 * started in the background.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.ralnedex.AnalyticsTracker;
import com.selverel.lakme.makeuppro.ralnedex.UserApi;
import com.selverel.lakme.makeuppro.widgets.ArrowTextView;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ProfileLayout extends FrameLayout implements ProfileSelectionDetails.OnEditListener, ProfileShapeSelection.ShapeSelectionListener, ProfileSkinSelection.SkinSelectionListener {
    public static final boolean DEBUG = false;

    static final String TAG = ProfileLayout.class.getSimpleName();

    /**
     * Name of the saved header photo in the application's files directory; init loads it from
     * there.
     */
    final String personalImageName = "profile_personal_image.png";

    /**
     * Menu sections in display order. Each carries the string resource for its title, which
     * updateDetails and showSelectionFor also use to tell sections apart.
     */
    public enum ProfileSection {
        SKIN_TONE(R.string.profile_menu_skin_tone),
        SKIN_TYPE(R.string.profile_menu_skin_type),
        EYE_SHAPE(R.string.profile_menu_eye_shape),
        LIP_SHAPE(R.string.profile_menu_lip_shape);

        public int titleResId;

        private ProfileSection(int resId) {
            titleResId = resId;
        }
    }

    Context context;
    /**
     * Menu item whose section is showing; populateMenu and reload set it to the skin tone item, so
     * it is non-null once populateMenu has run.
     */
    ArrowTextView selectedItem;
    int textSize;
    int buttonTextSize;
    int itemSize;

    /**
     * Current choice per section, used as indices into the MakeupProfileData arrays; each must
     * stay within those arrays or the lookups throw.
     */
    int skinToneIndex, skinTypeIndex, eyeShapeIndex, lipShapeIndex;

    ProfileAccountInfo profile;

    ImageView headerImage;
    TextView nameView;
    TextView emailView;
    ArrowTextView rescanButton;
    ArrowTextView exploreButton;
    LinearLayout contentLayout;
    LinearLayout menuLayout;
    FrameLayout contentHolder;
    ArrayList<ArrowTextView> menuItems;

    ProfileSkinSelection skinToneSelection;
    ProfileSkinSelection skinTypeSelection;
    ProfileShapeSelection eyeShapeSelection;
    ProfileShapeSelection lipShapeSelection;
    ProfileSelectionDetails selectionDetails;

    /**
     * Picks larger text and item sizes when the isTablet resource is true. Values are converted
     * from dp to pixels, and the name label later adds 10 dp on top of textSize.
     */
    public void initTextSizes() {
        boolean largePhoto = getResources().getBoolean(R.bool.isTablet);

        if (largePhoto) {
            textSize = DisplayUtils.dpToPx(22);
            buttonTextSize = DisplayUtils.dpToPx(22);
            itemSize = DisplayUtils.dpToPx(80);
        } else {
            textSize = DisplayUtils.dpToPx(16);
            buttonTextSize = DisplayUtils.dpToPx(16);
            itemSize = DisplayUtils.dpToPx(30);
        }
    }

    public static interface ProfileLayoutListener {
        public void onRescan(ProfileLayout profile);

        public void onExploreMore(ProfileLayout profile);
    }

    public ProfileLayoutListener listener;

    /**
     * Kept so the anonymous click listeners can hand this layout to the listener, since inside
     * them this refers to the listener object.
     */
    ProfileLayout owner;

    public ProfileLayout(Context context) {
        super(context);
        init(context);
    }

    public ProfileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by each constructor. Order matters here: the choosers and the details panel must be
     * found and given their listeners before populateMenu, which selects their saved values.
     */
    public void init(Context pContext) {
        owner = this;
        context = pContext;

        initTextSizes();

        menuItems = new ArrayList<ArrowTextView>();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.layout_profile, this);

        headerImage = (ImageView) findViewById(R.id.profile_header_image);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerImage.setBackgroundColor(Color.BLACK);
        headerImage.setClickable(true);
        // This later call replaces the CENTER_CROP set above, so the photo is shown whole, scaled
        // down only if it is larger than the view.
        headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        try {
            // Loads the photo saved under personalImageName in the application's files directory,
            // as ARGB_8888.
            headerImage.setImageBitmap(BitmapLoader.loadBitmap(new File(context.getApplicationContext().getFilesDir(), personalImageName), Bitmap.Config.ARGB_8888, false, -1));
        } catch (IOException ex) {
            // the header stays without an image
        }

        emailView = (TextView) findViewById(R.id.profile_email);
        emailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Placeholder only; populateMenu, run at the end of init, overwrites it with the stored
        // profile's email, and the name below with its account id.
        emailView.setText("user@example.com");
        emailView.setTextColor(getResources().getColor(R.color.text_color_light));
        emailView.setTypeface(FontManager.getLight());

        nameView = (TextView) findViewById(R.id.profile_name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + DisplayUtils.dpToPx(10));
        nameView.setText("Enter Name Here");
        nameView.setTextColor(getResources().getColor(R.color.text_color_light));
        nameView.setTypeface(FontManager.getLight());

        rescanButton = (ArrowTextView) findViewById(R.id.profile_rescan);
        rescanButton.setText(getContext().getString(R.string.profile_menu_rescan), textSize);
        rescanButton.showRight();
        rescanButton.setImage("asset://gui/white_arrow_right.png", false);
        rescanButton.getContentText().setTypeface(FontManager.getLight());
        rescanButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // listener may be unset, in which case taps are ignored until a host assigns it.
                if (listener != null) {
                    listener.onRescan(owner);
                }

            }
        });

        exploreButton = (ArrowTextView) findViewById(R.id.profile_explore_more);
        exploreButton.setText(getContext().getString(R.string.profile_menu_explore), textSize);
        exploreButton.showLeft();
        exploreButton.setImage("asset://gui/white_arrow_left.png", true);
        exploreButton.getContentText().setTypeface(FontManager.getLight());
        exploreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExploreMore(owner);
                }

            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.profile_content);
        contentLayout.setBackgroundColor(Color.GRAY);

        menuLayout = (LinearLayout) findViewById(R.id.profile_menu);
        menuLayout.setBackgroundColor(Color.BLACK);

        contentHolder = (FrameLayout) findViewById(R.id.profile_content_holder);
        contentHolder.setBackgroundColor(Color.BLACK);

        skinToneSelection = (ProfileSkinSelection) findViewById(R.id.profile_skin_tone_selection);
        skinToneSelection.setHeaderText("SELECT YOUR SKIN TONE");
        // Registering this layout routes color choices and pencil taps from the chooser to
        // onColorChosen and onPencilClick.
        skinToneSelection.listener = this;
        skinToneSelection.populateColors();

        skinTypeSelection = (ProfileSkinSelection) findViewById(R.id.profile_skin_type_selection);
        skinTypeSelection.setHeaderText("SELECT YOUR SKIN TYPE");
        skinTypeSelection.listener = this;
        skinTypeSelection.populateSkins();

        eyeShapeSelection = (ProfileShapeSelection) findViewById(R.id.profile_eye_shape_selection);
        eyeShapeSelection.setHeaderText("SELECT YOUR EYE SHAPE");
        // Shape choosers report to onShapeChosen and to the shape variant of onPencilClick.
        eyeShapeSelection.listener = this;
        eyeShapeSelection.populateShapes();

        lipShapeSelection = (ProfileShapeSelection) findViewById(R.id.profile_lip_shape_selection);
        lipShapeSelection.setHeaderText("SELECT YOUR LIP SHAPE");
        lipShapeSelection.listener = this;
        lipShapeSelection.populateShapesWithScroll();

        selectionDetails = (ProfileSelectionDetails) findViewById(R.id.profile_selection_details);
        // Edit taps on the details panel come back to onEdit.
        selectionDetails.listener = this;

        populateMenu();
    }

    /**
     * Adds one menu item per section, in enum order. Each item is tagged with its section, and the
     * click handler and onColorChosen and onShapeChosen read that tag back.
     */
    public void populateMenu() {
        for (ProfileSection s : ProfileSection.values()) {
            String name = getContext().getString(s.titleResId);

            ArrowTextView menuItem = new ArrowTextView(context);
            menuItem.setTag(s);
            menuItem.setText(name, buttonTextSize);
            menuItem.showRight();
            menuItem.getContentText().setTypeface(FontManager.getLight());
            menuItem.setImagePadding(itemSize, false);
            menuItem.setSelectableImage("asset://gui/white_arrow_down.png", "asset://gui/white_arrow_right.png", false);
            ViewHelper.setStateBackground(menuItem, null, "asset://gui/photo_popup_onstate.png", "asset://gui/photo_popup_onstate.png", null);

            menuItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrowTextView next = (ArrowTextView) v;

                    // Tapping the item that is already selected does nothing. Switching from one
                    // item to another records the new section in analytics; the first-selection
                    // branch below does not.
                    if (selectedItem != null) {
                        if (selectedItem != next) {
                            selectedItem.setSelected(false);
                            next.setSelected(true);
                            selectedItem = next;
                            AnalyticsTracker.trackProfileTab((ProfileSection) (v.getTag()));
                            updateDetails((ProfileSection) (v.getTag()));
                        }
                    } else {
                        next.setSelected(true);
                        selectedItem = next;
                        updateDetails((ProfileSection) (v.getTag()));
                    }

                }
            });

            menuLayout.addView(menuItem);

            // An item built in code only has LinearLayout params after addView, so the weight must
            // be set after adding it; a weight of 1 makes all four items share the menu's space
            // equally.
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) menuItem.getLayoutParams();
            l.weight = 1;

            // Skin tone starts selected each time the menu is built.
            if (s == ProfileSection.SKIN_TONE) {
                selectedItem = menuItem;
            }

            menuItems.add(menuItem);
        }

        //load profile here
        profile = ProfileAccountInfo.getInstance();

        //build views with values
        selectedItem.setSelected(true);

        // Saved fields map as follows: shapeIndex to skin tone, toneIndex to skin type, skinIndex
        // to eye shape and colorIndex to lip shape. onColorChosen, onShapeChosen and reload use
        // the same pairing, so a change must be made in all of them.
        skinToneIndex = profile.shapeIndex;
        skinTypeIndex = profile.toneIndex;
        eyeShapeIndex = profile.skinIndex;
        lipShapeIndex = profile.colorIndex;

        // Moves each chooser's highlight to the saved value, so it matches when the user opens
        // that chooser.
        skinToneSelection.selectColor(skinToneIndex);
        skinTypeSelection.selectSkin(skinTypeIndex);
        eyeShapeSelection.selectShape(eyeShapeIndex);
        lipShapeSelection.selectAlternateShape(lipShapeIndex);

        selectionDetails.setFlavorText(MakeupProfileData.getSkinToneTips()[skinToneIndex]);


        setEmail(profile.email);
        setName(profile.accountId);

        // Shows the skin tone details, which also hides all four choosers.
        updateDetails((ProfileSection) (selectedItem.getTag()));

    }

    /**
     * Fills the details panel for the given section from MakeupProfileData at that section's
     * current index, then hides every chooser and shows the panel. Only skin tone uses the extra
     * eyeliner, eyeshadow and lip blocks and a tinted background; the other sections show a single
     * image, and the eye and lip images depend on the tablet flag.
     */
    public void updateDetails(ProfileSection section) {
        ProfileSection toneType = ProfileSection.SKIN_TONE;
        ProfileSection typeType = ProfileSection.SKIN_TYPE;
        ProfileSection eyeType = ProfileSection.EYE_SHAPE;
        ProfileSection lipType = ProfileSection.LIP_SHAPE;

        // Sections are matched by title resource id, so each section must keep a distinct
        // titleResId, or the first matching branch wins.
        int sectionIndex = section.titleResId;

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (sectionIndex == toneType.titleResId) {
            selectionDetails.setFlavorText(MakeupProfileData.getSkinToneTips()[skinToneIndex]);

            selectionDetails.setAdditionalContentVisible(true);

            selectionDetails.setEyeShapeDetails(MakeupProfileData.getEyelinerTip(skinToneIndex));
            selectionDetails.setEyelinerShadesImage(MakeupProfileData.getEyelinerImage(skinToneIndex));
            selectionDetails.setEyeshadowShadesImage(MakeupProfileData.getEyeshadowImage(skinToneIndex));

            selectionDetails.setLipShapeDetails(MakeupProfileData.getComplexionTip(skinToneIndex));
            selectionDetails.setDayLipImage(MakeupProfileData.getDayLipImage(skinToneIndex));
            selectionDetails.setNightLipShadesImage(MakeupProfileData.getNightLipImage(skinToneIndex));

            selectionDetails.setImageBackgroundColor(MakeupProfileData.getSkinToneColor(skinToneIndex));
            selectionDetails.setImageSelected(false);
            selectionDetails.setScrollbarFading(true);
        } else if (sectionIndex == typeType.titleResId) {
            selectionDetails.setFlavorText(MakeupProfileData.getSkinTypeTips()[skinTypeIndex]);

            selectionDetails.setAdditionalContentVisible(false);

            selectionDetails.setImage(MakeupProfileData.getSkinTypeImage(skinTypeIndex));

            selectionDetails.setImageSelected(false);
            selectionDetails.setScrollbarFading(false);
        } else if (sectionIndex == eyeType.titleResId) {
            selectionDetails.setFlavorText(MakeupProfileData.getEyeShapeTips()[eyeShapeIndex]);

            selectionDetails.setAdditionalContentVisible(false);

            selectionDetails.setImage(MakeupProfileData.getEyeShapeImage(eyeShapeIndex, isTablet));
            selectionDetails.setImageSelected(true);
            selectionDetails.setScrollbarFading(false);
        } else if (sectionIndex == lipType.titleResId) {
            selectionDetails.setFlavorText(MakeupProfileData.getLipShapeTips()[lipShapeIndex]);

            selectionDetails.setAdditionalContentVisible(false);

            selectionDetails.setImage(MakeupProfileData.getLipShapeImage(lipShapeIndex, isTablet));
            selectionDetails.setImageSelected(true);
            selectionDetails.setScrollbarFading(false);
        }

        skinToneSelection.setVisibility(View.GONE);
        skinTypeSelection.setVisibility(View.GONE);
        eyeShapeSelection.setVisibility(View.GONE);
        lipShapeSelection.setVisibility(View.GONE);

        selectionDetails.setVisibility(View.VISIBLE);
    }

    /**
     * The same visibility switch as the end of updateDetails, without refilling the panel, so it
     * shows whatever the last update put there.
     */
    public void showDetails() {
        skinToneSelection.setVisibility(View.GONE);
        skinTypeSelection.setVisibility(View.GONE);
        eyeShapeSelection.setVisibility(View.GONE);
        lipShapeSelection.setVisibility(View.GONE);

        selectionDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel and all choosers, then shows only the chooser for the section; a section
     * that matches no branch leaves the content area empty.
     */
    public void showSelectionFor(ProfileSection section) {
        ProfileSection toneType = ProfileSection.SKIN_TONE;
        ProfileSection typeType = ProfileSection.SKIN_TYPE;
        ProfileSection eyeType = ProfileSection.EYE_SHAPE;
        ProfileSection lipType = ProfileSection.LIP_SHAPE;

        int sectionIndex = section.titleResId;

        skinToneSelection.setVisibility(View.GONE);
        skinTypeSelection.setVisibility(View.GONE);
        eyeShapeSelection.setVisibility(View.GONE);
        lipShapeSelection.setVisibility(View.GONE);

        selectionDetails.setVisibility(View.GONE);

        if (sectionIndex == toneType.titleResId) {
            skinToneSelection.setVisibility(View.VISIBLE);
        } else if (sectionIndex == typeType.titleResId) {
            skinTypeSelection.setVisibility(View.VISIBLE);
        } else if (sectionIndex == eyeType.titleResId) {
            eyeShapeSelection.setVisibility(View.VISIBLE);
        } else if (sectionIndex == lipType.titleResId) {
            lipShapeSelection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles between the details panel and the chooser of the selected section; onEdit and the
     * shape variant do the same.
     */
    @Override
    public void onPencilClick(ProfileSkinSelection s) {
        if (selectionDetails.getVisibility() == View.VISIBLE) {
            showSelectionFor((ProfileSection) (selectedItem.getTag()));
        } else {
            showDetails();
        }
    }

    @Override
    public void onPencilClick(ProfileShapeSelection s) {
        if (selectionDetails.getVisibility() == View.VISIBLE) {
            showSelectionFor((ProfileSection) (selectedItem.getTag()));
        } else {
            showDetails();
        }
    }

    @Override
    public void onEdit(ProfileSelectionDetails s) {
        if (selectionDetails.getVisibility() == View.VISIBLE) {
            showSelectionFor((ProfileSection) (selectedItem.getTag()));
        } else {
            showDetails();
        }
    }

    /**
     * Changes only the index of the selected section, and only if that section is skin tone or
     * skin type, then refreshes the details. For example, with skin type selected and index 2,
     * skinTypeIndex and profile.toneIndex become 2, while profile.shapeIndex keeps the current
     * skin tone.
     */
    @Override
    public void onColorChosen(ProfileSkinSelection w, int index) {
        if ((ProfileSection) (selectedItem.getTag()) == ProfileSection.SKIN_TONE) {
            skinToneIndex = index;
        } else if ((ProfileSection) (selectedItem.getTag()) == ProfileSection.SKIN_TYPE) {
            skinTypeIndex = index;
        }

        updateDetails((ProfileSection) (selectedItem.getTag()));

        // Both skin indices are written even when only one changed, so the saved profile matches
        // the layout's two skin values.
        profile.shapeIndex = skinToneIndex;
        profile.toneIndex = skinTypeIndex;
        profile.save();

        LibraryLoader.runInBackground(new Runnable() {

            @Override
            public void run() {
                UserApi.updateUser();
            }
        });

        // Analytics receives the selected section and the raw index that was chosen.
        AnalyticsTracker.trackProfileLevel((ProfileSection) (selectedItem.getTag()), index);
    }

    /**
     * Mirrors onColorChosen for eye and lip shape, writing to skinIndex and colorIndex.
     */
    @Override
    public void onShapeChosen(ProfileShapeSelection w, int index) {
        if ((ProfileSection) (selectedItem.getTag()) == ProfileSection.EYE_SHAPE) {
            eyeShapeIndex = index;
        } else if ((ProfileSection) (selectedItem.getTag()) == ProfileSection.LIP_SHAPE) {
            lipShapeIndex = index;
        }

        updateDetails((ProfileSection) (selectedItem.getTag()));

        profile.skinIndex = eyeShapeIndex;
        profile.colorIndex = lipShapeIndex;
        profile.save();

        LibraryLoader.runInBackground(new Runnable() {

            @Override
            public void run() {
                UserApi.updateUser();
            }
        });

        AnalyticsTracker.trackProfileLevel((ProfileSection) (selectedItem.getTag()), index);
    }

    /**
     * Re-reads the profile into the layout and returns to the skin tone section. It needs
     * populateMenu to have run, since it uses profile and menuItems.
     */
    public void reload(int width, int height) {
        skinToneIndex = profile.shapeIndex;
        skinTypeIndex = profile.toneIndex;
        eyeShapeIndex = profile.skinIndex;
        lipShapeIndex = profile.colorIndex;

        setEmail(profile.email);
        setName(profile.accountId);

        // The loop deselects every item, skin tone included, so the selection is set again after
        // the loop.
        for (ArrowTextView menuItem : menuItems) {
            if ((ProfileSection) (menuItem.getTag()) == ProfileSection.SKIN_TONE) {
                selectedItem = menuItem;
            }

            menuItem.setSelected(false);
        }
        selectedItem.setSelected(true);

        skinToneSelection.selectColor(skinToneIndex);
        skinTypeSelection.selectSkin(skinTypeIndex);
        eyeShapeSelection.selectShape(eyeShapeIndex);
        lipShapeSelection.selectAlternateShape(lipShapeIndex);

        selectionDetails.setFlavorText(MakeupProfileData.getSkinToneTips()[skinToneIndex]);

        updateDetails((ProfileSection) (selectedItem.getTag()));
    }

    public void setHeaderImage(Bitmap image) {
        headerImage.setImageBitmap(image);
    }

    public void setEmail(String email) {
        emailView.setText(email);
    }

    public void setName(String name) {
        nameView.setText(name);
    }
}
