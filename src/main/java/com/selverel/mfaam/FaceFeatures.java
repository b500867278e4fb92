/*
 * Turns face-tracking results into a live makeup render. The constructor builds a GPU filter for
 * each makeup effect, in left and right pairs for eyes and cheeks, puts them behind a contrast
 * boost in one FilterChain and installs that chain on the FaceTrackingView. The setParams
 * overloads and switchFilter turn product data or UI values into the public EffectsParams fields.
 * updatePoints, run once per tracking result, turns the face points into mask bitmaps, quad
 * vertices and colour averages and pushes them into every filter. setDims has to run after the
 * view's GPU surface has a size and before makeup frames, because every vertex conversion uses the
 * sizes and offsets it stores. Mask geometry, cheek visibility and head angles pass through static
 * state in MaskGenerator, MaskGeneratorOpenCV and VPointsHelper.
 */
package com.selverel.mfaam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.livefacetracking.container.FaceTrackingFaceBox;
import com.selverel.libs.livefacetracking.container.FaceTrackingFacePoints;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;
import com.selverel.libs.livefacetracking.facetracker.mfe.utils.MFEFacePointsHelper;
import com.selverel.libs.livefacetracking.utils.FaceTrackingFacePointsUtil;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.makeup.base.data.ProductsData;
import com.selverel.mfaam.effects.EffectsParams;
import com.selverel.mfaam.effects.GPUImageBlush;
import com.selverel.mfaam.effects.GPUImageBmpPassFilter;
import com.selverel.mfaam.effects.GPUImageBronzer;
import com.selverel.mfaam.effects.GPUImageConcealer;
import com.selverel.mfaam.effects.GPUImageDrawMakeupThreeInput;
import com.selverel.mfaam.effects.GPUImageEyeLash;
import com.selverel.mfaam.effects.GPUImageEyeLiner;
import com.selverel.mfaam.effects.GPUImageEyeShadow;
import com.selverel.mfaam.effects.GPUImageFoundation;
import com.selverel.mfaam.effects.GPUImageHighlighter;
import com.selverel.mfaam.effects.GPUImageLipstick;
import com.selverel.mfaam.effects.GPUImageOffScreen;
import com.selverel.mfaam.effects.MaskGenerator;
import com.selverel.mfaam.effects.MaskGeneratorOpenCV;
import com.selverel.mfaam.nativelink.JNIEffects;
import com.selverel.mfaam.utils.FilterChain;
import com.selverel.mfaam.utils.GeneralUtility;
import com.selverel.mfaam.utils.VPointsHelper;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.BaseImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Most setParams branches replace an EffectsParams object instead of changing it. Code outside
 * this class should read the public params fields again after a setParams call rather than keep
 * references to the old objects.
 */
public class FaceFeatures {
    static final boolean GLOBAL_DEBUG_ENABLE = false;
    static final String TAG = FaceFeatures.class.getSimpleName();
	
    public boolean enableDebug = false;
	/**
	 * When false, a valid, upright frame clears every filter through clearAllFilters instead of
	 * building masks. The point copy and the frame counters are still updated.
	 */
	public boolean enableMakeup = true;
	
	/**
	 * Optional listener. updatePoints checks it for null and, on each frame that builds makeup,
	 * passes it the cheek colour array, which is the same array object every time.
	 */
	public FaceFeatureDelegate faceFeatureDelegate;

    // debug things
    private Bitmap mPointsOverlayBitmap;

    // skin rgb storage
    private float[] mSkinRGBLip;
    /**
     * Cheek colour average: the array handed to MaskGeneratorOpenCV.findAverageCheekColour on each
     * made-up frame, then to the foundation filter and to the delegate.
     */
    private float[] mSkinRGBCheek;
    /**
     * Copy of the cheek average, taken once on the first made-up frame after mFrameCount passes
     * 10. It stays fixed until more than 10 bad frames in a row set it back to null; the next good
     * run then takes a new copy.
     */
    private float[] mReturnableSkinRGB;
    
    // frame controller things
    private boolean mGPUDimensionsInitialized = false;
    
    /**
     * Good frames since the last bad one. It is incremented before the angle check, so a frame
     * with out-of-range angles still counts.
     */
    private int mFrameCount = 0;
    /**
     * Bad frames in a row; every good frame resets it to 0.
     */
    private int mBadFrameCount = 0;
    
    // filters for each effect
    private GPUImageBmpPassFilter mBmpFilter;
    private GPUImageBmpPassFilter mPassFilter;
    
    private GPUImageEyeShadow mRightEyeShadowFilter;
    private GPUImageEyeShadow mLeftEyeShadowFilter;

    private GPUImageBlush mRightBlushFilter;
    private GPUImageBlush mLeftBlushFilter;

    private GPUImageBronzer mRightBronzerFilter;
    private GPUImageBronzer mLeftBronzerFilter;

    private GPUImageConcealer mRightConcealerFilter;
    private GPUImageConcealer mLeftConcealerFilter;

    private GPUImageLipstick mLipstickFilter;
    /**
     * A second GPUImageLipstick instance serves the lip liner, so liner and lipstick keep separate
     * masks, values and enable state.
     */
    private GPUImageLipstick mLiplinerFilter;

    private GPUImageFoundation mFoundationFilter;
    private GPUImageHighlighter mHighlighterFilter;
    private GPUImageEyeLiner mRightEyeLinerFilter;
    private GPUImageEyeLiner mLeftEyeLinerFilter;
    /**
     * Kohl and kajal reuse the eyeliner filter class. In setParams they differ from the liner
     * filters only in style id, colour and params.
     */
    private GPUImageEyeLiner mRightKohlKajalFilter;
    private GPUImageEyeLiner mLeftKohlKajalFilter;
    private GPUImageEyeLash mRightLashFilter;
	private GPUImageEyeLash mLeftLashFilter;

    /**
     * Built once in init from the filters array. setFTVFilterChain hands its filter group to the
     * view, and setFTVPassFilter can swap it for the single pass filter.
     */
    private FilterChain mFilterChain;
    /**
     * Per-effect settings whose tar_r, tar_g, tar_b, scale, sparkle, gamma and enable fields
     * setupFilterColors forwards to the filters. resetFilters and most setParams cases replace
     * these objects.
     */
    public EffectsParams eyeShadowParams;
    public EffectsParams concealerParams;
    public EffectsParams blushParams;
    public EffectsParams bronzerParams;
    public EffectsParams lipstickParams;
    public EffectsParams lipstick2Params;
    public EffectsParams liplinerParams;
    public EffectsParams foundationParams;
    public EffectsParams highlighterParams;
	public EffectsParams linerParams;
    public EffectsParams kohlKajalParams;

    public EffectsParams lipglossParams;
    public EffectsParams mascaraParams;
    
    // contrast boost filter
    private GPUImageContrastFilter mContrastBoostFilter;
    /**
     * Used in two places: as the GPU contrast filter at the head of the chain, and in
     * centerCropCameraFrame for the CPU copy. Both paths therefore take the same factor.
     */
    final private float contrastBoost = 1.051f;
    
    // Filter params
    private float mFaceSmoothingScale;
    private GPUImageOffScreen mGPUImageOffscreen;

    private FaceTrackingView mFaceTrackingView;

    // camera and display dims
    private float mCameraWidth;
    private float mCameraHeight;
    private float mDisplayHeight;
    private float mDisplayWidth;

    // computed view dims
    private float mWidthRatio, mHeightRatio;
    /**
     * The crop of the camera frame that matches the display's aspect, in camera pixels, and its
     * offsets from the camera frame's left and top edges. setDims sets them and every
     * display-to-GPU conversion uses them.
     */
    private float mNewSurfaceWidth, mNewSurfaceHeight;
    private float mXOffset, mYOffset;
	
    /**
     * Current face points as x,y pairs. The array starts as 130 zeros and is replaced by a fresh
     * copy of the converted points on each upright valid frame, so the MaskGenerator calls never
     * work on the caller's array.
     */
    private float[] mFilteredPoints;
	
	/**
	 * Lip colour average, filled alongside mSkinRGBLip by findAverageLipValues. Lip effects shade
	 * from these values and every other effect from the skin values.
	 */
	private float[] mLipRGB;
    
    // vertices to use for drawing makeup
    private float[] mFoundationFinaliseVertices;
    /**
     * Per-frame copies of each mask's eight vertex values, taken in updatePoints after the mask
     * calls. The foundation copy is taken after the highlighter mask call, which is given the same
     * array.
     */
    private float[] mLeftEyeShadowFinaliseVertices;
    private float[] mRightEyeShadowFinaliseVertices;
    private float[] mLeftConcealerFinaliseVertices;
    private float[] mRightConcealerFinaliseVertices;
    private float[] mLeftBlushFinaliseVertices;
    private float[] mRightBlushFinaliseVertices;
    private float[] mLipstickFinaliseVertices;
    private float[] mHighlighterFinaliseVertices;
    private float[] mLeftBronzerFinaliseVertices;
    private float[] mRightBronzerFinaliseVertices;
    
    // drawing masks
    private Bitmap mLeftBlushMask;
    private Bitmap mRightBlushMask;
    private Bitmap mLeftBlushSubtractMask;
    private Bitmap mRightBlushSubtractMask;

    private Bitmap mHighlighterMask;
    private Bitmap mLipstickMask;
    private Bitmap mLipstickMaskTop;
    private Bitmap mLipstickMaskBottom;
	private Bitmap mLipstickSparkleMask;
    private Bitmap mLiplinerMask;
    private Bitmap mFoundationMask;
    private Bitmap mLeftConcealerMask;
    private Bitmap mRightConcealerMask;
    private Bitmap mLeftConcealerTopMask;
    private Bitmap mRightConcealerTopMask;
    private Bitmap mLeftBronzerMask;
    private Bitmap mRightBronzerMask;
    private Bitmap mBlurredFace;
    
    
    // current camera frame
    Bitmap mFrame;

    // divisors that map product values to effect params
    private final float LIPSTICK_AMOUNT_SCALE = 110.0f;
    /**
     * Each divisor turns a product's integer field into a filter value. For example, size 70 over
     * LIPGLOSS_AMOUNT_SCALE 140 gives amount 0.5, and size 58 over EYESHADOW_AMOUNT_SCALE gives
     * 1.0.
     */
    private final float LIPGLOSS_AMOUNT_SCALE = 140.0f;
    private final float LIPSTICK_GLOSS_SCALE = 40.0f;
    private final float LIPLINER_AMOUNT_SCALE = 40.0f;
    private final float LIPLINER_GLOSS_SCALE = 80.0f;
    private final float EYESHADOW_AMOUNT_SCALE = 58.0f;
	private final float EYELINER_AMOUNT_SCALE = 80.0f;
    private final float MASCARA_AMOUNT_SCALE = 64.0f;
    private final float BLUSH_AMOUNT_SCALE = 150.0f;
    private final float BRONZER_AMOUNT_SCALE = 150.0f;
    private final float HIGHLIGHTER_AMOUNT_SCALE = 250.0f;
    private final float CONCEALER_AMOUNT_SCALE = 100.0f;
    private final float FOUNDATION_AMOUNT_SCALE = 125.0f;
    
    /**
     * These divide a foundation product's size to give mFaceSmoothingScale: with size 90,
     * FOUNDATION_SMOOTHING_SCALE gives 1.0 and COMPACT_SMOOTHING_SCALE gives 0.75. subCategory 13
     * gets the fixed MOUSSE_FACE_SMOOTHING instead of a size-based value.
     */
    private final float FOUNDATION_SMOOTHING_SCALE = 90.0f;
    private final float MOUSSE_SMOOTHING_SCALE = 180.0f;
    private final float COMPACT_SMOOTHING_SCALE = 120.0f;
    /**
     * In the subCategory 12 and 16 to 19 branches, RADIANCE_SCALE divides baseValue into the
     * foundation radiance (baseValue 90 gives 0.2) and GLOSS_SCALE divides maxValue into
     * foundation gamma (maxValue 15 gives 0.5).
     */
    private final float RADIANCE_SCALE = 450.0f;
    private final float GLOSS_SCALE = 30.0f;
    
