/*
 * Runs a step-by-step tutorial as a FrameLayout overlay in which each Step pairs a popup view with
 * a target view. addPopupStep measures the target in the container's coordinates, places the popup
 * beside it according to the step's Placement, clamps it to the screen and aims a TutorialPopup's
 * arrow at the target. next, previous, goTo and pause then move currentStep and a small State
 * machine, fading popups in and out. They report each shown step, and the finish, to a
 * StepListener. saveState and restoreState persist the step index and the state in
 * SharedPreferences under a caller-given key.
 */
package com.selverel.lakme.makeuppro.layout.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.lakme.makeuppro.util.ViewHelper;
import com.selverel.libs.util.Assert;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.math.FacePoint;
import com.selverel.math.FloatingRect;
import com.selverel.math.MathUtils;
import com.selverel.utils.DisplayUtils;

import java.util.ArrayList;

public class TutorialView extends FrameLayout {
	static final String TAG = TutorialView.class.getSimpleName();
	
	// views under this node will be treated as the 'screen'
	View container;
	TextView titleView;
	/**
	 * When keepOnScreen is true, popups are clamped to lie fully within the display. autoOffset
	 * makes addPopupStep compute popup offsets from the placement instead of using the step's own.
	 */
	boolean keepOnScreen;
	boolean autoOffset;

	static final String STEP_KEY_SUFFIX = "_CURRENT_STEP";
	static final String STATE_KEY_SUFFIX = "_CURRENT_STATE";

	/**
	 * popupOffset is the point on the popup that is laid on the target anchor, targetOffset shifts
	 * that anchor, and wheelAngle matters only for TO_WHEEL_LEFT. addPopupStep fills in
	 * targetBounds.
	 */
	public static class Step {
		public View popup = null;
		public View target = null;

		public FacePoint popupOffset = new FacePoint(0, 0);
		public Placement placement = Placement.VIEW_CENTER;
		public FacePoint targetOffset = new FacePoint(0, 0);

		public double wheelAngle = 0;

		public Object tag = null;

		RectF targetBounds = null;

		boolean isValid() {
			if (popup == null || target == null || placement == null
					|| popupOffset == null || targetOffset == null) {
				return false;
			}
			return true;
		}

	}

	public enum Placement {
		TO_LEFT, ABOVE_VIEW, TO_RIGHT, BELOW_VIEW, VIEW_CENTER,
		/* horizontally lined-up in a wheel */
		TO_WHEEL_LEFT,
	}

	public enum State {
		/* convert enum types to int types */
		BEFORE_START, SHOWING, PAUSED, FINISHED
	}

	public interface StepListener {
		public void onStepShown(TutorialView view, int stepIndex, Step aStep);
		public void onFinished(TutorialView view);
	}

	StepListener listener;

	ArrayList<Step> steps;

	/**
	 * -1 means no step has been shown yet. next() increments before showing, so its first call
	 * shows index 0.
	 */
	int currentStep;
	State state;
	boolean dismissOnTouch;

	public TutorialView(Context context) {
		super(context);
		initialize();
	}

	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * getViewBounds
	 * @param view	This is assumed to be a child (descendant) of 'container'
	 */
	protected RectF getViewBounds(View view) {
		// container defaults lazily to the parent, so if no container is set, this view must
		// already be attached when a step is added.
		if (container == null)
			container = (View) getParent();

		// Corner 0 of the transformed rectangle gives left/top, and corner 2 gives right/bottom.
		FloatingRect ir = FloatingLayout.getViewRect(view);
		FloatingLayout.transformToAncestor(view, container, ir);

		RectF r = new RectF();
		r.left = (float) ir.getX(0);
		r.top = (float) ir.getY(0);
		r.right = (float) ir.getX(2);
		r.bottom = (float) ir.getY(2);

		return r;

	}

	private void initialize() {
		keepOnScreen = true;
		autoOffset = true;
		steps = new ArrayList<TutorialView.Step>();
		currentStep = -1;
		dismissOnTouch = false;
		setState(State.BEFORE_START);
	}

	/**
	 * With autoOffset on, which is the default, the offsets passed here are replaced in
	 * addPopupStep. The placement stays VIEW_CENTER.
	 */
	public void addStep(View thePopup, int width, int height, 
			int funnyElbowOffsetX, int funnyElbowOffsetY, View theTarget,
			int targetElbowOffsetX, int targetElbowOffsetY) {
		
		Step step = new Step();
		
		step.popup = thePopup;
		step.popupOffset.x = funnyElbowOffsetX;
		step.popupOffset.y = funnyElbowOffsetY;
		
		step.target = theTarget;
		step.targetOffset.x = targetElbowOffsetX;
		step.targetOffset.y = targetElbowOffsetY;
		
		addPopupStep(step, width, height);
	}
	
