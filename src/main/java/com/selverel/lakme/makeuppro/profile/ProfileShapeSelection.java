/*
 * Builds a picker view that shows eye or lip shape images in a two-column grid under a header with
 * a pencil button, and reports taps to a listener. init inflates the layout and wires up the
 * header and the pencil. One of the populate methods then fills the grid with one bordered image
 * per shape id from MakeupProfileData and tags each tile with its id. A tap clears the selected
 * state on every tile, selects the tapped one and passes its id on, and the matching select method
 * sets the same state from code. A populate call must run before any select call, since both read
 * shapeViews.
 */
package com.selverel.lakme.makeuppro.profile;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.LakmeBorderImageView;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.utils.DisplayUtils;

public class ProfileShapeSelection extends FrameLayout {
    Context context;

    GridLayout shapeGrid;
    ScrollView scroller;
    /**
     * One tile per shape id, in the same order as the id array used by the last populate call, so
     * a position found in that array is also the tile's position.
     */
    LakmeBorderImageView[] shapeViews;
    /**
     * Optional; every callback checks it for null, so taps made before it is set only change the
     * selection state.
     */
    public ShapeSelectionListener listener;
    TextView headerText;
    ImageView pencil;
    /**
     * Points to this view so the anonymous click handlers can pass the picker itself to the
     * listener, because inside those handlers this means the handler.
     */
    ProfileShapeSelection self;

    /**
     * Header size in pixels, already converted from dp, so it is applied with COMPLEX_UNIT_PX to
     * avoid scaling it twice.
     */
    int headerTextSize;
    /**
     * The screen width is divided by this to size each square tile, so a larger divisor gives
     * smaller tiles.
     */
    int gridDivisor;

    int[] colors = {
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.GRAY,
            Color.CYAN,
            Color.YELLOW,
            Color.WHITE,
    };

    public ProfileShapeSelection(Context context) {
        super(context);
        init(context);
    }