    /**
     * Fixed smoothing amounts. CCC_FACE_SMOOTHING serves subCategories 18 and 19, the
     * black-or-white-tone case in the foundation branch, the default for subCategories 12, 16 and
     * 17, and the subCategory 18 slider. MOUSSE_FACE_SMOOTHING serves subCategory 13.
     */
    private final float CCC_FACE_SMOOTHING = 0.25f;
    private final float MOUSSE_FACE_SMOOTHING = 0.40f;


    // last params
    private boolean mLastEffectCCCream = false;
    /**
     * Order flags for product lists. mLastEffectCCCream records whether the latest face-base
     * product was subCategory 18 or 19, so a later 12, 15, 16 or 17 drops the foundation tone.
     * mLastEffectEyeShadow records whether a coloured eyeshadow came earlier, which stops
     * concealer from also driving the eyeshadow filters.
     */
    private boolean mLastEffectEyeShadow = false;
    
    /**
     * Controller for face features. Call #updatePoints when there's a new set
     * of face points to process.
     * @param faceTrackingView view that renders the filters
     */
	public FaceFeatures(FaceTrackingView faceTrackingView) {
		super();
		
		mFaceTrackingView = faceTrackingView;
		
		// init has to run before loadAssets. loadAssets calls resetFilters, which touches
		// mFoundationFilter, and then sets masks on filters that only init creates.
		init();
		loadAssets();
	}
	
	public void setFaceFeatureDelegate(FaceFeatureDelegate faceFeatureDelegate)
	{
		this.faceFeatureDelegate = faceFeatureDelegate;
	}

    /**
     * Allocates the working arrays and every effect filter, gives the mask-textured filters their
     * texture rotation and builds the FilterChain. Every filter field is null until this has run.
     */
    private void init() {
        mGPUImageOffscreen = new GPUImageOffScreen();
        
        mFilteredPoints = new float[130];
        mLipRGB = new float[3];
        mSkinRGBLip = new float[3];
        mSkinRGBCheek = new float[3];

        // Each quad is four x,y corners, eight floats.
        mLeftEyeShadowFinaliseVertices = new float[8];
        mRightEyeShadowFinaliseVertices = new float[8];
        mLeftConcealerFinaliseVertices = new float[8];
        mRightConcealerFinaliseVertices = new float[8];
        mLipstickFinaliseVertices = new float[8];
        mFoundationFinaliseVertices = new float[8];
        mHighlighterFinaliseVertices = new float[8];
        mLeftBlushFinaliseVertices = new float[8];
        mRightBlushFinaliseVertices = new float[8];
        mLeftBronzerFinaliseVertices = new float[8];
        mRightBronzerFinaliseVertices = new float[8];
        
        mPassFilter = new GPUImageBmpPassFilter();
        // The pass filter keeps Rotation.NORMAL, unlike the mask-textured makeup filters and the
        // bitmap pass filter below, which get ROTATION_90.
        mPassFilter.setRotation(Rotation.NORMAL, true, false);

        BaseImageFilter[] allFilters = new BaseImageFilter[25];
        for (int i = 0; i < allFilters.length; i++) {
            allFilters[i] = new BaseImageFilter();
        }
        
        new BaseImageFilter();
        new BaseImageFilter();
        
        // contrast boost filter
        mContrastBoostFilter = new GPUImageContrastFilter(contrastBoost);
        
        new BaseImageFilter();
        
        // draw on 
        mBmpFilter = new GPUImageBmpPassFilter();
        mRightEyeShadowFilter = new GPUImageEyeShadow();
        mLeftEyeShadowFilter = new GPUImageEyeShadow();
        // The boolean constructor argument is false for every right-side eye filter and true for
        // every left-side one, in liner, kohl and lash alike.
        mRightEyeLinerFilter = new GPUImageEyeLiner(false);
        mLeftEyeLinerFilter = new GPUImageEyeLiner(true);
        mRightKohlKajalFilter = new GPUImageEyeLiner(false);
        mLeftKohlKajalFilter = new GPUImageEyeLiner(true);
        mLipstickFilter = new GPUImageLipstick();

		mLiplinerFilter = new GPUImageLipstick();
		
        mRightBlushFilter = new GPUImageBlush();
        mLeftBlushFilter = new GPUImageBlush();
		
        mFoundationFilter = new GPUImageFoundation();
        mRightBronzerFilter = new GPUImageBronzer();
        mLeftBronzerFilter = new GPUImageBronzer();
		
        mRightLashFilter = new GPUImageEyeLash(false);
		mLeftLashFilter = new GPUImageEyeLash(true);
		
        new BaseImageFilter();
        
        mLeftConcealerFilter = new GPUImageConcealer();
		mRightConcealerFilter = new GPUImageConcealer();

        mHighlighterFilter = new GPUImageHighlighter();

        // One rotation serves every mask texture: setRotation covers the first texture and
        // setRotation2 the second. Foundation, highlighter, the bitmap pass filter and concealer
        // get only the first; liner, kohl and lash filters get neither.
        Rotation bitmapRot = Rotation.ROTATION_90;

        mRightEyeShadowFilter.setRotation(bitmapRot, true, false);
        mLeftEyeShadowFilter.setRotation(bitmapRot, true, false);
        mRightEyeShadowFilter.setRotation2(bitmapRot, true, false);
        mLeftEyeShadowFilter.setRotation2(bitmapRot, true, false);

        mLipstickFilter.setRotation(bitmapRot, true, false);
        mLipstickFilter.setRotation2(bitmapRot, true, false);

        mLiplinerFilter.setRotation(bitmapRot, true, false);
        mLiplinerFilter.setRotation2(bitmapRot, true, false);

        mRightBlushFilter.setRotation(bitmapRot, true, false);
        mLeftBlushFilter.setRotation(bitmapRot, true, false);
        mRightBlushFilter.setRotation2(bitmapRot, true, false);
        mLeftBlushFilter.setRotation2(bitmapRot, true, false);
        
        mRightBronzerFilter.setRotation(bitmapRot, true, false);
        mLeftBronzerFilter.setRotation(bitmapRot, true, false);
        mRightBronzerFilter.setRotation2(bitmapRot, true, false);
        mLeftBronzerFilter.setRotation2(bitmapRot, true, false);
        
        mFoundationFilter.setRotation(bitmapRot, true, false);
		
        mHighlighterFilter.setRotation(bitmapRot, true, false);
        mBmpFilter.setRotation(bitmapRot, true, false);
		
        mLeftConcealerFilter.setRotation(bitmapRot, true, false);
		mRightConcealerFilter.setRotation(bitmapRot, true, false);

        BaseImageFilter[] filters = new BaseImageFilter[] {
        		mContrastBoostFilter,
        		mFoundationFilter,
                mHighlighterFilter, 
                mLipstickFilter, 
                mLiplinerFilter,
                mLeftBlushFilter,
                mRightBlushFilter,
                mLeftBronzerFilter,
                mRightBronzerFilter,
                mLeftEyeShadowFilter,
                mRightEyeShadowFilter,
                mLeftEyeLinerFilter,
                mRightEyeLinerFilter,
                mLeftKohlKajalFilter,
                mRightKohlKajalFilter,
                mLeftLashFilter,
                mRightLashFilter,
                mLeftConcealerFilter,
				mRightConcealerFilter };
        
        // The array order is the order FilterChain receives: contrast boost first, then foundation
        // and highlighter, lips, cheeks, eyes, and concealer last.
        mFilterChain = new FilterChain(filters);
        // Installs the chain on the view right away, so after construction the chain, not the pass
        // filter, is the view's filter.
        setFTVFilterChain();
    }

    /**
     * Puts the makeup chain back on the view. It then re-applies each liner, kohl and lash
     * filter's style using the style id and thickness that filter already stores.
     */
    public void setFTVFilterChain() {
        mFaceTrackingView.setGPUFilter(mFilterChain.getFilterGroup());

        mLeftEyeLinerFilter.setCurrentStyleId(mLeftEyeLinerFilter.getStyleId(), mLeftEyeLinerFilter.getThickness());
        mRightEyeLinerFilter.setCurrentStyleId(mRightEyeLinerFilter.getStyleId(), mRightEyeLinerFilter.getThickness());

        mLeftKohlKajalFilter.setCurrentStyleId(mLeftKohlKajalFilter.getStyleId(), mLeftKohlKajalFilter.getThickness());
        mRightKohlKajalFilter.setCurrentStyleId(mRightKohlKajalFilter.getStyleId(), mRightKohlKajalFilter.getThickness());

        mRightLashFilter.setCurrentStyleId(mRightLashFilter.getCurrentStyleId()[0], true);
        mLeftLashFilter.setCurrentStyleId(mLeftLashFilter.getCurrentStyleId()[0], true);
    }

    /**
     * Swaps the view to the single pass filter. updatePoints still updates the chain's filters in
     * the meantime.
     */
    public void setFTVPassFilter() {
        mFaceTrackingView.setGPUFilter(mPassFilter);
    }

    public void setFTVPassBitmap(Bitmap bitmap) {
        mPassFilter.setBitmap(bitmap);
    }

    /**
     * Arguments come height first. Example: a camera 480 wide by 640 high and a surface of 1080 by
     * 1920 give ratios 0.444 and 0.333. The smaller, 0.333, scales the surface to 360 by 640
     * camera pixels, so the crop sits 60 pixels in from each side and 0 from the top.
     */
    public void setDims(int cameraHeight, int cameraWidth) {
        mCameraHeight = cameraHeight;
        mCameraWidth = cameraWidth;
        mDisplayHeight = mFaceTrackingView.getGPUSurfaceHeight();
        mDisplayWidth = mFaceTrackingView.getGPUSurfaceWidth();

        mWidthRatio = mCameraWidth / mDisplayWidth;
        mHeightRatio = mCameraHeight / mDisplayHeight;
        // Taking the smaller ratio keeps the scaled surface inside the camera frame on both axes,
        // so with positive sizes neither offset is negative.
        float ratio =  Math.min(mWidthRatio, mHeightRatio);

        mNewSurfaceWidth = mDisplayWidth * ratio;
        mNewSurfaceHeight = mDisplayHeight * ratio;
        mXOffset = (mCameraWidth - mNewSurfaceWidth) / 2;
        mYOffset = (mCameraHeight - mNewSurfaceHeight) / 2;

        mGPUDimensionsInitialized = true;
    }