	public void addPopupStep(Step aStep, int aWidth, int aHeight) {
		// using FrameLayout.
		Assert.check(aStep != null && aStep.isValid(), "Tutorial step is invalid");
		Assert.check(aWidth >= 0 && aHeight >= 0, "Popup width and height invalid");

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(aWidth, aHeight);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		aStep.popup.setLayoutParams(params);

		// Bounds are captured once here and reused for touch hits, so a target that moves later
		// keeps its old bounds.
		aStep.targetBounds = getViewBounds(aStep.target);
		float popupOffsetX = 0, popupOffsetY = 0;

		// The anchor starts at the target's centre. Each placement then moves it to the matching
		// edge and picks the point on the popup that meets it, e.g. ABOVE_VIEW anchors at the top
		// edge and uses the popup's bottom-centre.
		float cX = (aStep.targetBounds.left + aStep.targetBounds.right) * 0.5f;
		float cY = (aStep.targetBounds.bottom + aStep.targetBounds.top) * 0.5f;
		
		switch (aStep.placement) {
		case TO_LEFT:
			popupOffsetX = aWidth;
			popupOffsetY = aHeight / 2;
			cX = aStep.targetBounds.left;
			break;
		case ABOVE_VIEW:
			popupOffsetX = aWidth / 2;
			popupOffsetY = aHeight;
			cY = aStep.targetBounds.top;
			break;
		case TO_RIGHT:
			popupOffsetX = 0;
			popupOffsetY = aHeight / 2;
			cX = aStep.targetBounds.right;
			break;
		case BELOW_VIEW:
			popupOffsetX = aWidth / 2;
			popupOffsetY = 0;
			cY = aStep.targetBounds.bottom;
			break;
		case VIEW_CENTER:
			popupOffsetX = aWidth / 2;
			popupOffsetY = 0;
			break;
		case TO_WHEEL_LEFT:
			// The anchor lies on a circle centred on the target's bottom-right corner, with a
			// radius equal to the target's width, at angle a measured up from the leftward
			// direction. a = 0 gives the bottom-left corner, and a = π/2 gives the point one width
			// above the bottom-right corner. Above π/4 the popup sits above the anchor; otherwise
			// it sits to its left.
			final float r = (aStep.targetBounds.right - aStep.targetBounds.left);
			final double a = aStep.wheelAngle;
			cX = (float) (aStep.targetBounds.right - (r * Math.cos(a)));
			cY = (float) (aStep.targetBounds.bottom - (r * Math.sin(a)));

			if (a > Math.PI / 4) {
				popupOffsetX = aWidth / 2;
				popupOffsetY = aHeight;
			} else {
				popupOffsetX = aWidth;
				popupOffsetY = aHeight / 2;
			}

			break;
		default:
			cX = 0;
			cY = 0;
		}
		
		float targetX = cX + aStep.targetOffset.x;
		float targetY = cY + aStep.targetOffset.y;
		
		if(autoOffset) {
			aStep.popupOffset.x = popupOffsetX;
			aStep.popupOffset.y = popupOffsetY;
		}	
		
		float x = targetX - aStep.popupOffset.x;
		float y = targetY - aStep.popupOffset.y;
		
		// Example: a target spanning x 100..300 with its top at 400, and a 200x100 popup placed
		// ABOVE_VIEW, give an anchor of (200,400) and a position of (100,300). A target centred at
		// x 50 would give x = -50, which is clamped to 0.
		if(keepOnScreen) {
			x = Math.max(0, Math.min(x, DisplayUtils.screenWidth() - aWidth));
			y = Math.max(0, Math.min(y, DisplayUtils.screenHeight() - aHeight));
		}
		
		
		// After clamping, the offset along the arrow's edge is recomputed as the anchor minus the
		// clamped position, so the arrow still meets the target. In the clamped example above,
		// popupOffset.x becomes 50 and getPopupFraction yields 50/200 = 0.25.
		if (autoOffset) {
			switch (aStep.placement) {
			case TO_LEFT:
				// fall through
			case TO_RIGHT:
				aStep.popupOffset.y = cY - y;
				aStep.popupOffset.x = aStep.popupOffset.x; 
				break;

			case ABOVE_VIEW:
				// fall through BELOW_VIEW
			case BELOW_VIEW:
				aStep.popupOffset.y = aStep.popupOffset.y; 
				aStep.popupOffset.x = cX - x;
				break;
	
			case VIEW_CENTER:
				aStep.popupOffset.x = aStep.popupOffset.x; 
				aStep.popupOffset.y = aStep.popupOffset.y; 
				break;
			case TO_WHEEL_LEFT:
				if (aStep.wheelAngle > Math.PI / 4) {
					aStep.popupOffset.x = cX - x; 
					aStep.popupOffset.y = 0; 
				} else {
					aStep.popupOffset.y = cY - y;
					aStep.popupOffset.x = aStep.popupOffset.x; 
				}
				break;
			
			default:
				aStep.popupOffset.x = 0;
				aStep.popupOffset.y = 0;
			}
		}
		
		// Only TutorialPopup children get an arrow; any other popup view is just positioned.
		if (aStep.popup instanceof TutorialPopup) {
			((TutorialPopup) aStep.popup).setHighlightEdge(
					getPopupEdge(aStep), 
					getPopupFraction(aStep, aWidth, aHeight));
		}

		// The position is applied as a translation from the top-left gravity set above, not as
		// margins.
		aStep.popup.setTranslationX(x);
		aStep.popup.setTranslationY(y);
		
		this.addView(aStep.popup);

		steps.add(aStep);
	}
	
