package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.geom.MatrixUtils;
import com.selverel.geom.Point2f;
import com.selverel.libs.gesture.TouchList;

/**
 * A view over a content rectangle (contentWidth x contentHeight) shown under a scale and pan:
 * view = content * scale + pan. One finger pans and two fingers pinch-zoom and pan, as zoomMode
 * allows; the content is kept filling the view, or centred where it is smaller. Each change of the
 * transform goes to applyMatrix, onTransformChanged, onMatrixChanged and the listener; a change made
 * by the user also goes to syncMatrix. Subclasses get the touches in content coordinates through
 * onGesture.
 */
public class ScrollZoomView extends View {
	/** zoomMode bit: one finger pans. */
	public static final int MODE_PAN = 1;
	/** zoomMode bit: two fingers zoom and pan. */
	public static final int MODE_PINCH = 2;

	public interface OnMatrixChangeListener {
		void onMatrixChange(ScrollZoomView v, Matrix matrix);
	}

	/** MODE_PAN and MODE_PINCH bits; 0 leaves the transform to the code. */
	protected int zoomMode = MODE_PAN | MODE_PINCH;
	/** Default maximum zoom, as a multiple of the scale that fits the content in the view. */
	protected float maxDegree = 4;
	float minScale = 0, maxScale = 0;
	int contentWidth, contentHeight, viewWidth, viewHeight;
	float scale = 1, panX, panY;
	boolean scrollEnabled = true;
	final Matrix matrix = new Matrix();
	final Matrix inverse = new Matrix();
	OnMatrixChangeListener matrixListener;

	final TouchList touches = new TouchList();
	final TouchList contentTouches = new TouchList();
	float baseScale, basePanX, basePanY, baseX, baseY, baseSpan;

	public ScrollZoomView(Context context) {
		super(context);
	}

	public ScrollZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMatrixChangeListener(OnMatrixChangeListener l) {
		matrixListener = l;
	}

	public void setZoomMode(int mode) {
		zoomMode = mode;
	}

	/** false stops the touches from moving the view; subclasses still get them. */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public boolean isTouchEnabled() {
		return isEnabled();
	}

	/** Absolute scale limits; 0 stands for the fit scale (min) and maxDegree times it (max). */
	public void setMinScale(float s) {
		minScale = s;
		setTransform(scale, panX, panY, false);
	}

	public void setMaxScale(float s) {
		maxScale = s;
		setTransform(scale, panX, panY, false);
	}

