/*
 * Holds the configuration and working state for a face visualizer: one slot for each of four
 * listener kinds, a drawing mode with alpha levels, a source bitmap with nine further bitmap
 * buffers, point and sample arrays, and a block of tuning and landmark constants. The only
 * behavior is the listener setters and stop(), which raises a flag. The constructor ignores its
 * argument, so every field other than mode keeps its Java default (null, zero or false) until
 * something assigns it.
 */
package com.selverel.libs.facedetector_vis;

import android.graphics.Bitmap;

import com.selverel.libs.lifecycle.SignalActivity;

public class FaceVisualizer {

	/**
	 * Mode values for the public mode field, numbered 0 to 3; MODE_NONE is the starting value, so
	 * nothing is selected until a caller writes the field.
	 */
	public static class Kind{
		public static final int MODE_NONE = 0;
		public static final int MODE_OUTLINE = 1;
		public static final int MODE_FILL = 2;
		public static final int MODE_MASK = 3;
	}

	/**
	 * Phase values numbered 0 to 4, kept as plain int constants rather than an enum, so any int
	 * can be stored where a phase is expected and no range check applies.
	 */
	public static class Phase{
		public static final int STATE_IDLE = 0;
		public static final int STATE_LOADING = 1;
		public static final int STATE_READY = 2;
		public static final int STATE_DONE = 3;
		public static final int STATE_ERROR = 4;
	}

	/**
	 * Simple class name, taken at class-load time so it follows the class if it is renamed.
	 */
	static final String TAG = FaceVisualizer.class.getSimpleName();

	// Listeners
	ImageListener imageListener;
	DataListener dataListener;
	ResultListener resultListener;
	/**
	 * Listener slots hold one instance per kind; a second set call replaces the first, and each
	 * slot is null until set.
	 */
	Observer2 markerListener;

	/**
	 * Counters and timestamps start at zero, and the boolean flags start false, because the
	 * constructor assigns none of them.
	 */
	private int pendingCount;
	private int retryCount;
	boolean stopped;
	int faceCount;
	int selectedIndex;
	boolean dirty;
	boolean ready;
	private long startTime;
	private long lastTime;
	private long elapsedTime;
	private long deadline;
	private int frameIndex;
	boolean running;

	// Mode
	public int mode = Kind.MODE_NONE;
	/**
	 * Alpha levels start at 0.0 because they have no initializer.
	 */
	float alphaLevel;
	float lineAlpha;

	// Bitmaps
	Bitmap sourceBitmap;
	Bitmap bufferA;
	Bitmap bufferB;
	Bitmap bufferC;
	Bitmap bufferD;
	Bitmap bufferE;
	Bitmap bufferF;
	Bitmap bufferG;
	Bitmap bufferH;
	Bitmap bufferI;

	float[] pointsX;
	float[] pointsY;
	float[] weights;
	float[] normals;
	float[] colors;

	double[] expandedX;
	int[] indices;
	double[] expandedY;
	double[] samples;
	double[] gradients;
	double[] residuals;
	double gainValue;
	double biasValue;
	double minValue;
	double maxValue;

	float offsetX;
	float offsetY;
	float scaleX;
	float scaleY;
	int frameWidth;
	int frameHeight;

	// Constants
	public static final int POINT_COUNT = 86;
	public static final int EYE_POINT_INDEX = 22;
	public static final int NOSE_POINT_INDEX = 20;
	public static final int BROW_POINT_INDEX = 16;
	public static final int JAW_POINT_INDEX = 8;
	public static final int MOUTH_POINT_INDEX = 6;
	public static final int CHEEK_POINT_INDEX = 18;
	/**
	 * These static arrays and SCALE_FACTOR are not final and have no initializer, so the arrays
	 * start as null and SCALE_FACTOR as 0.0 for every instance.
	 */
	public static int[] INDEX_MAP;
	public static int[] INDEX_LIST;
	public static float SCALE_FACTOR;
	public static final int MIN_FACE_SIZE = 40;
	public static final int MAX_ITERATIONS = 50;
	public static final int STROKE_WIDTH = 5;
	public static final float HALF_ALPHA = 0.5F;
	public static final float SOFT_ALPHA = 1.5F;
	public static final float DOUBLE_FACTOR = 2.0F;
	public static final float BLEND_FACTOR = 1.5F;
	public static final int MAX_SAMPLES = 50;
	public static final int PADDING = 4;
	public static final int RING_RADIUS = 12;
	public static final int WINDOW_SIZE = 20;
	public static final int TILE_SIZE = 32;
	public static final int STEP_SIZE = 8;
	public static final int GRID_SIZE = 12;
	public static final int GRID_STEP = 8;
	public static final int CONTOUR_COUNT = 136;
	public static final int LEVEL_COUNT = 4;

	public static final int LANDMARK_A = 38;
	public static final int LANDMARK_B = 48;
	public static final int LANDMARK_C = 58;
	public static final int LANDMARK_D = 66;
	public static final int LANDMARK_E = 76;
	public static final int LANDMARK_F = 88;
	public static final int LANDMARK_G = 100;
	public static final int LANDMARK_H = 124;
	public static final int LANDMARK_I = 24;
	public static final int LANDMARK_J = 12;
	public static final int LANDMARK_K = 34;
	public static final int LANDMARK_L = 8;
	public static final int LANDMARK_M = 10;
	public static final int LANDMARK_N = 12;
	public static final int LANDMARK_O = 10;
	public static final int LANDMARK_P = 130;
	public static final int LANDMARK_Q = 4;
	public static final int LANDMARK_R = 12;
	public static final int LANDMARK_S = 20;
	public static final int LANDMARK_T = 40;
	public static final int LANDMARK_U = 104;
	public static final int LANDMARK_V = 110;
	public static final int LANDMARK_W = 56;

	/**
	 * Receives a bitmap together with the visualizer that produced it, plus loading-state changes
	 * given as a single boolean.
	 */
	public interface ImageListener {
		void onImage(FaceVisualizer vis, Bitmap bmp);
		void onStatusChanged(FaceVisualizer vis, boolean isLoading);
	}

	public interface DataListener {
		void onData(FaceVisualizer vis, float[] pts, boolean primary, boolean secondary, byte[] bytes);
	}

	public interface ResultListener {
		void onResult(FaceVisualizer vis, Bitmap result, float[] pts);
	}

	/**
	 * Declares no methods, so any object can be registered through setMarkerListener.
	 */
	public interface Observer2 {
	}

	/**
	 * The activity argument is neither stored nor used, so building a visualizer has no side
	 * effects on it.
	 */
	public FaceVisualizer(SignalActivity activity) {

	}

	/**
	 * Replaces any earlier image listener; passing null clears the slot.
	 */
	public void setImageListener(ImageListener listener) {
		imageListener = listener;
	}

	public void setDataListener(DataListener listener) {
		dataListener = listener;
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	public void setMarkerListener(Observer2 listener) {
		markerListener = listener;
	}

	/**
	 * Only sets the stopped flag; it does not clear listeners, release bitmaps or touch any other
	 * field, and nothing resets the flag to false.
	 */
	public void stop() {
		stopped = true;
	}
}