	/**
	 * Splits a quarter turn into aTotal equal sectors and returns the middle of sector aIndex in
	 * radians. With 3 items, index 0 gives π/12 (15°) and index 2 gives 5π/12 (75°).
	 */
	public static double computeAngle(int aIndex, int aTotal) {
		double a = (double) (aIndex * 2 + 1) / (aTotal * 2) * (Math.PI / 2);
		return a;
	}
	
	
	/**
	 * Returns the enum that corresponds with the edge that this popup is attached to, given the aStep + position
	 * (aka which one of the edges of the *popup* the arrow will be on)
	 */
	EdgeArrowDrawable.Edge getPopupEdge (Step aStep) {
		EdgeArrowDrawable.Edge defaultEdge = EdgeArrowDrawable.Edge.TOP_EDGE;
		switch(aStep.placement) {
		case ABOVE_VIEW:
			return EdgeArrowDrawable.Edge.BOTTOM_EDGE;
		case BELOW_VIEW:
			return EdgeArrowDrawable.Edge.TOP_EDGE;
		case TO_LEFT:
			return EdgeArrowDrawable.Edge.RIGHT_EDGE;
		case TO_RIGHT:
			return EdgeArrowDrawable.Edge.LEFT_EDGE;
		case TO_WHEEL_LEFT:
			return (aStep.wheelAngle > Math.PI / 4) ? EdgeArrowDrawable.Edge.BOTTOM_EDGE : EdgeArrowDrawable.Edge.RIGHT_EDGE;
		case VIEW_CENTER:
		default:
			return defaultEdge;
		}
	}
	
	/**
	 * Returns a fraction that corresponds with where the arrow should be projected on each of its corresponding edges.
	 * 
	 * Notably, this will always return a value of 0.5f if the enum passed is VIEW_CENTER
	 */
	float getPopupFraction(Step aStep, int aWidth, int aHeight) {
		float defVal = 0.5f;
		switch(aStep.placement) {
		case VIEW_CENTER:
			return defVal;
		case ABOVE_VIEW:
			// fall through to BELOW_VIEW
		case BELOW_VIEW:
			return aStep.popupOffset.x/aWidth;
		case TO_LEFT:
			// fall through to TO_RIGHT
		case TO_RIGHT:
			return aStep.popupOffset.y/aHeight;
		case TO_WHEEL_LEFT:
			return (aStep.wheelAngle > Math.PI / 4) ? aStep.popupOffset.x/aWidth : aStep.popupOffset.y/aHeight;
		default:
			break;
		}
		
		return defVal;
	}

	/**
	 * Only FINISHED and PAUSED have side effects. FINISHED resets currentStep to -1, fades out
	 * every popup and tells the listener. The new state is stored after these side effects, so
	 * onFinished still sees the previous state.
	 */
	void setState(State aState) {
		switch (aState) {
		case FINISHED:
			currentStep = -1;
			dismissPopups();
			if(listener != null)
				listener.onFinished(this);
			break;
		case BEFORE_START:
			break;
		case PAUSED:
			dismissPopups();
			break;
		case SHOWING:
		}

		state = aState;
	}

	public State getState() {
		return state;
	}

	public boolean isWaiting() {
		return (getState() == State.BEFORE_START || getState() == State.PAUSED);
	}

	/**
	 * Sets every popup GONE at once, without animation, and leaves the state unchanged.
	 */
	public void hide() {
		hideAllViews();
	}

	public void reset() {
		hideAllViews();
		currentStep = -1;
		setState(State.BEFORE_START);
	}