	public void setContentSize(int w, int h) {
		int dx = w - contentWidth, dy = h - contentHeight;
		if (dx == 0 && dy == 0)
			return;
		contentWidth = w;
		contentHeight = h;
		onContentSizeChanged(dx, dy);
		setTransform(scale, panX, panY, false);
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	/** The size the transform is fitted to: the view's, or the one given by setViewSizeInternal. */
	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewportWidth() {
		return viewWidth;
	}

	public int getViewportHeight() {
		return viewHeight;
	}

	/** Sets the fitting size before (or instead of) the layout. */
	public void setViewSizeInternal(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		setTransform(scale, panX, panY, false);
	}

	/** The scale that fits the whole content in the view; 1 while either size is unknown. */
	public float getBaseScale() {
		if (contentWidth <= 0 || contentHeight <= 0 || viewWidth <= 0 || viewHeight <= 0)
			return 1;
		return Math.min(viewWidth / (float) contentWidth, viewHeight / (float) contentHeight);
	}

	float getMinScale() {
		return minScale > 0 ? minScale : getBaseScale();
	}

	float getMaxScale() {
		return Math.max(getMinScale(), maxScale > 0 ? maxScale : getBaseScale() * maxDegree);
	}

	/** Fits the content, centred. */
	public void resetZoom() {
		setTransform(getBaseScale(), 0, 0, false);
	}

	/** Sets the scale, keeping the content point at the view centre in place. */
	public void setZoom(float s) {
		float cx = viewWidth / 2f, cy = viewHeight / 2f;
		s = Math.max(getMinScale(), Math.min(getMaxScale(), s));
		float k = s / scale;
		setTransform(s, cx - (cx - panX) * k, cy - (cy - panY) * k, false);
	}

	/** Sets where the content's top left corner lies in the view. */
	public void setPan(float x, float y) {
		setTransform(scale, x, y, false);
	}

	/** Pans both axes to the same offset. */
	public void setPan(float pan) {
		setPan(pan, pan);
	}

	/** Takes the transform of another view as it is (scale and translation), unclamped. */
	public void setMatrix(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		scale = MatrixUtils.getScale(m, Matrix.MSCALE_X);
		panX = v[Matrix.MTRANS_X];
		panY = v[Matrix.MTRANS_Y];
		updateMatrix(false);
	}

	/** Writes the current transform into m. */
	public void applyMatrix(Matrix m) {
		m.setScale(scale, scale);
		m.postTranslate(panX, panY);
	}

	/** Called with the transform after the user changed it; for views that follow this one. */
	public void syncMatrix(Matrix m) {
	}

	public void onTransformChanged(Matrix m) {
	}

	public void onMatrixChanged(Matrix m) {
	}

	public void onContentSizeChanged(int deltaX, int deltaY) {
	}

	/** Touches in content coordinates; true when the subclass used them. */
	public boolean onGesture(TouchList touches) {
		return false;
	}

	/** Clamps the scale to the limits and the pan so the content fills the view or is centred. */
	void setTransform(float s, float x, float y, boolean fromUser) {
		s = Math.max(getMinScale(), Math.min(getMaxScale(), s));
		scale = s;
		panX = clampPan(x, contentWidth * s, viewWidth);
		panY = clampPan(y, contentHeight * s, viewHeight);
		updateMatrix(fromUser);
	}

	static float clampPan(float pan, float size, int view) {
		if (size <= view)
			return (view - size) / 2;
		return Math.max(view - size, Math.min(0, pan));
	}

	void updateMatrix(boolean fromUser) {
		applyMatrix(matrix);
		matrix.invert(inverse);
		onTransformChanged(matrix);
		onMatrixChanged(matrix);
		if (matrixListener != null)
			matrixListener.onMatrixChange(this, matrix);
		if (fromUser)
			syncMatrix(matrix);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isTouchEnabled())
			return false;
		touches.update(event);
		if (scrollEnabled)
			scrollAndZoom();
		contentTouches.copyFrom(touches);
		contentTouches.transform(inverse);
		onGesture(contentTouches);
		return true;
	}

	/** Takes a new baseline whenever the set of fingers changes, then follows their centre and spread. */
	void scrollAndZoom() {
		int n = 0;
		float x = 0, y = 0, span = 0;
		for (int i = 0; i < touches.getCount(); i++)
			if (touches.isActive(i)) {
				x += touches.getX(i);
				y += touchY(i);
				n++;
			}
		if (n == 0)
			return;
		x /= n;
		y /= n;
		for (int i = 0; i < touches.getCount(); i++)
			if (touches.isActive(i))
				span += (float) Math.hypot(touches.getX(i) - x, touchY(i) - y) / n;
		if (touches.getPhase() == TouchList.PHASE_BEGAN || touches.needsReset()) {
			baseScale = scale;
			basePanX = panX;
			basePanY = panY;
			baseX = x;
			baseY = y;
			baseSpan = span;
			return;
		}
		if (n == 1 ? (zoomMode & MODE_PAN) == 0 : (zoomMode & MODE_PINCH) == 0)
			return;
		float k = n > 1 && baseSpan > 0 ? span / baseSpan : 1;
		float s = Math.max(getMinScale(), Math.min(getMaxScale(), baseScale * k));
		k = s / baseScale;
		// the content point under the first centre goes to the current centre
		setTransform(s, x - (baseX - basePanX) * k, y - (baseY - basePanY) * k, true);
	}

	final Point2f scratch = new Point2f();

	float touchY(int i) {
		touches.get(i, scratch);
		return scratch.y;
	}
}
