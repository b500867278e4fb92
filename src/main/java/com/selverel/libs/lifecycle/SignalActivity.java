/*
 * Rebroadcasts the activity lifecycle as named signals through a SignalManager it creates with
 * itself as sender. The manager is fully registered in the constructor, so listeners can connect
 * before onCreate runs. The resumed and focused flags combine into one onResumeFully signal, fired
 * on entering both states. Back presses go to listeners first, through a one-element result array
 * they can set to consume the press. It also picks a portrait orientation by SDK level and drops
 * input once the activity is finishing.
 */
package com.selverel.libs.lifecycle;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.selverel.utils.DisplayUtils;

public class SignalActivity extends FragmentActivity
{
	private SignalManager signals;
	
	public SignalActivity() {
		signals = new SignalManager(this);
		LifecycleHelper.registerSignals(signals);
	}
	
	public SignalManager getSignals() {
		return signals;
	}
	
	// lifecycle overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signals.dispatch(LifecycleHelper.ON_CREATE, (Object[]) null);
    }

    private boolean resumed = false;
    private boolean focused = false;
    /**
     * Last combined state, kept so onResumeFully fires only on a change from false to true.
     */
    private boolean fullyResumed = false;
    
    
    @Override
    protected void onResume() {
        super.onResume();
        signals.dispatch(LifecycleHelper.ON_RESUME, (Object[]) null);
        this.resumed = true;
        updateFullyResumed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	this.focused = hasFocus;
    	signals.dispatch(LifecycleHelper.ON_WINDOW_FOCUS_CHANGED, new Boolean[] { hasFocus });    
    	updateFullyResumed();
    }
    
    // fires onResumeFully once the activity is both resumed and focused
    private void updateFullyResumed() {
        // Example: onResume sets resumed while focus is still false, so nothing fires; focus then
        // arrives, the combined value becomes true, differs from the stored false, and
        // onResumeFully fires. Losing focus resets the stored value silently, so regaining it
        // fires again.
        boolean shouldBeFullyResumed = focused && resumed;
        if (shouldBeFullyResumed != fullyResumed) {
        	fullyResumed = shouldBeFullyResumed;
        	if (fullyResumed) {
            	signals.dispatch(LifecycleHelper.ON_RESUME_FULLY, (Object[]) null);	
        	}
        }
    }
    
    @Override
    protected void onPause() {
    	// Cleared before any dispatch so the updateFullyResumed call at the end drops fullyResumed
    	// without firing.
    	resumed = false;
        // pause pre is fired before the activity itself is paused
        signals.dispatch(LifecycleHelper.ON_PAUSE_PRE, (Object[]) null);
        super.onPause();
        signals.dispatch(LifecycleHelper.ON_PAUSE, (Object[]) null);
        updateFullyResumed();
    }

    @Override
    protected void onDestroy() {
        // destroy pre is fired before the activity itself is destroyed
        signals.dispatch(LifecycleHelper.ON_DESTROY_PRE, (Object[]) null);
        super.onDestroy();
        signals.dispatch(LifecycleHelper.ON_DESTROY, (Object[]) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        signals.dispatch(LifecycleHelper.ON_STOP, (Object[]) null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        signals.dispatch(LifecycleHelper.ON_START, (Object[]) null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // dispatch result signal for whoever is expecting it
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode arrive boxed as Integer; listeners can read them with
        // SignalManager.toInt.
        signals.dispatch(LifecycleHelper.ON_ACTIVITY_RESULT, new Object[] { requestCode, resultCode, data });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	signals.dispatch(LifecycleHelper.ON_SAVE_INSTANCE_STATE, new Object[] { outState });
    }
    
    // used for back press
    Integer[] backPressResult = new Integer[1];
    
    @Override
    public void onBackPressed() {
    	// Reset on every press so a consumption from an earlier press does not carry over.
    	backPressResult[0] = 0;
    	// The array is an Integer[] passed as Object[]; a listener must store an Integer, since
    	// other types throw ArrayStoreException.
    	signals.dispatch(LifecycleHelper.ON_BACK_PRESSED, backPressResult);
    	// a listener sets a non-zero value to consume the back press
    	if (backPressResult[0] == 0) {
        	super.onBackPressed();
    	}    	
    }

    
 
    /////////////////////////////////////////////////////
    // Adaptive orientation handling
    
    public void adaptOrientation() {
    	// USER_PORTRAIT exists from API 18 and SENSOR_PORTRAIT from API 9, so older devices fall
    	// back to fixed portrait.
    	if (DisplayUtils.getSdkVersion() >= 18) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    	}
    	else if (DisplayUtils.getSdkVersion() >= 9) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    
    
    /////////////////////////////////////////////////////
    // Touch event filtering
    // Input events are dropped once the activity is finishing

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super reports the event as not handled, so nothing in
        // the view tree sees it.
        if (isFinishing()) return false;
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (isFinishing()) return false;
        return super.dispatchTrackballEvent(ev);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchGenericMotionEvent (MotionEvent ev) {
        if (isFinishing()) return false;
        return super.dispatchGenericMotionEvent(ev);
    }
    
}