    /**
     * Resets every params field and clears the mask textures that updatePoints replaces. It then
     * loads the fixed cheek, concealer and sparkle masks from assets and gives each filter its
     * starting style, with liner and kohl at scale 0.
     */
    private void loadAssets() {
		
    	resetFilters(); // reset params
        
        // reset filters
        mLeftEyeShadowFilter.setBitmap(null);
        // Lip, foundation, eyeshadow and concealer textures start empty. Several are set again
        // further down, and updatePoints sets the lip and foundation ones on each frame.
        mRightEyeShadowFilter.setBitmap(null);
        mLipstickFilter.setBitmap(null);
        mLiplinerFilter.setBitmap(null);
        mFoundationFilter.setBitmap(null);
        mLeftConcealerFilter.setBitmap(null);
        mRightConcealerFilter.setBitmap(null);
        mLeftEyeShadowFilter.setBitmap2(null);
        mRightEyeShadowFilter.setBitmap2(null);
        mLipstickFilter.setBitmap2(null);
        mLiplinerFilter.setBitmap2(null);
        mFoundationFilter.setBitmap2(null);
        mLeftConcealerFilter.setBitmap2(null);
        mRightConcealerFilter.setBitmap2(null);
        mLipstickFilter.setBitmap3(null);
        mLiplinerFilter.setBitmap3(null);

        // load some bitmaps
        
        try {
	        // A failed load jumps to the catch, leaving that mask and every later one in this
	        // block null, including the flipped right-side masks. The filters below then receive
	        // null.
	        mRightBlushMask = BitmapLoader.loadBitmap("asset://masks/blush_drop_4_right.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        mLeftBlushMask = BitmapLoader.loadBitmap("asset://masks/blush_drop_4_left.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        mLeftBlushSubtractMask = BitmapLoader.loadBitmap("asset://masks/blush_drop_4_sub_left.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        mRightBlushSubtractMask = BitmapLoader.loadBitmap("asset://masks/blush_drop_4_sub_right.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        mRightBronzerMask = BitmapLoader.loadBitmap("asset://masks/bronzerRightMask.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        mLeftBronzerMask = BitmapLoader.loadBitmap("asset://masks/bronzerLeftMask.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        mLeftConcealerMask = BitmapLoader.loadBitmap("asset://masks/concealer_5_left.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        // make right concealer
	        mRightConcealerMask = GeneralUtility.flipBitmap(mLeftConcealerMask);
	        
	        mLipstickSparkleMask = BitmapLoader.loadBitmap("asset://masks/sparkle.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        
	        // concealer top mask
	        mLeftConcealerTopMask = BitmapLoader.loadBitmap("asset://masks/concealer_top_1_left.png",
	        		Bitmap.Config.ARGB_8888, false, -1);
	        mRightConcealerTopMask = GeneralUtility.flipBitmap(mLeftConcealerTopMask);
        
        } catch (IOException e) {
        	// The error is only printed, and construction continues with whatever masks loaded.
        	e.printStackTrace();
        }
        
        // Each cheek filter takes its shape mask as first texture and a subtract mask as second.
        // setupFilterColors sets the subtract value on each frame.
        mLeftBlushFilter.setBitmap(mLeftBlushMask);
        mRightBlushFilter.setBitmap(mRightBlushMask);
        mLeftBlushFilter.setBitmap2(mLeftBlushSubtractMask);
        mRightBlushFilter.setBitmap2(mRightBlushSubtractMask);
            
        // Bronzer reuses the blush subtract masks as its second texture.
        mLeftBronzerFilter.setBitmap(mLeftBronzerMask);
        mRightBronzerFilter.setBitmap(mRightBronzerMask);
        mLeftBronzerFilter.setBitmap2(mLeftBlushSubtractMask);
        mRightBronzerFilter.setBitmap2(mRightBlushSubtractMask);
           
        // Eyeshadow starts at style 0 (setParams may switch it to style 1) and takes the concealer
        // top masks as its second texture.
        mLeftEyeShadowFilter.setStyle(0, true);
        mRightEyeShadowFilter.setStyle(0, false);
        mLeftEyeShadowFilter.setBitmap2(mLeftConcealerTopMask);
        mRightEyeShadowFilter.setBitmap2(mRightConcealerTopMask);
           
        // Eyeliner/kohl/kajal
   		mLeftEyeLinerFilter.setCurrentStyleId(0, 0);
	    // Liner and kohl begin at style 0, thickness 0 and scale 0. updatePoints raises their
	    // scale only while their params are enabled.
	    mRightEyeLinerFilter.setCurrentStyleId(0, 0);
	    mLeftEyeLinerFilter.setScale(0.0f);
	    mRightEyeLinerFilter.setScale(0.0f);
           
        mLeftKohlKajalFilter.setCurrentStyleId(0, 0);
	    mRightKohlKajalFilter.setCurrentStyleId(0, 0);
	    mLeftKohlKajalFilter.setScale(0.0f);
	    mRightKohlKajalFilter.setScale(0.0f);
           
        
        // lashes/mascara
		mLeftLashFilter.setCurrentStyleId(0, true);
	    mRightLashFilter.setCurrentStyleId(0, true);
           
        mLipstickFilter.setBitmap3(mLipstickSparkleMask); //sparkle mask
           
        // concealer
        mLeftConcealerFilter.setBitmap(mLeftConcealerMask);
	    mRightConcealerFilter.setBitmap(mRightConcealerMask);
	}

    /**
     * Replaces mFilteredPoints with a copy sized to the input, so the array length follows the
     * converted point count rather than the initial 130.
     */
    private void updateFilteredPoints(float[] facePoints) {
    	int n = facePoints.length;
    	mFilteredPoints = new float[n];
    	System.arraycopy(facePoints, 0, mFilteredPoints, 0, n);
    }
    
    
	/**
	 * Builds a quad covering a whole camera-sized bitmap in GPU coordinates. Because the bitmap
	 * extends past the crop, its corners fall outside -1..1. Example: width 480, mXOffset 60 and
	 * mNewSurfaceWidth 360 put x at -1.333 and 1.333.
	 */
	private void setBitmapCubeVertices(Bitmap mBitmap) {
        float[] cube = { (-mXOffset * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -((mBitmap.getHeight() - mYOffset) * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
                (-mXOffset * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -(-mYOffset * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
                ((mBitmap.getWidth() - mXOffset) * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -((mBitmap.getHeight() - mYOffset) * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
                ((mBitmap.getWidth() - mXOffset) * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -(-mYOffset * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
        };

        mBmpFilter.setVertexArray(cube);
    }
	
	/**
	 * Shifts maskRect into crop coordinates in place, so the caller's rect changes. It then writes
	 * the corners into cube as left-bottom, left-top, right-bottom, right-top, the same order
	 * setBitmapCubeVertices uses.
	 */
	private void getEyeShadowBoxCubeVertices(float[] cube, RectF maskRect) {
    	if (cube == null) cube = new float[8];
		
    	// remove gpu offsets (draw)
		maskRect.left -= mXOffset;
        maskRect.right -= mXOffset;
        maskRect.top -= mYOffset;
        maskRect.bottom -= mYOffset;
        
        cube[0] = (maskRect.left * 2 - mNewSurfaceWidth) / mNewSurfaceWidth;
        cube[1] = -(maskRect.bottom * 2 - mNewSurfaceHeight) / mNewSurfaceHeight;
        
        cube[2] = (maskRect.left * 2 - mNewSurfaceWidth) / mNewSurfaceWidth;
        cube[3] = -(maskRect.top * 2 - mNewSurfaceHeight) / mNewSurfaceHeight;
        
        cube[4] = (maskRect.right * 2 - mNewSurfaceWidth) / mNewSurfaceWidth;
        cube[5] = -(maskRect.bottom * 2 - mNewSurfaceHeight) / mNewSurfaceHeight;
        
        cube[6] = (maskRect.right * 2 - mNewSurfaceWidth) / mNewSurfaceWidth;
        cube[7] = -(maskRect.top * 2 - mNewSurfaceHeight) / mNewSurfaceHeight;
    }
    
	// transform coords of vertices from display coordinates
	// to GPU coordinates (subsequently used to draw)
	private void transformDisplayCoordsToGPUVertices(float[] inputArray, float[] outputArray) {

        // Each x,y pair is shifted into the crop and scaled to -1..1, with y flipped so the crop's
        // top is +1. Example: offsets 60 and 0 with a 360 by 640 crop map (60,0) to (-1,1),
        // (240,320) to (0,0) and (420,640) to (1,-1). outputArray needs at least as many entries
        // as inputArray.
        for (int i = 0; i < inputArray.length; i += 2) {

            outputArray[i] = (inputArray[i] - mXOffset) * 2 - mNewSurfaceWidth;
            outputArray[i] /= mNewSurfaceWidth;
            outputArray[i+1] = -((inputArray[i+1] - mYOffset) * 2 - mNewSurfaceHeight);
            outputArray[i+1] /= mNewSurfaceHeight;
        }
    }
    
	// transform coords of vertices from display coordinates
	// to texture coordinates
	private float[] transformDisplayCoordsToTexture(float[] inputArray) {
		// Unlike the GPU conversion, this uses the full camera size and no offsets, giving
		// coordinates that span the whole frame. The output always has 8 entries, so inputs must
		// hold at most 8 values. Example: camera width 480 maps x 240 to 0 and x 480 to 1.
		float[] outputArray = new float[8];
        for (int i = 0; i < inputArray.length; i += 2) {

            outputArray[i] = inputArray[i] * 2.f - mCameraWidth;
            outputArray[i] /= mCameraWidth;
            outputArray[i+1] = -(inputArray[i+1] * 2 - mCameraHeight);
            outputArray[i+1] /= mCameraHeight;
        }
        return outputArray;
    }

	/**
	 * Converts the display-coordinate corners into a new array before configuring the filter, so
	 * the caller's array stays in display coordinates. This matters because updatePoints passes
	 * foundationVertices and lipstickCube to later filters and copies them afterwards.
	 */
	private void setupFilterVertices(Bitmap bitmap, float[] vertices, 
			GPUImageDrawMakeupThreeInput makeupFilter, 
			EffectsParams params, 
			MakeupType effectType) {
		
		float[] newVertices = new float[vertices.length];
		transformDisplayCoordsToGPUVertices(vertices, newVertices);
		setupFilterColors(bitmap, newVertices, makeupFilter, params, effectType);
	}

    /**
     * Render params for a given filter.
     *
     * @param bitmap mask bitmap for the filter
     * @param vertices GPU vertices for the filter
     * @param makeupFilter filter to set up
     * @param params effect params
     * @param effectType effect type
     */
	private void setupFilterColors(Bitmap bitmap, float[] vertices, 
			GPUImageDrawMakeupThreeInput makeupFilter, 
			EffectsParams params, 
			MakeupType effectType) {
		
    	// set the bitmap for the filter 
        if (effectType != MakeupType.BLUSH 
        		&& effectType != MakeupType.BRONZER 
        		&& effectType != MakeupType.EYESHADOW
        		&& effectType != MakeupType.CONCEALER
        		&& effectType != MakeupType.LIPSTICK2) {
        	
            // Blush, bronzer, eyeshadow, concealer and LIPSTICK2 keep the main texture they
            // already hold (loadAssets sets the cheek and concealer ones), so the bitmap argument
            // is not set as their main texture. For LIPSTICK2 it goes to the second texture below.
            makeupFilter.setBitmap(bitmap);
            
        }

        // set the filter enable
        // ---------------------
    	if (params.enable) {
    		// params.enable decides on or off first. The cheek checks below can still switch a
    		// cheek or concealer filter off, so a false visibility flag overrides an enabled
    		// param.
    		makeupFilter.enableFilter();
            
    	} else {
    		makeupFilter.disableFilter();
            
    	}
    	
    	// need to scale x,y by rotation scale factor for cheek effects
        // ------------------------------------------------------------
    	float rotationScale = 1.0f; // default
    	// Cheek filters divide their scale by a per-side value from MaskGenerator and get a
    	// subtract value. Bronzer filters go through the same GPUImageBlush cast, which succeeds
    	// only if GPUImageBronzer is a GPUImageBlush. Example: scale 0.5 with rotation scale 0.8
    	// passes 0.625.
    	if (makeupFilter == mLeftBlushFilter || makeupFilter == mLeftBronzerFilter) {
    		rotationScale = MaskGenerator.leftBlushRotationScale;
    		((GPUImageBlush) makeupFilter).setSubtract(MaskGenerator.negLeftRotationScale);
    		
    		if (!MaskGenerator.enableCheekLeft) makeupFilter.disableFilter();
    		
    	} else if (makeupFilter == mRightBlushFilter || makeupFilter == mRightBronzerFilter) {
    		rotationScale = MaskGenerator.rightBlushRotationScale;
    		((GPUImageBlush) makeupFilter).setSubtract(MaskGenerator.negRightRotationScale);
    		
    		if (!MaskGenerator.enableCheekRight) makeupFilter.disableFilter();
    		
    	} else if (makeupFilter == mLeftConcealerFilter) {
    		// Concealer uses the blush rotation scale and the cheek visibility flags but gets no
    		// subtract value.
    		rotationScale = MaskGenerator.leftBlushRotationScale;
    		if (!MaskGenerator.enableCheekLeft) mLeftConcealerFilter.disableFilter();
    		
    	} else if (makeupFilter == mRightConcealerFilter) {
    		rotationScale = MaskGenerator.rightBlushRotationScale;
    		if (!MaskGenerator.enableCheekRight) mRightConcealerFilter.disableFilter();
    		
    	} 
    	
    	// set vertices for the filter 
        // ---------------------------
        makeupFilter.setVertexArray(vertices);

        // check skin tone and lip colour
        // ------------------------------
        float redAvg = 0.0f, greenAvg = 0.0f, blueAvg = 0.0f;
        // Both colour sets stay 0 unless the skin and lip arrays exist. init allocates both, so
        // normally they hold whatever findAverageLipValues last wrote into them.
        float lipRed = 0.0f, lipGreen = 0.0f, lipBlue = 0.0f;
        if (mSkinRGBLip != null) {

            if (mLipRGB != null) {
                redAvg = mSkinRGBLip[0];
                greenAvg = mSkinRGBLip[1];
                blueAvg = mSkinRGBLip[2];
                
                //lip stick
                lipRed = mLipRGB[0];
                lipGreen = mLipRGB[1];
                lipBlue = mLipRGB[2];
   			}
        }
		
		// Each branch passes the base colour, its largest channel and its mean, plus the params
		// and the rotation-adjusted scale. Example: skin 0.8, 0.6, 0.5 passes max 0.8 and mean
		// about 0.633.
		switch (effectType) { 
		case LIPSTICK:
		case LIPGLOSS:
            // Lipstick and gloss write to mLipstickFilter whichever filter was passed, and shade
            // from the lip colour rather than the skin colour.
            mLipstickFilter.setValues(lipRed, lipGreen, lipBlue, 
    				Math.max(Math.max(lipRed, lipGreen), lipBlue),
    				params.tar_r, params.tar_g, params.tar_b,
    				params.sparkle,
    				params.scale / rotationScale,
    				params.gamma,
    				(lipRed + lipGreen + lipBlue) / 3);
            
            // Removes any bottom-lip mask left from an earlier frame. In a two-tone frame
            // updatePoints runs LIPSTICK before LIPSTICK2, so this clear comes before the bottom
            // mask is set.
            mLipstickFilter.setBitmap2(null);
			
			break;
		case LIPSTICK2:
			new EffectsParams();
			
            // The bottom-lip values go through setValues2, so the top-lip values from the LIPSTICK
            // call in the same frame remain.
            mLipstickFilter.setValues2(lipRed, lipGreen, lipBlue, 
    				Math.max(Math.max(lipRed, lipGreen), lipBlue),
    				params.tar_r, params.tar_g, params.tar_b,
    				params.sparkle,
    				params.scale / rotationScale,
    				params.gamma,
    				(lipRed + lipGreen + lipBlue) / 3);
            
            mLipstickFilter.setBitmap2(bitmap); // bitmap2 for lipstick holds shader mask
			
			break;
		case LIPLINER:
			// Liner always writes to mLiplinerFilter and clears its second texture, leaving only
			// its main mask.
			mLiplinerFilter.setValues(lipRed, lipGreen, lipBlue, Math.max(Math.max(lipRed, lipGreen), lipBlue),
					params.tar_r, 
					params.tar_g, params.tar_b,
					params.sparkle, params.scale / rotationScale,
					params.gamma, (lipRed + lipGreen + lipBlue) / 3);
			
	        
    		mLiplinerFilter.setBitmap2(null);
			
			break;
		case KOHL_KAJAL:
		case CONCEALER:
		case BLUSH:
		case BRONZER:
		case FOUNDATION:
		case HIGHLIGHTER:
		case EYELINER:
		case CC_CREAM:
		case EYESHADOW:
		case MASCARA:
			// Every non-lip effect shades from the skin colour sampled near the lips, passed to
			// whichever filter was given.
			makeupFilter.setValues(redAvg, greenAvg, blueAvg, 
					Math.max(Math.max(redAvg, greenAvg), blueAvg),
					params.tar_r, params.tar_g, params.tar_b,
					params.sparkle, params.scale / rotationScale, params.gamma,
					(redAvg + greenAvg + blueAvg) / 3);
			break;
		// PRIMER, the only constant not listed, gets enable and vertices but no colour values.
		default:
			break;
		}
	}

	// clear masks, and set empty cube vertices
	// ----------------------------------------
	private void clearAllFilters() {

        // Puts a zeroed quad on every mask filter, sets liner, kohl and lash scale to 0 and
        // empties the lip, foundation and highlighter textures. Enable flags and params are left
        // as they are, so the next made-up frame sets vertices and textures again from the same
        // params.
        float[] emptyCube = new float[8];

        mRightEyeShadowFilter.setVertexArray(emptyCube);
        mLeftEyeShadowFilter.setVertexArray(emptyCube);
        mLipstickFilter.setVertexArray(emptyCube);
        mLiplinerFilter.setVertexArray(emptyCube);
        mRightBlushFilter.setVertexArray(emptyCube);
        mLeftBlushFilter.setVertexArray(emptyCube);
        mRightBronzerFilter.setVertexArray(emptyCube);
        mLeftBronzerFilter.setVertexArray(emptyCube);
        mLeftConcealerFilter.setVertexArray(emptyCube);
		mRightConcealerFilter.setVertexArray(emptyCube);
        mFoundationFilter.setVertexArray(emptyCube);
        mHighlighterFilter.setVertexArray(emptyCube);
		
		mLeftEyeLinerFilter.setScale(0);
		mRightEyeLinerFilter.setScale(0);
		
		mLeftKohlKajalFilter.setScale(0);
		mRightKohlKajalFilter.setScale(0);
		
		mRightLashFilter.setScale(0);
		mLeftLashFilter.setScale(0);

        mLipstickFilter.setBitmap(null);
        mLipstickFilter.setBitmap2(null);
        mLiplinerFilter.setBitmap(null);
        mLiplinerFilter.setBitmap2(null);
        mFoundationFilter.setBitmap(null);
        mFoundationFilter.setBitmap2(null);
        mHighlighterFilter.setBitmap(null);
        mHighlighterFilter.setBitmap2(null);

    }

    /**
     * Make sure that all the points lie within the frame.
     * @param fr FaceTrackingResult to validate
     * @return true if the result is valid and all points are inside the frame
     */
	private boolean facePointsInFrame(FaceTrackingResult fr) {
        // Returns true only when the tracker marks the result valid and every point lies within
        // the frame's width and height.
        if (fr.isFaceTrackResultValid() &&
                FaceTrackingFacePointsUtil.pointsInFrame(fr.facePoints.data,
                        fr.frame.width, fr.frame.height))
            return true;

        return false;
	}

    /**
     * Updates all filters from a new tracking result.
     *
     * @param fr face tracking result for the current frame
     */
    public void updatePoints(FaceTrackingResult fr) {

        // pts stays null when the result is invalid or any point falls outside the frame, which
        // sends the frame to the bad-frame branch.
        float[] pts = null;

        // Points are converted into the layout the mask code reads with toVisagePoints, using the
        // face box and the face rotation.
        if (fr.isFaceTrackResultValid() && facePointsInFrame(fr)) {
            pts = MFEFacePointsHelper.toVisagePoints(fr.facePoints.data, fr.faceBox.toIntArray(),
                    fr.faceRotation.faceRotation);
        }

        float[] faceAngles;
        byte[] pixels;
        int width, height;

        // A good frame. The counters update here, but makeup changes only if all three angles are
        // within ±π; otherwise every filter keeps the previous frame's state.
        if (pts != null && fr.isFaceTrackResultValid()) {
            faceAngles = fr.faceRotation.faceRotation;
            pixels = fr.frame.data;
            width = fr.frame.width;
            height = fr.frame.height;

            Log.d("MAKEUPCAM", "frame dims: " + width + "," + height);
            Log.d("MAKEUPCAM", "camera dims: " + mCameraWidth + "," + mCameraHeight);

            mBadFrameCount = 0;
            mFrameCount++;

            // ignore bad face angles
            if (Math.abs(faceAngles[0]) < Math.PI &&
                    Math.abs(faceAngles[1]) < Math.PI &&
                    Math.abs(faceAngles[2]) < Math.PI)
            {
                // update angle value in VPointsHelper (roll is negated)
                VPointsHelper.angles = faceAngles;
                // VPointsHelper.angles now refers to the same array as
                // fr.faceRotation.faceRotation, so negating element 2 also changes it in the
                // tracking result.
                VPointsHelper.angles[2] = -VPointsHelper.angles[2];

                // update face points
                updateFilteredPoints(pts);

                if(enableDebug != false) {

                }
                // The bitmap pass filter's texture is cleared on every upright good frame.
                mBmpFilter.setBitmap(null);

                // run the faceFeatures routine
                if(enableMakeup) {

                    // The bitmap is reused across frames and allocated again whenever the
                    // frame dimensions change.
                    if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height)
                        mFrame = BitmapLoader.createBitmap(width, height,
                                Bitmap.Config.ARGB_8888);

                    // Fills the reused mFrame from the tracker's pixel bytes. Every colour average
                    // and the blurred face below sample this bitmap or its half-size copy.
                    JNIEffects.jniConvertBGRByteArrayToBitmap(mFrame, pixels);

                    // half-size frame used for the blurred face
                    Bitmap blurredBitmap = Bitmap.createScaledBitmap(mFrame,
                            mFrame.getWidth() / 2, mFrame.getHeight() / 2,
                            true);

                    // get cheekbox
                    MaskGenerator.updateCheekBox(mFilteredPoints);
                    // Each update call takes this frame's points and runs before the get calls for
                    // that box, which take only a side flag. setupFilterColors reads
                    // MaskGenerator's cheek rotation and visibility values later in the same
                    // frame.
                    float[] leftCheekCube = MaskGenerator.getCheekBox(true);
                    float[] rightCheekCube = MaskGenerator.getCheekBox(false);
                    
                    // get eyeshadowbox
                    MaskGenerator.updateEyeBox(mFilteredPoints);
                    float[] leftEyeShadowBoxCubes = MaskGenerator.getEyeBox(true);
                    float[] rightEyeShadowBoxCubes = MaskGenerator.getEyeBox(false);
                    
                    // get concealer box
                 	MaskGenerator.updateConcealerBox(mFilteredPoints);
                 	float[] leftConcealerVerts = MaskGenerator.getConcealerBox(true);
                 	float[] rightConcealerVerts = MaskGenerator.getConcealerBox(false);

                    // get lipstick vertices
                    float[] lipstickCube = new float[8];
                    // getLipstickVertices returns the lip mask and is given lipstickCube. The same
                    // array goes to the liner and two-tone mask calls, and the lipstick, gloss and
                    // liner filters are all set up from it.
                    mLipstickMask = MaskGenerator.getLipstickVertices(mFilteredPoints, lipstickCube, mDisplayWidth, mDisplayHeight);
            		mLipstickFilter.setLipstickSparkleTextureVertices(0);

                    // lip liner
                    mLiplinerMask = MaskGenerator.getLiplinerVertices(mFilteredPoints, lipstickCube, mDisplayWidth, mDisplayHeight);
                    mLiplinerFilter.setLipstickSparkleTextureVertices(0);
                    
        			// get lipstick values
        			MaskGeneratorOpenCV.findAverageLipValues(mFrame, mFilteredPoints, mLipRGB, mSkinRGBLip);
        			
        			// Cheek colour average for the foundation filter and the delegate.
        			MaskGeneratorOpenCV.findAverageCheekColour(mFrame, mFilteredPoints, mSkinRGBCheek);
        			mFoundationFilter.setSkinAvgCheek(mSkinRGBCheek);

                    // pass skin tone to the delegate
        			if (faceFeatureDelegate != null) {
						faceFeatureDelegate.storeSkinToneData(mSkinRGBCheek);
					}

                    // mFrameCount counts from 1 after a bad frame, so this first holds on the 11th
                    // good frame in a row.
                    if (mFrameCount > 10 && mReturnableSkinRGB == null) {
                    	mReturnableSkinRGB = new float[mSkinRGBCheek.length];
                    	System.arraycopy(mSkinRGBCheek, 0, mReturnableSkinRGB, 0, mReturnableSkinRGB.length);
                    	Log.d("MAKEUPCAM", "returnableSkinRGB: " + mReturnableSkinRGB[0] + " " + mReturnableSkinRGB[1] + " " + mReturnableSkinRGB[2]);
                    }

                    // get foundation face mask
                    float[] foundationVertices = new float[8];
                    // The foundation mask call is given foundationVertices, which then drives the
                    // blurred-face texture coordinates, the foundation and highlighter setup and
                    // the stored foundation copy.
                    mFoundationMask = MaskGenerator.getFoundationVertices(mFilteredPoints, foundationVertices, mDisplayWidth, mDisplayHeight);
                    // The blurred face comes from the half-size frame, with height passed before
                    // width. It becomes the second texture of both foundation and highlighter.
                    mBlurredFace = MaskGeneratorOpenCV.getBlurredFace(mFilteredPoints, height, width, blurredBitmap);

                    mFoundationFilter.setBitmap2(mBlurredFace);
                    float blurScale = mFaceSmoothingScale;

                    // Foundation blur strength is mFaceSmoothingScale from the foundation
                    // setParams paths. The highlighter below uses blur 0 on the same blurred face.
                    mFoundationFilter.setBlur(blurScale); 
                    
                    // Shader coordinates set from blurred face
                    float[] faceCube = null;
                    // Texture coordinates for the blurred face come from the same corners mapped
                    // over the full camera frame rather than the crop, and are reused for the
                    // highlighter.
                    faceCube = transformDisplayCoordsToTexture(foundationVertices);
        			mFoundationFilter.setTexture2Vertices(faceCube);
        			
                    setupFilterVertices(mFoundationMask, foundationVertices, mFoundationFilter, foundationParams, MakeupType.FOUNDATION);
                    
                	// get highlighter mask on top of foundation
                    mHighlighterMask = MaskGenerator.getHighlighterVertices(mFilteredPoints, foundationVertices, mDisplayWidth, mDisplayHeight);

                    mHighlighterFilter.setBitmap2(mBlurredFace);
                    mHighlighterFilter.setBlur(0.0f);

                    mHighlighterFilter.setTexture2Vertices(faceCube);
                    setupFilterVertices(mHighlighterMask, foundationVertices, mHighlighterFilter, highlighterParams, MakeupType.HIGHLIGHTER);

                    // keep the final mask vertices
                    System.arraycopy(foundationVertices, 0, mFoundationFinaliseVertices, 0, 8);
                    // The copies keep this frame's display-coordinate vertices;
                    // setupFilterVertices converts its own copies, so these stay unconverted.
                    System.arraycopy(lipstickCube, 0, mLipstickFinaliseVertices, 0, 8);
                    System.arraycopy(leftConcealerVerts, 0, mLeftConcealerFinaliseVertices, 0, 8);
                    System.arraycopy(rightConcealerVerts, 0, mRightConcealerFinaliseVertices, 0, 8);
                    System.arraycopy(leftCheekCube, 0, mLeftBlushFinaliseVertices, 0, 8);
                    System.arraycopy(rightCheekCube, 0, mRightBlushFinaliseVertices, 0, 8);
                    System.arraycopy(leftCheekCube, 0, mLeftBronzerFinaliseVertices, 0, 8);
                    System.arraycopy(rightCheekCube, 0, mRightBronzerFinaliseVertices, 0, 8);
                    System.arraycopy(leftEyeShadowBoxCubes, 0, mLeftEyeShadowFinaliseVertices, 0, 8);
                    System.arraycopy(rightEyeShadowBoxCubes, 0, mRightEyeShadowFinaliseVertices, 0, 8);

	           		// render (using supplied masks and params)
	           		// --------------------------------------
	           		setupFilterVertices(null, leftCheekCube, mLeftBlushFilter, blushParams, MakeupType.BLUSH);
	           		// Cheek and eyeshadow filters get null here and keep the masks they already
	           		// hold; see setupFilterColors.
	           		setupFilterVertices(null, rightCheekCube, mRightBlushFilter, blushParams, MakeupType.BLUSH);
	           		setupFilterVertices(null, leftCheekCube, mLeftBronzerFilter, bronzerParams, MakeupType.BRONZER);
	           		setupFilterVertices(null, rightCheekCube, mRightBronzerFilter, bronzerParams, MakeupType.BRONZER);
	           		setupFilterVertices(null, leftEyeShadowBoxCubes, mLeftEyeShadowFilter, eyeShadowParams, MakeupType.EYESHADOW);
	           		setupFilterVertices(null, rightEyeShadowBoxCubes, mRightEyeShadowFilter, eyeShadowParams, MakeupType.EYESHADOW);
    		

                    // Lashes follow the eye points from MaskGenerator. Turning mascara off resets
                    // the lash grid and zeroes the scale instead of calling disableFilter.
                    if(mascaraParams.enable) {
                        final float[] leftEyePointsArray = MaskGenerator.getEyePoints(true);
                        final float[] rightEyePointsArray = MaskGenerator.getEyePoints(false);
                        
			            // Lash and kohl filters get the crop size and offsets truncated to ints,
			            // while the liner filters get them as floats.
			            mRightLashFilter.updateWithTrackingData(rightEyePointsArray, (int)mNewSurfaceWidth, (int)mNewSurfaceHeight, (int)mXOffset, (int)mYOffset);
						mLeftLashFilter.updateWithTrackingData(leftEyePointsArray, (int)mNewSurfaceWidth, (int)mNewSurfaceHeight, (int)mXOffset, (int)mYOffset);
						mRightLashFilter.setScale(mascaraParams.scale);
						mLeftLashFilter.setScale(mascaraParams.scale);
					} else {
						mRightLashFilter.resetGrid();
						mLeftLashFilter.resetGrid();
						mRightLashFilter.setScale(0.0f);
						mLeftLashFilter.setScale(0.0f);
					}

                    // skin colour over the lips for eye liner shading
                    float redAvg = 0.0f;
                    float greenAvg = 0.0f;
                    float blueAvg = 0.0f;
                    if (mSkinRGBLip != null) {
			            if (mLipRGB != null) {
			                redAvg = mSkinRGBLip[0];
			                greenAvg = mSkinRGBLip[1];
			                blueAvg = mSkinRGBLip[2];
			            }
			        }
	           		// liner
	           		if(linerParams.enable) {
                        // The liner is redrawn from the eye points only while enabled. Otherwise
                        // its grid is reset, its scale zeroed and the filter disabled.
                        final float[] leftEyePointsArray = MaskGenerator.getEyePoints(true);
                        final float[] rightEyePointsArray = MaskGenerator.getEyePoints(false);
                        
                        mRightEyeLinerFilter.updateWithTrackingData(rightEyePointsArray, mNewSurfaceWidth, mNewSurfaceHeight, mXOffset, mYOffset);
					    mLeftEyeLinerFilter.updateWithTrackingData(leftEyePointsArray, mNewSurfaceWidth, mNewSurfaceHeight, mXOffset, mYOffset);
					    mRightEyeLinerFilter.setScale(linerParams.scale);
					    mLeftEyeLinerFilter.setScale(linerParams.scale);
	           			// Liner shading uses the skin colour near the lips, its largest channel, a
	           			// fixed 2.0 and its mean.
	           			mRightEyeLinerFilter.setValues(redAvg, greenAvg, blueAvg,
								Math.max(Math.max(redAvg, greenAvg), blueAvg), 2.0f, (redAvg + greenAvg + blueAvg) / 3);
            	        mLeftEyeLinerFilter.setValues(redAvg, greenAvg, blueAvg,
	           					Math.max(Math.max(redAvg, greenAvg), blueAvg), 2.0f, (redAvg + greenAvg + blueAvg) / 3);
					    mRightEyeLinerFilter.enableFilter();
					    mLeftEyeLinerFilter.enableFilter();
	           		} else {
	           			mRightEyeLinerFilter.resetGrid();
					    mLeftEyeLinerFilter.resetGrid();
					    mRightEyeLinerFilter.setScale(0.0f);
					    mLeftEyeLinerFilter.setScale(0.0f);
	           			mRightEyeLinerFilter.disableFilter();
					    mLeftEyeLinerFilter.disableFilter();
	           		}
	           		
	           		// Kohl and kajal follow the liner's steps with their own params and filters,
	           		// and log their state on every made-up frame.
	           		if(kohlKajalParams.enable) {
                        final float[] leftEyePointsArray = MaskGenerator.getEyePoints(true);
                        final float[] rightEyePointsArray = MaskGenerator.getEyePoints(false);
                        
                        mRightKohlKajalFilter.updateWithTrackingData(rightEyePointsArray, (int)mNewSurfaceWidth, (int)mNewSurfaceHeight, (int)mXOffset, (int)mYOffset);
					    mLeftKohlKajalFilter.updateWithTrackingData(leftEyePointsArray, (int)mNewSurfaceWidth, (int)mNewSurfaceHeight, (int)mXOffset, (int)mYOffset);
					    mRightKohlKajalFilter.setScale(kohlKajalParams.scale);
					    mLeftKohlKajalFilter.setScale(kohlKajalParams.scale);
	        			mRightKohlKajalFilter.setValues(redAvg, greenAvg, blueAvg,
	        					Math.max(Math.max(redAvg, greenAvg), blueAvg), 2.0f, (redAvg + greenAvg + blueAvg) / 3);
            	        mLeftKohlKajalFilter.setValues(redAvg, greenAvg, blueAvg,
	        					Math.max(Math.max(redAvg, greenAvg), blueAvg), 2.0f, (redAvg + greenAvg + blueAvg) / 3);
            	        mRightKohlKajalFilter.enableFilter();
					    mLeftKohlKajalFilter.enableFilter();
            	        Log.d(TAG, "kholKajal enabled");
	           		} else {
	           			mRightKohlKajalFilter.resetGrid();
					    mLeftKohlKajalFilter.resetGrid();
					    mRightKohlKajalFilter.setScale(0.0f);
					    mLeftKohlKajalFilter.setScale(0.0f);
	           			mRightKohlKajalFilter.disableFilter();
					    mLeftKohlKajalFilter.disableFilter();
	           			Log.d(TAG, "kholKajal disabled");
	           		}

                    // get concealer
               		setupFilterVertices(null, leftConcealerVerts, mLeftConcealerFilter, concealerParams, MakeupType.CONCEALER);
               		// Concealer filters get null and keep the masks loadAssets set.
               		setupFilterVertices(null, rightConcealerVerts, mRightConcealerFilter, concealerParams, MakeupType.CONCEALER);
	           		
	           		// lipstick
	           		if (lipglossParams.enable) {
	           			// An enabled gloss takes the lip filter, and lipstick params are not
	           			// applied that frame. Otherwise lipstick runs as one tone, or as separate
	           			// top and bottom masks when two-tone is set.
	           			setupFilterVertices(mLipstickMask, lipstickCube, mLipstickFilter, lipglossParams, MakeupType.LIPGLOSS);
					} else {
						if (!mLipstickFilter.mIsTwoTone) {
							setupFilterVertices(mLipstickMask, lipstickCube, mLipstickFilter, lipstickParams, MakeupType.LIPSTICK);
						} else {
							// two tone: separate top and bottom lip masks
				            mLipstickMaskTop = MaskGenerator.getLipstickVerticesTop(mFilteredPoints,  lipstickCube, mDisplayWidth, mDisplayHeight);
				            mLipstickMaskBottom = MaskGenerator.getLipstickVerticesBottom(mFilteredPoints,  lipstickCube, mDisplayWidth, mDisplayHeight);
							// Both halves configure mLipstickFilter. The LIPSTICK call sets the
							// top mask and values and clears the second texture; then LIPSTICK2
							// sets the bottom values and mask. Because LIPSTICK2 runs last,
							// lipstick2Params.enable decides whether the filter ends up enabled.
							setupFilterVertices(mLipstickMaskTop, lipstickCube, mLipstickFilter, lipstickParams, MakeupType.LIPSTICK);
							setupFilterVertices(mLipstickMaskBottom, lipstickCube, mLipstickFilter, lipstick2Params, MakeupType.LIPSTICK2);
						}
					}
	           		
	           		// lipliner
	           		setupFilterVertices(mLiplinerMask , lipstickCube, mLiplinerFilter, liplinerParams, MakeupType.LIPLINER);
	           		
	           	} else {
                    // With makeup off, every upright good frame clears the filters.
                    clearAllFilters();
                }
            }
            	
        } else {

            // reset to identify skin RGB
            MaskGeneratorOpenCV.LPF.resetFilter();

            // Any rejected frame leaves every mask filter with a zeroed quad and no lip or face
            // textures.
            clearAllFilters();
            mBadFrameCount++;

            // make sure valid value is returned (for brightness calculation)
            if (mBadFrameCount > 10 && mReturnableSkinRGB != null) {
            	// More than 10 bad frames in a row drop the skin snapshot, so a new one is taken
            	// after the next 11 good frames.
            	Log.d("MAKEUPCAM","Reset skin RGB");
            	mReturnableSkinRGB = null;
            }
            // Any bad frame restarts the good-frame count.
            mFrameCount = 0;
            Log.d("MAKEUPCAM","face feature update point result invalid");
        }
    }

    /**
     * The MFE points that follow the detector's FacePoints2 slots, as groups (first, last point), each moved by the
     * affine map that takes three of its points (the middle of two MFE points) onto three slots (the middle of two):
     * the whole face after the outer eye corners and the mouth corners, then each brow, each eye and the lips.
     */
    private static final int[][] POINTS2_GROUPS = {
            {0, 67, 36, 36, 0, 0, 45, 45, 6, 6, 48, 54, 14, 18},
            {17, 21, 17, 17, 8, 8, 21, 21, 10, 10, 37, 38, 1, 1},
            {22, 26, 22, 22, 11, 11, 26, 26, 13, 13, 43, 44, 5, 5},
            {36, 41, 36, 36, 0, 0, 39, 39, 2, 2, 37, 38, 1, 1},
            {42, 47, 42, 42, 4, 4, 45, 45, 6, 6, 43, 44, 5, 5},
            {48, 67, 48, 48, 14, 14, 54, 54, 18, 18, 51, 51, 16, 16},
    };

    /** The tracked result with its face moved onto the detector's points (a chosen face, or ADJUST's corrections). */
    public static FaceTrackingResult withPoints(FaceTrackingResult fr, FacePoints2 points) {
        // Invalid results come back unchanged. Each POINTS2_GROUPS row holds the first and last
        // point, then three anchors of four numbers each: two MFE indexes averaged for the source
        // and two FacePoints2 slots averaged for the target. In the first row, MFE 36 goes to slot
        // 0, MFE 45 to slot 6, and the middle of MFE 48 and 54 to the middle of slots 14 and 18.
        if (!fr.isFaceTrackResultValid()) return fr;
        float[] mfe = fr.facePoints.data, moved = mfe.clone(), src = new float[6], dst = new float[6];
        Matrix m = new Matrix();
        for (int[] g : POINTS2_GROUPS) {
            // a steps by 4 through the three anchors, starting after the range pair, while i steps
            // by 2 through the three x,y pairs of src and dst.
            for (int i = 0, a = 2; i < 6; i += 2, a += 4) {
                src[i] = (mfe[2 * g[a]] + mfe[2 * g[a + 1]]) / 2;
                src[i + 1] = (mfe[2 * g[a] + 1] + mfe[2 * g[a + 1] + 1]) / 2;
                dst[i] = (points.getPoint(g[a + 2]).x + points.getPoint(g[a + 3]).x) / 2;
                dst[i + 1] = (points.getPoint(g[a + 2]).y + points.getPoint(g[a + 3]).y) / 2;
            }
            // Three point pairs define the affine map for this group.
            m.setPolyToPoly(src, 0, dst, 0, 3);
            // Each call reads from the untouched mfe array and writes into moved, and mapPoints
            // takes float offsets, hence 2 * g[0]. Later rows overwrite the whole-face result for
            // brows, eyes and lips, so the whole-face row has to stay first. Example: the lip row
            // maps the 20 points from 48 to 67.
            m.mapPoints(moved, 2 * g[0], mfe, 2 * g[0], g[1] - g[0] + 1);
        }
        // The face box is rebuilt around the moved points, with left and top truncated by the int
        // cast and right and bottom rounded up.
        RectF box = GeneralUtility.getBoundingBoxImproved(moved);
        // The copy keeps the input's other fields, and only points and box are replaced. fr's own
        // point array is only read, since moved is a clone.
        FaceTrackingResult result = fr.shallowCopy();
        result.facePoints = new FaceTrackingFacePoints(moved);
        result.faceBox = new FaceTrackingFaceBox(new int[] {(int) box.left, (int) box.top, (int) Math.ceil(box.right), (int) Math.ceil(box.bottom)});
        return result;
    }

	public boolean getDimsInit() {
		return this.mGPUDimensionsInitialized;
	}

    // reset regular params
	// --------------------
	public void resetFilters() {
		// Replaces every params object with zero colour and zero values; foundationParams alone
		// gets 1.0 in the fourth argument.
		eyeShadowParams = new EffectsParams(0,0,0,0.0f, 0.0f, 0.0f);
		mascaraParams = new EffectsParams(0,0,0,0.0f, 0.0f, 0.0f);
		blushParams = new EffectsParams(0,0,0,0.0f, 0.0f, 0.0f);
		bronzerParams = new EffectsParams(0,0,0,0.0f, 0.0f, 0.0f);
		highlighterParams = new EffectsParams(0,0,0,0.0f, 0.0f, 0.0f);
		lipstickParams = new EffectsParams(0,0,0, 0.0f, 0.0f, 0.0f);
		lipstick2Params = new EffectsParams(0, 0, 0, 0.0f, 0.0f, 0.0f);
		liplinerParams = new EffectsParams(0,0,0,0.0f,0.0f,0.0f);
		foundationParams = new EffectsParams(0,0,0,1.0f, 0.0f, 0.0f);
		linerParams = new EffectsParams(0,0,0,0.0f,0.0f,0.0f);
		kohlKajalParams = new EffectsParams(0,0,0,0.0f,0.0f,0.0f);
		concealerParams = new EffectsParams(0,0,0,0.0f, 0.0f, 0.0f);
		lipglossParams = new EffectsParams(0,0,0,0.0f,0.0f,0.0f);
		highlighterParams = new EffectsParams(0,0,0,0.0f,0.0f,0.0f);
		// Also clears smoothing, foundation radiance and both order flags, so the next product
		// list starts from zero.
		mFaceSmoothingScale = 0.0f;
		mFoundationFilter.setRadiance(0.0f);
		
		mLastEffectEyeShadow = false;
		mLastEffectCCCream = false;
	}

    // switch filters on/off
    public void switchFilter(MakeupType makeupType) {
		// Flips enable for the listed types only; BRONZER, HIGHLIGHTER, CC_CREAM and PRIMER fall
		// to default and change nothing. updatePoints reads enable, so the change shows from the
		// next made-up frame.
		switch (makeupType) {
        case LIPSTICK:
            lipstickParams.enable = !lipstickParams.enable;
            break;
        case EYESHADOW:
            eyeShadowParams.enable = !eyeShadowParams.enable;
            break;
        case FOUNDATION:
            foundationParams.enable = !foundationParams.enable;
            break;
        case BLUSH:
            blushParams.enable = !blushParams.enable;
            break;
        case LIPLINER:
            liplinerParams.enable = !liplinerParams.enable; 
            break;
		case EYELINER:
            linerParams.enable = !linerParams.enable;
            break;
		case KOHL_KAJAL:
            kohlKajalParams.enable = !kohlKajalParams.enable;
            break;
		case CONCEALER:
            concealerParams.enable = !concealerParams.enable;
            break;
		case LIPGLOSS:
            lipglossParams.enable = !lipglossParams.enable;
            break;
        case LIPSTICK2:
            lipstick2Params.enable = !lipstick2Params.enable;
            break;
		case MASCARA:
			mascaraParams.enable = !mascaraParams.enable;
			break;
        default:
            break; 
        }
    }


    /**
     * setupFilterColors and setParams(int alpha, ...) both handle every constant except PRIMER; in
     * setParams, FOUNDATION and CC_CREAM share one branch.
     */
    public static enum MakeupType {
		LIPSTICK,
		LIPSTICK2,
		EYESHADOW,
		BLUSH,
		FOUNDATION,
		EYELINER,
		CONCEALER,
		LIPGLOSS,
		CC_CREAM,
		MASCARA,
		KOHL_KAJAL,
		LIPLINER,
		PRIMER,
		BRONZER,
		HIGHLIGHTER,
	}

    /**
     * Receives the cheek colour average. An implementation that keeps the values should copy them,
     * since the same array object is passed on every frame.
     */
    public interface FaceFeatureDelegate {
        void storeSkinToneData(float[] skinRGB);
    }

    /**
     * Params from the UI
     * @param makeupColor
     * @param makeupIntensity
     * @param makeupSparkle
     * @param makeupRadiance
     * @param effectType
     */
    public void setParams(int makeupColor,
    					  float makeupIntensity, 
    					  float makeupSparkle, 
    					  float makeupRadiance, 
    					  MakeupType effectType) {
		
    	// Color.green returns 0 to 255, so this halves the intensity only when the green channel
    	// is exactly 1; for example, intensity 0.4 becomes 0.2. This form always passes 0
    	// smoothing.
    	if(Color.green(makeupColor) == 1.0f) {
    		makeupIntensity /= 2.0f;
    	}
    	setParams(
    			Color.alpha(makeupColor), 
    			Color.red(makeupColor), Color.green(makeupColor), Color.blue(makeupColor), 
    			makeupIntensity,
    			makeupSparkle,
    			makeupRadiance,
    			0.0f,
    			effectType);
		
	}
	
    public void setParams(int alpha, 
    					  int red, int green, int blue, 
    					  float amount, 
    					  float sparkle,
    					  float gamma, 
    					  float smoothThickness,
    					  MakeupType effectType) {
		
		// set params for specific effect type
		// -----------------------------------
		EffectsParams params = null;
		// Each case except the foundation pair replaces that effect's params with a new object and
		// points params at it, so the alpha check below can set enable.
		switch(effectType) {
		case LIPSTICK:
			lipstickParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = lipstickParams;
			Log.d("MAKEUPCAM","put on lipstick r: " + lipstickParams.tar_r + " g: " + lipstickParams.tar_g + " b: " + lipstickParams.tar_b);
			// A one-tone lipstick disables the bottom-lip params. In a two-tone product list, the
			// top lipstick therefore has to be applied before the bottom one.
			lipstick2Params.enable=false;
			break;
			
		case LIPGLOSS: 
			lipglossParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = lipglossParams;
			Log.d("MAKEUPCAM","put on lipgloss r: " + lipglossParams.tar_r + " g: " + lipglossParams.tar_g + " b: " + lipglossParams.tar_b + " scale: " + lipglossParams.scale);
			break;
		
		case LIPSTICK2:
			lipstick2Params = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = lipstick2Params;
			Log.d("MAKEUPCAM","put on lipstick r: " + lipstick2Params.tar_r + " g: " + lipstick2Params.tar_g + " b: " + lipstick2Params.tar_b);
			break;
			
		case LIPLINER:
			liplinerParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = liplinerParams;
			break;
		case EYESHADOW: 
			eyeShadowParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = eyeShadowParams;
			break;
		case EYELINER:
			linerParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = linerParams;
			break;
		case KOHL_KAJAL:
			kohlKajalParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = kohlKajalParams;
			break;
		case BLUSH: 
			blushParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = blushParams;
			break;
		case HIGHLIGHTER: 
			highlighterParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = highlighterParams;
			break;
		case BRONZER:
			bronzerParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = bronzerParams;
			break;
		case CONCEALER: 
			concealerParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = concealerParams;
			break;
		case MASCARA:
			mascaraParams = new EffectsParams(red, green, blue, amount, sparkle, gamma);
			params = mascaraParams;
			break;
		case FOUNDATION:
			Log.d("MAKEUPCAM", "Put on FOUNDATION");
			// falls through to the shared foundation setup
		case CC_CREAM:
			// FOUNDATION and CC_CREAM change the existing foundationParams instead of replacing
			// them, so gamma and radiance set earlier by setParams(ProductsData, int) remain. The
			// sparkle and gamma arguments are not stored here, and params stays null, so alpha has
			// no effect.
			mFaceSmoothingScale = smoothThickness;
			
			foundationParams.tar_r = red;
    	    foundationParams.tar_g = green;
    	    foundationParams.tar_b = blue;
    	    foundationParams.scale = amount ;
    	    
			// set enable flags
    	    if (red != 0 && green != 0 && blue != 0 || foundationParams.gamma != 0.0f || mFoundationFilter.getRadiance() != 0.0f) {
    	        // && binds tighter than ||: foundation is enabled when all three channels are
    	        // non-zero, or when gamma or radiance is non-zero. Example: red 200, green 0, blue
    	        // 150 with gamma and radiance at 0 disables foundation.
    	        foundationParams.enable = true;
    	    } else {
    	        foundationParams.enable = false;
    	    }

    	    // Pure black or pure white with gamma or radiance set uses CCC_FACE_SMOOTHING; pure
    	    // white with neither turns smoothing off; every other colour keeps smoothThickness.
    	    if (((red == 0 && green == 0 && blue == 0) || (red == 255 && green == 255 && blue == 255)) && (foundationParams.gamma != 0.0f || mFoundationFilter.getRadiance() != 0.0f)) {
    	        // ignore tone
    	        mFaceSmoothingScale = CCC_FACE_SMOOTHING;
    	    } else if(red == 255 && green == 255 && blue == 255){
    	        mFaceSmoothingScale = 0.0f;
    	    }
		
    	    Log.d("MAKEUPCAM","put on foundation r: " + foundationParams.tar_r + " g: " + foundationParams.tar_g + " b: " + foundationParams.tar_b + "scale: "+foundationParams.scale);
			break;
		default:
			break;
		}
		
		// Alpha 0 disables the effect, and any other alpha enables it.
		if (params != null) {
			
		    // set enable flags
		    if (alpha != 0) {
		    	params.enable = true;
		    } else {
		    	params.enable = false;
		    }
		}
	}
	
	// set params based on product data
	public void setParams(ArrayList<ProductsData> products) {

        // Every list starts from reset params, and products are applied in list order. For the
        // same effect the later product wins, and order flags such as mLastEffectEyeShadow reflect
        // earlier products. A null list throws at size() after the reset.
        resetFilters();

	    // An empty list leaves all params at their reset values.
	    if (products.size() == 0) {
	        resetFilters();
	    } else {
	    	
	    	for(int i = 0; i < products.size(); i++) {
	    		ProductsData productData = products.get(i);
	    		setParams(productData, productData.subCategory);
	    	}
	    }

	}

    public void setParams(ProductsData productData, int subCategory) {
        // minValue holds the packed ARGB colour. layer selects the effect outside the face-base
        // subCategories.
        final int layer = productData.layer;
        final int makeupColor = productData.minValue;
        // These subCategories take the face-base path and ignore layer. Every other subCategory is
        // routed by layer, whose cases 10, 11 and 12 are separate from subCategories 10 to 12.
        if (subCategory == 18 || subCategory == 19 || subCategory == 11 || subCategory == 16 || subCategory == 17 || subCategory == 13 || subCategory == 10 || subCategory == 15 || subCategory == 12) {
            switch (subCategory) {
                case 10:
                    // Example: size 50, maxValue 15 and baseValue 90 give amount 0.4, sparkle 0.5,
                    // gamma 0.2 and smoothing 50 / 120 ≈ 0.417. The foundation branch keeps only
                    // the amount and the smoothing.
                    setParams(Color.alpha(makeupColor), Color.red(makeupColor), Color.green(makeupColor), Color.blue(makeupColor),
                            (float) productData.size / FOUNDATION_AMOUNT_SCALE,
                            (float) productData.maxValue / GLOSS_SCALE,
                            (float) productData.baseValue / RADIANCE_SCALE,
                            (float) productData.size / COMPACT_SMOOTHING_SCALE,
                            MakeupType.FOUNDATION);
                    mLastEffectCCCream = false;
                    break;
                // Subcategory 11 differs from 10 only in dividing size by
                // FOUNDATION_SMOOTHING_SCALE, so size 90 smooths at 1.0 instead of 0.75.
                case 11:
                    setParams(Color.alpha(makeupColor), Color.red(makeupColor), Color.green(makeupColor), Color.blue(makeupColor),
                            (float) productData.size / FOUNDATION_AMOUNT_SCALE,
                            (float) productData.maxValue / GLOSS_SCALE,
                            (float) productData.baseValue / RADIANCE_SCALE,
                            (float) productData.size / FOUNDATION_SMOOTHING_SCALE,
                            MakeupType.FOUNDATION);
                    mLastEffectCCCream = false;
                    break;
                case 12:
                case 16:
                case 17:
                case 18:
                case 19:
                    // Subcategories 12 and 16 to 19 set foundation radiance and gamma first, so
                    // the foundation branch's enable test sees them. 18 and 19 then go through
                    // CC_CREAM with fixed smoothing and stop there.
                    mFoundationFilter.setRadiance((float) productData.baseValue / RADIANCE_SCALE);
                    foundationParams.gamma = (float) productData.maxValue / GLOSS_SCALE;
                    foundationParams.enable = true;
                    if (subCategory == 18 || subCategory == 19) {
                        // CC cream
                        setParams(Color.alpha(makeupColor), Color.red(makeupColor), Color.green(makeupColor), Color.blue(makeupColor),
                                (float) productData.size / FOUNDATION_AMOUNT_SCALE,
                                (float) productData.maxValue / GLOSS_SCALE,
                                (float) productData.baseValue / RADIANCE_SCALE,
                                CCC_FACE_SMOOTHING,
                                MakeupType.CC_CREAM);
                        mLastEffectCCCream = true;
                        break;
                    }
                    // Scale 1.0 applies the full foundation amount for 12, 16 and 17, whatever the
                    // product size.
                    foundationParams.scale = 1.0f;
                    if (mFaceSmoothingScale == 0.0f) {
                        mFaceSmoothingScale = CCC_FACE_SMOOTHING;
                    }
                    // After a CC cream product, these subCategories set the foundation tone to
                    // black, which keeps gamma and radiance but drops the colour.
                    if (mLastEffectCCCream) {
                        foundationParams.tar_r = 0;
                        foundationParams.tar_g = 0;
                        foundationParams.tar_b = 0;
                    }
                    break;
                // Subcategory 13 uses the fixed MOUSSE_FACE_SMOOTHING of 0.40, whatever the size.
                case 13:
                    setParams(Color.alpha(makeupColor), Color.red(makeupColor), Color.green(makeupColor), Color.blue(makeupColor),
                            (float) productData.size / FOUNDATION_AMOUNT_SCALE,
                            (float) productData.maxValue / GLOSS_SCALE,
                            (float) productData.baseValue / RADIANCE_SCALE,
                            MOUSSE_FACE_SMOOTHING,
                            MakeupType.FOUNDATION);
                    mLastEffectCCCream = false;
                    break;
                case 15:
                    // Subcategory 15 clears sparkle, gamma and radiance and leaves enable and
                    // scale as they were.
                    foundationParams.sparkle = 0.0f;
                    foundationParams.gamma = 0.0f;
                    mFoundationFilter.setRadiance(0.0f);
                    if (mLastEffectCCCream) {
                        foundationParams.tar_r = 0;
                        foundationParams.tar_g = 0;
                        foundationParams.tar_b = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Layer routing for colour products. Each case divides size, maxValue and baseValue by
            // that effect's constants; layers 3 and 7 and any unlisted layer change nothing.
            switch (layer) {
                case 0:
                    // Eyeshadow
                    mLastEffectEyeShadow = true;
                    // Small screens take eyeshadow style 1.
                    if (ProductsData.isSmallScreen) {
                        mLeftEyeShadowFilter.setStyle(1, true);
                        mRightEyeShadowFilter.setStyle(1, false);
                    } else {
                        mLeftEyeShadowFilter.setStyle(0, true);
                        mRightEyeShadowFilter.setStyle(0, false);
                    }
                    setParams(makeupColor,
                            (float) (productData.size) / EYESHADOW_AMOUNT_SCALE,
                            (float) (productData.maxValue) / 255,
                            (float) (productData.baseValue) / 255, MakeupType.EYESHADOW);
                    // With a black colour, the eyeshadow filters take a copy of the current
                    // concealerParams, forced on, and are told they are not eyeshadow. Because the
                    // flag is then false, a later concealer product also drives the eyeshadow
                    // filters.
                    if (Color.red(makeupColor) == 0 && Color.green(makeupColor) == 0 && Color.blue(makeupColor) == 0) {
                        mLastEffectEyeShadow = false;
                        eyeShadowParams = new EffectsParams(concealerParams);
                        eyeShadowParams.enable = true;
                    }
                    mLeftEyeShadowFilter.setIsEyeShadow(mLastEffectEyeShadow);
                    mRightEyeShadowFilter.setIsEyeShadow(mLastEffectEyeShadow);

                    break;
                case 1:
                    // Eyeliner
                    if (productData.maxValue > 20) {
                        // A maxValue above 20 is written back into productData as 0, so the
                        // caller's object changes. maxValue 25 gives thickness 0 and sparkle 0;
                        // maxValue 12 gives thickness 12.
                        productData.maxValue = 0;
                    }
                    int thickness = Math.max(productData.maxValue, 0);
                    setParams(makeupColor,
                            (float) productData.size / EYELINER_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.EYELINER);
                    mRightEyeLinerFilter.setColor(makeupColor);
                    mLeftEyeLinerFilter.setColor(makeupColor);
                    // opacity selects the liner style for both eyes.
                    mRightEyeLinerFilter.setCurrentStyleId(productData.opacity, thickness);
                    mLeftEyeLinerFilter.setCurrentStyleId(productData.opacity, thickness);

                    // liner replaces kohl
                    if (mRightKohlKajalFilter.getCurrentStyleId()[0] == -1 || mLeftKohlKajalFilter.getCurrentStyleId()[0] == -1) {
                        // A liner product switches kohl off when a kohl filter holds style -1, the
                        // id case 12 gives names containing Kohl. Case 12 does the reverse, so
                        // Kohl and liner exclude each other, while Kajal (-2) can sit alongside a
                        // liner.
                        kohlKajalParams.enable = false;
                    }
                    break;
                case 2:
                    // Mascara
                    setParams(makeupColor,
                            (float) productData.size / MASCARA_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.MASCARA);
                    // opacity selects the lash style for both eyes, as it does for the liner.
                    mRightLashFilter.setColor(makeupColor);
                    mLeftLashFilter.setColor(makeupColor);
                    mRightLashFilter.setCurrentStyleId(productData.opacity, true);
                    mLeftLashFilter.setCurrentStyleId(productData.opacity, true);
                    break;
                case 4:
                    // Lipstick
                    if (productData.opacity <= 0) {
                        // opacity 0 or below is one-tone lipstick; 1 is the top lip and 2 the
                        // bottom lip in two-tone. Any higher value turns two-tone on without
                        // changing any params.
                        mLipstickFilter.mIsTwoTone = false;
                        // Example: size 55, maxValue 20 and baseValue 171 give amount 0.5, sparkle
                        // 0.5 and gamma 0.2.
                        setParams(makeupColor,
                                (float) productData.size / LIPSTICK_AMOUNT_SCALE,
                                (float) productData.maxValue / 40,
                                (float) productData.baseValue / 855.0f,
                                MakeupType.LIPSTICK);
                    } else {
                        mLipstickFilter.mIsTwoTone = true;
                        if (productData.opacity == 1) {
                            setParams(makeupColor,
                                    (float) productData.size / LIPSTICK_AMOUNT_SCALE,
                                    (float) productData.maxValue / 40,
                                    (float) productData.baseValue / 855.0f,
                                    MakeupType.LIPSTICK);
                        } else if (productData.opacity == 2) {
                            setParams(makeupColor,
                                    (float) productData.size / LIPSTICK_AMOUNT_SCALE,
                                    (float) productData.maxValue / 40,
                                    (float) productData.baseValue / 855.0f,
                                    MakeupType.LIPSTICK2);
                        }
                    }
                    break;
                case 5:
                    // Lipgloss
                    mLipstickFilter.mIsTwoTone = false;
                    // Gloss turns two-tone off, so if gloss is later switched off the lipstick
                    // draws as one tone.
                    setParams(makeupColor,
                            (float) productData.size / LIPGLOSS_AMOUNT_SCALE,
                            (float) productData.maxValue / 40,
                            (float) productData.baseValue / 855.0f,
                            MakeupType.LIPGLOSS);
                    break;
                case 6:
                    // Lipliner
                    mLiplinerFilter.mIsTwoTone = false;
                    setParams(makeupColor,
                            (float) productData.size / LIPLINER_AMOUNT_SCALE,
                            (float) productData.maxValue / 80,
                            (float) productData.baseValue / 855.0f,
                            MakeupType.LIPLINER);
                    break;
                case 8:
                    // Concealer
                    setParams(makeupColor,
                            (float) productData.size / CONCEALER_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.CONCEALER);
                    // Concealer also drives the eyeshadow filters unless a coloured eyeshadow
                    // product came earlier in the list. A later eyeshadow product overwrites these
                    // eyeshadow params.
                    if (!mLastEffectEyeShadow) {
                        setParams(makeupColor,
                                (float) productData.size / CONCEALER_AMOUNT_SCALE,
                                (float) productData.maxValue / 255,
                                (float) productData.baseValue / 255,
                                MakeupType.EYESHADOW);
                    }
                    break;
                case 9:
                    // Blush
                    setParams(makeupColor,
                            (float) productData.size / BLUSH_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.BLUSH);
                    break;
                case 10:
                    // Bronzer
                    setParams(makeupColor,
                            (float) productData.size / BRONZER_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.BRONZER);
                    break;
                case 11:
                    // Highlighter
                    setParams(makeupColor,
                            (float) productData.size / HIGHLIGHTER_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.HIGHLIGHTER);
                    break;
                case 12:
                    // Kohl, Kajal
                    productData.maxValue = 18;
                    // maxValue has just been set to 18, so thickness is always 18 and sparkle 18 /
                    // 255 ≈ 0.071, and the caller's productData keeps the 18.
                    if (productData.maxValue > 20) {
                        productData.maxValue = 0;
                    }

                    int thicknessLiner = Math.max(productData.maxValue, 0);
                    int currentStyleId = 0;
                    // Names containing Kohl give style -1 and names containing Kajal give -2,
                    // checked in that order and case-sensitively; other names keep style 0.
                    if(productData.name.contains("Kohl")) {
                    	currentStyleId = -1;
                    } else if (productData.name.contains("Kajal")) {
                    	currentStyleId = -2;
                    }
                    setParams(makeupColor,
                            (float) productData.size / EYELINER_AMOUNT_SCALE,
                            (float) productData.maxValue / 255,
                            (float) productData.baseValue / 255, MakeupType.KOHL_KAJAL);
                    // Colour and style go to both kohl filters after their params are set.
                    mRightKohlKajalFilter.setColor(makeupColor);
                    mLeftKohlKajalFilter.setColor(makeupColor);
                    mRightKohlKajalFilter.setCurrentStyleId(currentStyleId, thicknessLiner);
                    mLeftKohlKajalFilter.setCurrentStyleId(currentStyleId, thicknessLiner);
                    
                    // Kohl disables the liner; the liner case does the reverse.
                    if(currentStyleId == -1) {
                        linerParams.enable = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
	
	// set params based on size
	public void setParams(int layer, float size, int subCategory) {
        
        // Slider update. It changes only the scale, plus the smoothing for subCategories 18 and
        // 11, of the existing params objects, leaving colour and enable alone. Example: lipstick
        // size 55 gives 0.5 for both lip tones.
        if (subCategory == 18 || subCategory == 11) {
            switch (subCategory) {
                case 18:
                    mFaceSmoothingScale = CCC_FACE_SMOOTHING;
                    foundationParams.scale = size / FOUNDATION_AMOUNT_SCALE;
                    break;
                case 11:
                    mFaceSmoothingScale = size / FOUNDATION_SMOOTHING_SCALE;
                    foundationParams.scale = size / FOUNDATION_AMOUNT_SCALE;
                    break;
            }
        } else {
            switch (layer) {
                case 0:
                    eyeShadowParams.scale = size / EYESHADOW_AMOUNT_SCALE;
                    break;
                case 1:
                    linerParams.scale = size / EYELINER_AMOUNT_SCALE;
                    break;
                case 2:
                    // Mascara scale is fixed at 1.0, whatever the size. Layers 3, 7 and 10 upward
                    // are ignored.
                    mascaraParams.scale = 1.0f;
                    break;
                case 4:
                    lipstickParams.scale = size / LIPSTICK_AMOUNT_SCALE;
                    lipstick2Params.scale = size / LIPSTICK_AMOUNT_SCALE;
                    break;
                case 5:
                    lipglossParams.scale = size / LIPGLOSS_AMOUNT_SCALE;
                    break;
                case 6:
                    liplinerParams.scale = size / LIPLINER_AMOUNT_SCALE;
                    break;
                case 8:
                    concealerParams.scale = size / CONCEALER_AMOUNT_SCALE;
                    // Concealer size also scales eyeshadow while no coloured eyeshadow product is
                    // set, matching setParams(ProductsData, int).
                    if (!mLastEffectEyeShadow) {
                        eyeShadowParams.scale = size / CONCEALER_AMOUNT_SCALE;
                    }
                    break;
                case 9:
                    blushParams.scale = size / BLUSH_AMOUNT_SCALE;
                    break;
            }
        }
	}

    /**
     * Crops the camera frame to the visible surface area and applies the contrast boost.
     *
     * @param bitmap camera frame
     * @return cropped, contrast boosted frame
     */
    public Bitmap centerCropCameraFrame(Bitmap bitmap) {

        // Same quad as setBitmapCubeVertices, used here only to derive a crop rectangle in bitmap
        // pixels. The bounds match the crop only when the bitmap has the camera size given to
        // setDims.
        float[] cube = {(-mXOffset * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -((bitmap.getHeight() - mYOffset) * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
                (-mXOffset * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -(-mYOffset * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
                ((bitmap.getWidth() - mXOffset) * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -((bitmap.getHeight() - mYOffset) * 2 - mNewSurfaceHeight) / mNewSurfaceHeight,
                ((bitmap.getWidth() - mXOffset) * 2 - mNewSurfaceWidth) / mNewSurfaceWidth,
                -(-mYOffset * 2 - mNewSurfaceHeight) / mNewSurfaceHeight};


        Rect bitmapRBounds = new Rect();
        // Example: a 480 by 640 bitmap, offsets 60 and 0 and a 360 by 640 crop. cube[0] -1.333
        // gives left 60, cube[4] 1.333 gives right 420, cube[3] 1 gives top 0 and cube[5] -1 gives
        // bottom 640: a 360 by 640 crop.
        bitmapRBounds.left = (int) (bitmap.getWidth() * -(cube[0] + 1) / (Math.abs(cube[0]) * 2));
        bitmapRBounds.right = (int) (bitmap.getWidth() - (bitmap.getWidth() * (cube[4] - 1) / (Math.abs(cube[4]) * 2)));
        bitmapRBounds.top = (int) (bitmap.getHeight() * (cube[3] - 1) / (Math.abs(cube[3]) * 2));
        bitmapRBounds.bottom = (int) ((bitmap.getHeight() + (bitmap.getHeight() * (cube[5] + 1) / (Math.abs(cube[5]) * 2))));

        Bitmap rightBitmap = BitmapLoader.cropBitmap(bitmapRBounds, bitmap);
        // The crop is contrast-boosted on the CPU with the factor the GPU contrast filter uses,
        // and the input bitmap is not changed.
        return changeBitmapContrastBrightness(rightBitmap, contrastBoost);
    }

    public static Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast) {
        // Each colour channel becomes contrast × v + 127 × (1 - contrast), and alpha is copied.
        // With 1.051, 127 stays about 127, 200 becomes about 203.7, and 0 gives about -6.5, which
        // the colour filter clamps to 0.
        ColorMatrix cm = new ColorMatrix(
                new float[]{
                        contrast, 0, 0, 0, 127 * (1 - contrast),
                        0, contrast, 0, 0, 127 * (1 - contrast),
                        0, 0, contrast, 0, 127 * (1 - contrast),
                        0, 0, 0, 1, 0
                });

        // Draws into a new bitmap of the same size and config and returns it, leaving bmp
        // unchanged.
        Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

        Canvas canvas = new Canvas(ret);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmp, 0, 0, paint);
        
        return ret;
    }
	
}
