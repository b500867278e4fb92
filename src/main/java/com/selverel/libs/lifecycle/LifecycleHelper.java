/*
 * Defines the string keys for activity lifecycle signals, registers all of them on a
 * SignalManager, and walks a view tree to hook views into those signals. Each view implementing
 * SignalManager.Listener is connected to every signal registered at that moment. Each view with a
 * public setActivity(Activity) receives the activity by reflection. registerSignals therefore has
 * to run before attaching, because connectAll only reaches signals that already exist.
 */
package com.selverel.libs.lifecycle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LifecycleHelper
{
	public static final String ON_CREATE = "onCreate";
	public static final String ON_START = "onStart";
	public static final String ON_PAUSE = "onPause";
	public static final String ON_PAUSE_PRE = "onPause-pre"; // triggered just before onPause
	public static final String ON_RESUME = "onResume";
	public static final String ON_STOP = "onStop";
	public static final String ON_DESTROY = "onDestroy";
	public static final String ON_DESTROY_PRE = "onDestroy-pre"; // triggered just before onDestroy
	
	public static final String ON_WINDOW_FOCUS_CHANGED = "onWindowFocusChanged";
	/**
	 * Dispatched by SignalActivity each time it becomes both resumed and window-focused.
	 */
	public static final String ON_RESUME_FULLY = "onResumeFully";
	
	public static final String ON_ACTIVITY_RESULT = "onActivityResult";
	public static final String ON_BACK_PRESSED = "onBackPressed";
	public static final String ON_SAVE_INSTANCE_STATE = "onSaveInstanceState";
	
	
	// attach signals to everything!
	public static void attachSignals(SignalActivity a)
	{
		// this will attach signals to every single view in your heirarchy
		View v = a.findViewById(android.R.id.content);
		// Uses the activity's own manager, whose constructor has already registered every
		// lifecycle key.
		LifecycleHelper.attachRecursive(a, a.getSignals(), v);
	}
	
	public static void attachSignals(Activity a, SignalManager signals)
	{
		// this will attach signals to every single view in your heirarchy
		View v = a.findViewById(android.R.id.content);
		LifecycleHelper.attachRecursive(a, signals, v);
	}
	
	public static void attachSignals(Activity a, int containerId, SignalManager signals)
	{
		// this will attach signals to every single view in your heirarchy
		View v = a.findViewById(containerId);
		LifecycleHelper.attachRecursive(a, signals, v);
	}
	
	/**
	 * Pre-order depth-first walk: a view is connected and given the activity before its children
	 * are visited.
	 */
	public static void attachRecursive(Activity a, SignalManager signals, View root)
	{
		if (root instanceof SignalManager.Listener) {
			// Repeat attaches do not duplicate listeners, since addListener skips a listener
			// already present by equals.
			signals.connectAll((SignalManager.Listener) root);
		}
		
		// if there is a public setActivity(Activity) handle it
		Method methodSetActivity = null;
		try {
			// getMethod finds only public methods, inherited ones included; anything else ends
			// here as NoSuchMethodException and the view is skipped.
			methodSetActivity = root.getClass().getMethod("setActivity", Activity.class);
		} catch (NoSuchMethodException e) {
			methodSetActivity = null;
		}
		
		if (methodSetActivity != null) {
			try {
				// Failures are rethrown unchecked; InvocationTargetException wraps an exception
				// thrown by setActivity itself.
				methodSetActivity.invoke(root, a);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Could not setActivity automaticly cause its not public", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("could not setActivity automaticly", e);
			}	
		}
		

		// recurse 
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			int childCount = group.getChildCount();
			for (int i =0; i < childCount; i++) {
				View childView = group.getChildAt(i);
				attachRecursive(a, signals, childView);
			}
		}
	}
	
	/**
	 * register throws for a key that already exists, so this may run only once per manager.
	 */
	public static void registerSignals(SignalManager signals)
	{
		// register the lifecycle signals with the signal manager
		signals.register(ON_CREATE);
		signals.register(ON_START);
		signals.register(ON_PAUSE);
		signals.register(ON_PAUSE_PRE);
		signals.register(ON_RESUME);
		signals.register(ON_STOP);
		signals.register(ON_DESTROY);
		signals.register(ON_DESTROY_PRE);		
		
		signals.register(ON_ACTIVITY_RESULT);
		signals.register(ON_SAVE_INSTANCE_STATE);
		signals.register(ON_BACK_PRESSED);

		signals.register(ON_WINDOW_FOCUS_CHANGED);
		signals.register(ON_RESUME_FULLY);
	}
}