    public ProfileShapeSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileShapeSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Chooses sizes from the isTablet resource: tablets get 24 dp text and divisor 7, other
     * devices 18 dp and divisor 8. init runs this before styling the header, because the header
     * reads headerTextSize.
     */
    public void updateSizes() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            headerTextSize = DisplayUtils.dpToPx(24);
            gridDivisor = 7;
        } else {
            headerTextSize = DisplayUtils.dpToPx(18);
            gridDivisor = 8;
        }
    }

    public void init(Context context) {
        self = this;
        this.context = context;

        updateSizes();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout with this view as parent, so the findViewById calls below search the
        // inflated children.
        inflater.inflate(R.layout.layout_profile_shape_selection, this);

        headerText = (TextView)findViewById(R.id.shape_selection_header_text);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        headerText.setText("Select");
        headerText.setTypeface(FontManager.getBold());
        headerText.setTextColor(getResources().getColor(R.color.text_color_highlight));

        pencil = (ImageView)findViewById(R.id.shape_selection_pencil);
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

        // Kept for the populate methods, which fill shapeGrid and, for lips, keep the scroller's
        // bars visible.
        shapeGrid = (GridLayout)findViewById(R.id.shape_selection_grid);
        scroller = (ScrollView)findViewById(R.id.shape_selection_scroller);
    }

    public void setHeaderText(String headerTextValue) {
        headerText.setText(headerTextValue);
    }

    /**
     * Fills the grid with eye shapes. The row count rounds up for an odd count: 5 shapes give 5/2
     * + 5%2 = 2 + 1 = 3 rows.
     */
    public void populateShapes() {

        int[] shapes = MakeupProfileData.getEyeShapes();

        boolean tablet = getResources().getBoolean(R.bool.isTablet);

        shapeGrid.setColumnCount(2);
        shapeGrid.setRowCount(shapes.length/2 + shapes.length % 2);
        shapeViews = new LakmeBorderImageView[shapes.length];

        for (int i = 0; i < shapes.length; ++i) {
            LakmeBorderImageView shapeView = new LakmeBorderImageView(context);
            shapeView.setClickable(true);
            shapeView.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
            // The tablet flag picks which image variant MakeupProfileData returns.
            shapeView.getImageView().setImageDrawable(MakeupProfileData.getEyeShapeImage(shapes[i], tablet));

            shapeGrid.addView(shapeView);

            // Layout params exist only after addView, so the size is set after adding. On a phone
            // 1080 px wide, each tile is 1080 / 8 = 135 px square.
            GridLayout.LayoutParams params = (GridLayout.LayoutParams)shapeView.getLayoutParams();
            params.height = DisplayUtils.getScreenWidth() / gridDivisor;
            params.width = DisplayUtils.getScreenWidth() / gridDivisor;

            shapeViews[i] = shapeView;
            // The tag carries the shape id, which the click handler reads back and passes to the
            // listener instead of the tile's position.
            shapeViews[i].setTag(shapes[i]);
            shapeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every tile first so at most one stays selected, then marks the tapped
                    // one.
                    for (int j = 0; j < shapeViews.length; ++j) {
                        shapeViews[j].setSelected(false);
                    }

                    view.setSelected(true);
                    if (listener != null) listener.onShapeChosen(self, (int)view.getTag());
                }
            });
        }
    }

    /**
     * Same grid build as populateShapes but with lip shapes; afterwards the scroller's bars stay
     * visible instead of fading out.
     */
    public void populateShapesWithScroll() {

        int[] shapes = MakeupProfileData.getLipShapes();
        boolean tablet = getResources().getBoolean(R.bool.isTablet);

        shapeGrid.setColumnCount(2);
        shapeGrid.setRowCount(shapes.length/2 + shapes.length % 2);
        shapeViews = new LakmeBorderImageView[shapes.length];

        for (int i = 0; i < shapes.length; ++i) {
            LakmeBorderImageView shapeView = new LakmeBorderImageView(context);
            shapeView.setClickable(true);
            shapeView.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
            shapeView.getImageView().setImageDrawable(MakeupProfileData.getLipShapeImage(shapes[i], tablet));

            shapeGrid.addView(shapeView);

            GridLayout.LayoutParams params = (GridLayout.LayoutParams)shapeView.getLayoutParams();
            params.height = DisplayUtils.getScreenWidth() / gridDivisor;
            params.width = DisplayUtils.getScreenWidth() / gridDivisor;

            shapeViews[i] = shapeView;
            shapeViews[i].setTag(shapes[i]);
            shapeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int j = 0; j < shapeViews.length; ++j) {
                        shapeViews[j].setSelected(false);
                    }

                    view.setSelected(true);
                    if (listener != null) listener.onShapeChosen(self, (int)view.getTag());
                }
            });
        }

        scroller.setScrollbarFadingEnabled(false);
    }

    /**
     * Finds the tile by the shape's position in the eye-shape list, so it pairs with
     * populateShapes, and the tile order must match that list.
     */
    public void selectShape(int shape) {
        int[] shapes = MakeupProfileData.getEyeShapes();

        for (int i = 0; i < shapeViews.length; ++i) {
            shapeViews[i].setSelected(false);
        }

        shapeViews[indexOf(shapes, shape)].setSelected(true);
    }

    /**
     * Lip-shape counterpart of selectShape, paired with populateShapesWithScroll.
     */
    public void selectAlternateShape(int shape) {
        int[] shapes = MakeupProfileData.getLipShapes();

        for (int i = 0; i < shapeViews.length; ++i) {
            shapeViews[i].setSelected(false);
        }

        shapeViews[indexOf(shapes, shape)].setSelected(true);
    }

    /**
     * Linear search that returns the first matching position, or -1 when the value is absent.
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
     * shape is the id read from the tapped tile's tag; onPencilClick fires from the header's
     * pencil icon.
     */
    public interface ShapeSelectionListener {
        public void onShapeChosen(ProfileShapeSelection shapeSelection, int shape);
        public void onPencilClick(ProfileShapeSelection shapeSelection);
    }
}
