/*
 * Popup that lets the user flip through four bundled model photos and pick one. Constructing it
 * copies four model data files from assets into the app's files directory. The setup hook inflates
 * the layout and then builds, in order, the title bar, the thumbnails and image urls, the dot
 * indicator, the scrolling pages, the select button and the previous and next arrows. The
 * page-change listener keeps the dots and arrows in step with the current page, and the arrows
 * refuse to move past the first or last page. Select reports the current page's thumbnail and a
 * 1-based index to the listener, then dismisses; the close icon dismisses without a callback.
 */
package com.selverel.lakme.makeuppro.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.lakme.makeuppro.Dimens;
import com.selverel.lakme.makeuppro.R;
import com.selverel.lakme.makeuppro.util.FontManager;
import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.lakme.makeuppro.widgets.BasicPopup;
import com.selverel.lakme.makeuppro.widgets.DrawableScrollBubble;
import com.selverel.lakme.makeuppro.widgets.LoopScrollView;
import com.selverel.lakme.makeuppro.widgets.TitleBar;
import com.selverel.libs.drawable.AssetDrawable;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.LayoutHelper;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Representation of select model layout
 */
public class SelectModelLayout extends BasicPopup {
	
	/**
	 *  Interface definition for callback returns the model selected
	 */
	public interface OnModelSelectedListener {
		/**
		 * source is the select button's click listener, not this layout. index is 1-based, so the
		 * first model is 1.
		 */
		void onModelSelected(OnClickListener source, Bitmap thumbnail, int index);
	}
	/**
	 * Sizes the thumbnail and url arrays, the dot count and the number of pages, and matches the
	 * four model files copied in the constructor.
	 */
	private static final int ITEM_COUNT = 4;

	OnModelSelectedListener listener;
	DrawableScrollBubble bubble;
	LoopScrollView scroller;
	ImageView prevButton;
	ImageView nextButton;

	/**
	 * Indexed by page. Entries stay null if loading stopped on an exception.
	 */
	private Bitmap[] thumbnails;

	private String[] modelImageUrls;

	public SelectModelLayout(Context context) {
		this(context, null);
	}

	public SelectModelLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectModelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The copies run on every construction, into the app's private files directory.
		File filesDir = context.getFilesDir();
		FileUtils.copyAsset("asset://LakmeModel/model1.dat", new File(filesDir, "model1.dat"));
		FileUtils.copyAsset("asset://LakmeModel/model2.dat", new File(filesDir, "model2.dat"));
		FileUtils.copyAsset("asset://LakmeModel/model3.dat", new File(filesDir, "model3.dat"));
		FileUtils.copyAsset("asset://LakmeModel/model4.dat", new File(filesDir, "model4.dat"));
	}
	/**
	 *  Register a callback to be invoked when a model is selected.
	 */
	public void setDismissListener(OnModelSelectedListener dismissListener) {
		this.listener = dismissListener;
	}

	@Override
	protected void setup() {		
		// The popup starts hidden. The width and height set here are what the arrow and dot sizes
		// below are computed from.
		setVisibility(GONE);
		this.height = Dimens.selectModelHeight;
		this.width = Dimens.selectModelWidth;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.select_model_view, this);

		// resize underlying container to fill up this view
		RelativeLayout content = (RelativeLayout)
				findViewById(R.id.select_model_content);
		content.getLayoutParams().width  = LayoutParams.MATCH_PARENT;
		content.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		LayoutHelper.fillParent(content);
		setupTitleBar();
		// Must run before setupScroller, which builds one page per entry of modelImageUrls.
		loadThumbnails();
		setupBubble();
		setupScroller();
		setupSelectButton();
		setupPrevNextButtons();
		
		// Runs only after the dots and both arrows exist, since the page-change listener uses
		// them.
		scroller.scrollToStart();
		// Page 0 has no previous page, so only the next arrow starts enabled.
		prevButton.setEnabled(false);
	}
	/**
	 * Load Thumb nails from Assets
	 */
	void loadThumbnails()
	{
		thumbnails = new Bitmap[ITEM_COUNT];
		modelImageUrls = new String[ITEM_COUNT];
		modelImageUrls[0] = "asset://LakmeModel/model1.jpg";
		modelImageUrls[1] = "asset://LakmeModel/model2.jpg";
		modelImageUrls[2] = "asset://LakmeModel/model3.jpg";
		modelImageUrls[3] = "asset://LakmeModel/model4.jpg";
		
		// The try wraps the whole loop, so one IOException ends it. For example, a failure at
		// index 1 leaves thumbnails 1 to 3 null.
		try {
			for (int i = 0; i < ITEM_COUNT; ++i) {
				thumbnails[i] = BitmapLoader.load(modelImageUrls[i], Bitmap.Config.ARGB_8888, false, -1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void setupPrevNextButtons()
	{
		// The arrow width is 7% of the popup width and its padding is 10% of that: a width of 1000
		// px gives 70 px and 7 px.
		int buttonSize = (int)(width * 0.07);
		int buttonPadding = (int)(buttonSize * 0.1); 		
		prevButton = (ImageView)findViewById(R.id.select_model_button_prev);
		prevButton.getLayoutParams().width = buttonSize;
		prevButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);	
		ViewHelper.loadImage(prevButton, "asset://gui/model_page/arrow_left.png", R.color.color_dim, R.color.pink_color_highlight, 0);
		prevButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The index checks stop the looping scroller from wrapping from the first page to
				// the last, or from the last back to the first.
				if(scroller.getCurrentIndex() > 0){
					scroller.move(LoopScrollView.Direction.PREVIOUS);
				}
			}
		});
			
		nextButton = (ImageView)findViewById(R.id.select_model_button_next);
		nextButton.getLayoutParams().width = buttonSize;
		nextButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		ViewHelper.loadImage(nextButton, "asset://gui/model_page/arrow_right.png", R.color.color_dim, R.color.pink_color_highlight, 0);
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(scroller.getCurrentIndex() < scroller.getItemCount()-1){
					scroller.move(LoopScrollView.Direction.NEXT);
				}
			}
		});
	}