	/**
	 * Acts only while paused or not yet started. It decrements currentStep and then calls next(),
	 * which increments it again, so the step at currentStep is shown once more. For example,
	 * paused at 2 gives 1, then next hides step 1's popup and shows step 2. From -1 the clamp
	 * keeps -1, and step 0 is shown.
	 */
	public void previous() {
		if (getState() != State.PAUSED && getState() != State.BEFORE_START)
			return;

		if(currentStep >= 0)
			currentStep--;
		currentStep = MathUtils.clamp(currentStep, -1, steps.size() - 1);
		next();
	}

	public void pause() {
		if (getState() == State.SHOWING)
			setState(State.PAUSED);
	}

	/**
	 * While SHOWING this simply advances. Past the last step it switches to FINISHED, after which
	 * next and goTo do nothing until reset.
	 */
	public void next() {
		if (getState() == State.FINISHED)
			return;
		
		currentStep++;

		if (currentStep < steps.size()) {
			if (currentStep != 0) {
				// Hide last view
				View v = steps.get(currentStep - 1).popup;
				hideView(v);

			}

			Step step = steps.get(currentStep);
			showView(step.popup);
			setState(State.SHOWING);
			if(listener != null)
				listener.onStepShown(this, currentStep, step);
		} else
			setState(State.FINISHED);
	}

	public void goTo(int aStep) {
		if (getState() == State.FINISHED)
			return;
		
		if (aStep < steps.size()) {
			// Hides the previous popup only when currentStep is a valid index, e.g. not -1 before
			// the first step.
			if (currentStep >= 0 && !(currentStep >= steps.size())) {
				// Hide last view
				View v = steps.get(currentStep).popup;
				hideView(v);

			}
		
		currentStep = aStep;
		Step step = steps.get(currentStep);
		showView(step.popup);
		setState(State.SHOWING);
		
		if(listener != null)
			listener.onStepShown(this, currentStep, step);
		} else
			setState(State.FINISHED);
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void setListener(StepListener newListener) {
		listener = newListener;
	}
	
	/**
	 * The state is stored by ordinal, so reordering State would change what saved values mean.
	 * commit writes synchronously.
	 */
	public void saveState(SharedPreferences prefs, String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key + STEP_KEY_SUFFIX, currentStep);
		editor.putInt(key + STATE_KEY_SUFFIX, state.ordinal());
		editor.commit();
		
		Log.d(TAG, "using key: " + key + " saved state: " + state.ordinal() + " and step: " + currentStep);
	}

	/**
	 * Any unfinished saved state comes back as BEFORE_START with the saved step index, so a later
	 * next() continues after that index and previous() shows it again. Nothing is shown or
	 * reported here. An ordinal outside State's range would throw.
	 */
	public void restoreState(SharedPreferences prefs, String key) {
		int defaultState = State.BEFORE_START.ordinal();
		int stateOrdinal = prefs.getInt(key + STATE_KEY_SUFFIX, defaultState);
		State restoredState = State.values()[stateOrdinal];		
		
		// make sure that we start the flow from the beginning, unless finished
		switch(restoredState) {
		case BEFORE_START:
			// fall through
		case SHOWING:
			// fall through
		case PAUSED:
			this.state = State.BEFORE_START;
			break;
			
		case FINISHED:
			this.state = State.FINISHED;
			break;
			
		default:
		}
		
		this.currentStep = prefs.getInt(key + STEP_KEY_SUFFIX, -1);
		Log.d(TAG, "using key: " + key + " got state: " + state.ordinal() + " and step: " + currentStep);
	}
	
	/**
	 * Fades out every popup, unlike hideAllViews, which sets them GONE immediately.
	 */
	void dismissPopups() {
		for (Step step : steps) {
			hideView(step.popup);
		}
	}

	void hideAllViews() {
		for (Step step : steps) {
			step.popup.setVisibility(View.GONE);
		}
	}

	void showView(View theView) {

		Log.d(TAG, "show popup");

		int t = 200; // show animation time

		ViewHelper.fadeIn(theView, t);
	}

	void hideView(View theView) {

		Log.d(TAG, "hide popup");

		int t = 200; // hide animation time

		ViewHelper.fadeOut(theView, t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only when dismissOnTouch is set and a step is showing: a touch inside the current step's
		// target bounds advances after 50 ms, and the state is checked again in case it changed
		// meanwhile. Touches on other steps' targets are ignored, and the event is always passed
		// to the superclass.
		if (dismissOnTouch && getState() == State.SHOWING) {

			int i = 0;
			for (Step s : steps) {

				if (s.targetBounds.contains(event.getX(), event.getY())) {
					if (i == currentStep) {
						postDelayed(new Runnable() {

							@Override
							public void run() {
								if (getState() == State.SHOWING)
									next();

							}
						}, 50);
						break;
					}
				}

				i++;
			}
		}

		return super.onTouchEvent(event);
	}

}