/**
 * Set up Bubble indicator
 */
	private void setupBubble() {
		bubble = (DrawableScrollBubble)findViewById(R.id.select_model_bubble);
		// The dot strip is 10% of the popup height.
		bubble.getLayoutParams().height = (int) (height * 0.1);
		bubble.setDotCount(ITEM_COUNT);
		bubble.setDotSize(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(10));
		Drawable activeDrawable = ViewHelper.loadDrawable(getContext(), "asset://gui/model_page/dot_on.png");
		Drawable inactiveDrawable = ViewHelper.loadDrawable(getContext(), "asset://gui/model_page/dot_off.png");
		bubble.setDrawables(activeDrawable, inactiveDrawable);
	}

	private void setupScroller() {
		scroller = (LoopScrollView)findViewById(R.id.select_model_scroller);
		FrameLayout scrollContainer = (FrameLayout)findViewById(R.id.select_model_scroll_container);
		scroller.setVerticalScrollBarEnabled(false);
		scroller.setHorizontalScrollBarEnabled(false);
		
		// Pages are added in url order, so the scroller index matches the thumbnails index.
		for(int i=0; i<ITEM_COUNT; i++) {
			String url = modelImageUrls[i];
			ImageView v = createPageView(url);
			scroller.addItem(v);
		}

		scroller.setOnPageChangeListener(new LoopScrollView.OnPageChangeListener() {

			@Override
			public void onPageChanged(LoopScrollView source, int index) {
				bubble.setSelectedIndex(index);
				
				// At page 0 the previous arrow is disabled, at the last page the next arrow is
				// disabled, and on any page in between both are enabled.
				if(index <= 0 && prevButton.isEnabled())
				{
					prevButton.setEnabled(false);
				}
				if(index >= scroller.getItemCount()-1 && nextButton.isEnabled())
				{
					nextButton.setEnabled(false);
				}
				if(index > 0 && index < (scroller.getItemCount()-1))
				{
					if(!prevButton.isEnabled())
					{
						prevButton.setEnabled(true);
					}
					if(!nextButton.isEnabled())
					{
						nextButton.setEnabled(true);
					}
				}
			}
		});
	}
	
	protected ImageView createPageView(String string) {
		ImageView iv = new ImageView(getContext());
		// Each page is 200 dp wide and fills the scroller's height, with the image loaded at the
		// large bitmap size.
		iv.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dpToPx(200), LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		AssetDrawable d = new AssetDrawable(string);
		d.targetSize = MemoryManager.getLargeBitmapSize();
		iv.setImageDrawable(d);
		return iv;
	}	
	
	void setupTitleBar() {
		TitleBar titleBar = (TitleBar)findViewById(R.id.select_model_title);
		titleBar.getLayoutParams().height = Dimens.titleBarHeight;
		ViewHelper.setBackgroundImage(titleBar, "asset://gui/model_page/top_tab.png", false);
		titleBar.setIcon(ViewHelper.createTintedIcon(getContext(), "asset://gui/close.png", 0, R.color.color_dim, 0), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing this way skips the listener, so no model is reported.
				dismiss();					
			}
		}, 0);

		titleBar.setTitle(R.string.select_model_title, R.color.text_color_light, FontManager.getLight(), Dimens.titleBarTextSize, Dimens.titleBarTextMargin, Gravity.CENTER);
		titleBar.setTextScale(0.5f, 0.6f);
	}
	/**
	 * Set up Button
	 */
	private void setupSelectButton() {
		SmartTextView select = (SmartTextView)findViewById(R.id.select_model_select_button);
		select.getLayoutParams().height = Dimens.bottomBarHeight;
		ViewHelper.setBackgroundImage(select, "asset://gui/model_page/bottom_tab.png", false);
		select.setTypeface(FontManager.getLight());
		select.setRatios(0.3f, 0.3f);
		select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null){
					// Passes the current page's thumbnail, which is null if its load failed, and
					// the page index plus one: page 0 is reported as 1.
					listener.onModelSelected(this, thumbnails[scroller.getCurrentIndex()], scroller.getCurrentIndex()+1);
				}
				dismiss();
			}
		});
	}	
}
