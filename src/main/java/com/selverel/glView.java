/*
 * A GLSurfaceView that is its own on-demand renderer and forwards lifecycle, touch, stylus and
 * accelerometer input to a native engine through JNI. onTouchEvent, running on the UI thread,
 * turns each pointer into native begin, move and end calls with a bottom-left origin. It then
 * requests a frame and waits on drawWaiter, which onDrawFrame notifies. Other threads queue work
 * with postOnRenderThread, and each frame runs that work once the native root view exists. After
 * that, each frame calls the delegate, draws natively and posts onRenderFinished back to the
 * handler. check() follows most native calls and throws unless jniCheck returns 3.
 */
package com.selverel;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.selverel.libs.async.TaskQueue;
import com.selverel.libs.async.Waiter;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.utils.DisplayUtils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base class for a GLSurfaceView that uses JNI to get an openGL context and run in a seperate
 * thread.
 * 
 * A RenderDelegate may be registered to perform actions on the render thread before every
 * frame.
 *
 */
public class glView extends GLSurfaceView implements GLSurfaceView.Renderer, ShakeSensor.AccelerationListener, SignalManager.Listener
{
	/**
	 * onFrameStart runs on the render thread before each native draw. onRenderFinished is posted
	 * to the handler after a frame, with at most one such post pending at a time.
	 */
	public interface RenderDelegate
	{
		public void onFrameStart(glView view);
		public void onRenderFinished(glView view);
	}
	RenderDelegate delegate;

	public boolean surfaceCreated = false;
	public boolean surfaceChanged = false;
	
	private Handler handler = null;

	/**
	 * Holds tasks from any thread until the start of a frame; they run only after renderReady
	 * becomes true.
	 */
	TaskQueue renderThreadQueue = new TaskQueue();
	Waiter drawWaiter = new Waiter();
	Waiter delegateWaiter = new Waiter();
	/**
	 * Last reported position for each pointer id, where -1 means the pointer is up. Ids must stay
	 * below 32.
	 */
	float[] oldX = new float[32];
	float[] oldY = new float[32];
	boolean isRendering = false;
	
	DelegateRenderTask delegateOnRender = new DelegateRenderTask();
	
	public boolean renderReady = false;
	
	ThreadSignal pauseRunner = new ThreadSignal();
	
	Thread renderThread;
	
	Runnable clickFeedBackRunnable = null; 
	
	/**
	 * Loads the native libraries before any instance exists, because init calls registerNatives
	 * and other native methods straight away.
	 */
	static
	{
		JNIHelper.smartLoadLibrary("gnustl_shared");
		JNIHelper.smartLoadLibrary("mffaceffects");
	}
	
	private static String TAG = "glView";
	/**
	 * Handle returned by newJNIState; onExit sets it to 0 after the native views are destroyed.
	 */
	long nativeState;
	
	public glView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public void setglViewDelegate(RenderDelegate delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * Convenience constructor. Same as glView(context, null).
	 * 
	 * @param context
	 */
	public glView(Context context)
	{
		this(context, null);
	}
	
	/**
	 * The order here matters. Natives are registered before any other JNI call, and the GL client
	 * version and config chooser are set before setRenderer. The render mode is set after
	 * setRenderer, because GLSurfaceView needs a renderer before it accepts a render mode.
	 */
	private void init()
	{
		handler = new Handler();
		
		registerNatives();
		
		for(int i=0;i<oldX.length;i++)
		{
			oldX[i] = -1;
			oldY[i] = -1;
		}
		
		nativeState = newJNIState();
		if(!detectOpenGLES20())
		{
			// Fail when the device lacks OpenGL ES 2.0
	        ConfigurationInfo info = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
	        throw new RuntimeException("Device does not suppoert OpenGL 2.x. It has " + info.reqGlEsVersion);
		}

        // Let our view use openglES 2.0
		setEGLContextClientVersion(2);
        // Passing false asks for a config without a depth buffer.
        setEGLConfigChooser(false);
        setRenderer(this);
	
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        
        jniSetPPC(DisplayUtils.getPpc());
        check();
	}
	
	/**
	 * Before the first frame has recorded renderThread, tasks simply wait in the queue without
	 * triggering a render.
	 */
	public void postOnRenderThread(Runnable task)
	{
		renderThreadQueue.enqueue(task, 1.0, true);
		if(renderThread != null)
			requestRender();
	}
	
	public long getNativeState()
	{
		return nativeState;
	}

	private boolean detectOpenGLES20()
	{
	    ActivityManager am =
	            (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
	                ConfigurationInfo info = am.getDeviceConfigurationInfo();
	                // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000
	                // means ES 2.0; a value of 0 is also accepted.
	                return (info.reqGlEsVersion >= 0x20000 || info.reqGlEsVersion == 0);

	}

	/**
	 * Returns 0 for a finger and 1 for a stylus. It returns 2 for a stylus with its button down,
	 * which is detected only on API 10–13; on API 14 and above the result is only ever 0 or 1.
	 */
	@TargetApi(14)
	public int isPen(MotionEvent event)
	{
		boolean usingPen = false;
		boolean hover = false;

		if(DisplayUtils.getSdkVersion() >= 14)
		{
			if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
				usingPen = true;
		}
		else if(DisplayUtils.getSdkVersion() >= 10)
		{
			// Older devices flag the stylus and its button in the meta state
			if((event.getMetaState() & 0x200) != 0)
				usingPen = true;
	
			if(usingPen && (event.getMetaState() & 0x800) != 0)
				hover = true;
		}
		return hover ? 2: (usingPen ? 1 : 0);
	}

	/**
	 * Consumes every key-down event, so none reach other handlers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d(TAG, "got keyDown event " + event.getAction());
		return true;
	}
	
	/**
	 * Returns false so the input method still gets to handle the key.
	 */
	public boolean onKeyPreIme(int keyCode, android.view.KeyEvent event) 
	{
		Log.d(TAG, "got keyPreIme " + keyCode);
		return false;
	}
	
	public boolean onGenericMotionEvent(MotionEvent event) 
	{
		Log.d(TAG, "got generic event " + event.getActionMasked());
		return true;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) 
	{
		check();
		
		int usingPen = isPen(event);
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE: 
			{
				break;
			}
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d(TAG, "action down");
				break;
			case MotionEvent.ACTION_CANCEL:
			{
				// A cancelled gesture ends every pointer in native code, and the stored positions
				// are cleared.
				Log.d(TAG, "action cancel");
				break;
			} 
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				Log.d(TAG, "action up");
				break;
			}
			default:
			{
				Log.d(TAG, "unknown event " + (event.getAction()&MotionEvent.ACTION_MASK));
			}
		}
		
		if(usingPen > 0)
		{
			// Stops parent views from taking over the gesture, so stylus strokes are not turned
			// into scrolls.
			getParent().requestDisallowInterceptTouchEvent(true);
		
			if(usingPen == 2)
				Log.d(TAG, "button pressed detected");
			jniUsingPen(event.getPressure(), usingPen);
		
			check();
		}

		
		if(event.getPointerCount() == 0)
		{
			Log.d(TAG, "WTF its 0");
		}
		// Index of the pointer that changed, taken from the pointer index bits of the action
		final int action = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		
		double timeStamp = event.getEventTime();
		
		check();
		// Loop through all the pointers
		for (int pointerIndex = 0, n = event.getPointerCount(); pointerIndex < n; pointerIndex++) 
		{
			final float tx;
			final float ty;
			final int id;
			
			final int maskedAction = event.getAction()&MotionEvent.ACTION_MASK;
			
			switch(maskedAction)
			{
				// Down and up events only report the pointer that changed, so it is handled once and the loop ends
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
				{
					tx = event.getX(action);
					ty = event.getY(action);
					id = event.getPointerId(action);
					pointerIndex = event.getPointerCount();
					break;
				}
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				{
					// For DOWN and UP the action holds pointer index 0, so getX() and
					// getPointerId(action) refer to the same pointer.
					tx = event.getX();
					ty = event.getY();
					id = event.getPointerId(action);
					pointerIndex = event.getPointerCount();
					break;
				}
				default:
				{
					// MOVE events report every active pointer, so each one is read by its own
					// index.
					tx = event.getX(pointerIndex);
					ty = event.getY(pointerIndex);
					id = event.getPointerId(pointerIndex);
				}
			}

			// Pressure is only used for pens; otherwise the force is 1.0
			final double force;
			
			if(usingPen > 0)
			{
				force = event.getPressure();
			}
			else
			{
				force = 1.0;
			}
			
			final int pointerId = id;
			// Converts milliseconds to seconds; for example, 12500 ms becomes 12.5.
			final double currentTime = event.getEventTime() / 1000.0;
			
			final float finalX = tx;
			// Flips y to a bottom-left origin. With a height of 800, ty 0 becomes 799 and ty 799
			// becomes 0.
			final float finalY = getHeight()-ty - 1;
			
			switch(event.getAction()&MotionEvent.ACTION_MASK)
			{
			
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
				{
					jniTouchBegin(finalX, finalY, force, pointerId, currentTime);
					check();
					oldX[pointerId] = finalX;
					oldY[pointerId] = finalY;
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: 
				{					
					jniTouchEnd(finalX, finalY, force, pointerId, currentTime);
					check();
					oldX[pointerId] = -1;
					oldY[pointerId] = -1;
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					// Skips native move calls for pointers whose position has not changed, since
					// MOVE lists every pointer even when only one has moved.
					if(oldX[pointerId] != finalX || oldY[pointerId] != finalY)
						jniTouchMoved(finalX, finalY, force, pointerId, currentTime);
					check();
					oldX[pointerId] = finalX;
					oldY[pointerId] = finalY;
					break;
				}
				default:
				{
					Log.d(TAG, "unknown event" + (event.getAction() & MotionEvent.ACTION_MASK));
				}
			}
		}
		
		check();
		
		// Reset comes before requestRender so that a notifyDone from an earlier frame cannot end
		// this wait; onDrawFrame wakes the waiter once it has drawn.
		drawWaiter.reset();
		requestRender();
		drawWaiter.waitFor(1.0);
		
		return true;
	}
	
	public native int jniCheck();

	public native void jniAccelChanged(float x, float y, float z);

	/**
	 * Throws with the returned value whenever jniCheck gives anything other than 3, so a mismatch
	 * on the native side shows up next to the call that caused it.
	 */
	public void check()
	{
		int d = jniCheck();
		
		if(d != 3)
		{
			throw new RuntimeException("jni imbalance " + d);
		}
	}
    
    /**
     * acquire locks and creates the condition on first use. awaitSignal must be called while the
     * lock is held, and run signals one waiting thread.
     */
    class ThreadSignal implements Runnable
    {
        ReentrantLock lock = new ReentrantLock();
        Condition condition;
        
        public ThreadSignal()
        {
        }
        
        public void acquire()
        {
            lock.lock();
            if(condition == null)
                condition = lock.newCondition();
        }
        
        public void release()
        {
            lock.unlock();
        }
        
        public void awaitSignal()
        {
            condition.awaitUninterruptibly();
        }

		@Override
		public void run()
		{
			lock.lock();
			
			condition.signal();
			
			lock.unlock();
		}
    };
    
    /**
     * The finished flag is synchronized because the render thread reads it and the handler thread
     * sets it; it blocks a new post until the previous callback has run.
     */
    class DelegateRenderTask implements Runnable
    {
    	boolean finished = true;
	
    	public synchronized boolean isFinished()
    	{
    		return finished;
    		
    	}

    	public synchronized void setFinished(boolean finished)
    	{
    		this.finished = finished;
    	}
    	
    	@Override
    	public void run() 
    	{
    		if(delegate != null)
    		{
    			delegate.onRenderFinished(glView.this);
    		}
    		setFinished(true);
    	}
    };
    
    public boolean isOnRenderThread()
	{
    	return renderThread != null && renderThread.equals(Thread.currentThread());
	}
    
    public void assertOnGLThread()
    {
    	if(!isOnRenderThread())
		{
			throw new RuntimeException("Not on GL thread");
		}
    }
    
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		isRendering = true;
		
		// Recorded on every frame, since GLSurfaceView calls onDrawFrame on its own thread;
		// isOnRenderThread and postOnRenderThread depend on this field.
		renderThread = Thread.currentThread();
		
		if(!isOnRenderThread())
			throw new RuntimeException("Calling onDrawFrame outside of render thread");

		// Becomes true once the native side reports its root view as created (1) and is never
		// cleared afterwards.
		if(!renderReady && jniRootViewCreated() == 1)
		{
			renderReady = true;
		}

		check();
		if(renderReady)
			renderThreadQueue.runTasks();

		check();
		if(delegate != null)
			delegate.onFrameStart(this);
		
		int delegateNeedsRedraw1 = drawFrame();

		int delegateNeedsRedraw2 = getNeedsRedraw();
		// The larger of the two flags wins, so a 1 from either one, or a view that is not yet
		// ready, schedules another frame.
		int delegateNeedsRedraw = delegateNeedsRedraw1 > delegateNeedsRedraw2 ? delegateNeedsRedraw1 : delegateNeedsRedraw2;
		
		if(delegateNeedsRedraw == 1 || !renderReady)
		{
			requestRender();
		}
		
		// Wakes onTouchEvent, which is waiting for this frame.
		drawWaiter.notifyDone();
		// Posts the finished callback only after the previous one has run, so callbacks do not
		// pile up on the handler.
		if(delegateOnRender.isFinished())
		{
			handler.removeCallbacks(delegateOnRender);
			delegateOnRender.setFinished(false);
			handler.post(delegateOnRender);
		}
		isRendering = false;
	}
	
	/**
	 * Hook called when the surface is created or changed. Does nothing here.
	 */
	public void initGame() 
	{
	}
	
	public int largestSide()
	{
		if(surfaceWidth > surfaceHeight)
			return surfaceWidth;
		return surfaceHeight;
	}
	
	public int surfaceWidth;
	public int surfaceHeight;
	/**
	 * Sets the viewport and stores the size before initGame and the native resize, so both see the
	 * new dimensions; it then requests a frame to draw at that size.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		clearGC();
		
		GLES20.glViewport(0, 0, width, height);
		
		surfaceChanged = true;
		surfaceWidth = width;
		surfaceHeight = height;
		Log.d(TAG, "Surface size changed " + width + "x" + height);
	
		initGame();
		
		clearGC();
		
		float sw = surfaceWidth;
		float sh = surfaceHeight;
		jniOnSurfaceChanged(sw, sh);
		
		requestRender();
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		surfaceCreated = true;
		Log.d(TAG, "Surface created");
		initGame();
		jniOnSurfaceCreated();
	}
	
	/** 
	 * Registers our native c methods with the vm.
	 */
	public native static void registerNatives();
	public native void jniSetPPC(double ppc);
	
	public native void jniOnSurfaceCreated();
	
	public native void jniOnSurfaceChanged(float width, float height);
	public native int jniRootViewCreated();
	public native int drawFrame();
	public native int getNeedsRedraw();
	
	public native void jniOnPause();
	public native void jniOnResume();
	
	public native void jniDestroyViews();
	
	public native void jniTouchBegin(float x, float y, double force, int pointerId, double currentTime);
	public native void jniTouchEnd(float x, float y, double force, int pointerId, double currentTime);
	public native void jniTouchMoved(float x, float y, double force, int pointerId, double currentTime);
	public native void jniUsingPen(float force, int usingPen);

	native long newJNIState();
	
	/**
	 * Clears the surface flags and pauses the native side before super.onPause stops the GL
	 * thread.
	 */
	@Override
	public void onPause() 
	{
		Log.d(TAG, "Surface pausing");
		surfaceCreated = false;
		surfaceChanged = false;
		jniOnPause();
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		// super.onResume restarts the GL thread before the native side resumes.
		Log.d(TAG, "Surface resuming");
		super.onResume();
		jniOnResume();
	}
	
	/**
	 * After this, getNativeState returns 0.
	 */
	public void onExit()
	{
		Log.d(TAG, "Surface destroying");
		jniDestroyViews();
		nativeState = 0;
	}
	
	private void checkGlError(String op) 
	{
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) 
        {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
	
	public void clearGC()
	{
		System.gc();
	}
	
	/**
	 * The runnable is created once and reused. Posting it makes the click sound play on the
	 * handler thread even when this is called from the render thread.
	 */
	public void clickFeedback()
	{
		if(clickFeedBackRunnable == null)
			clickFeedBackRunnable = new Runnable()
			{
				public void run() 
				{
					playSoundEffect(SoundEffectConstants.CLICK);	
				}
			};
			
		handler.post(clickFeedBackRunnable);
	}
	
	/**
	 * Passes accelerometer readings straight to native code.
	 */
	public void onAccelerationChanged(float x, float y, float z) 
	{
		jniAccelChanged(x, y, z);
	}
	
	public void onShake(float strength) 
	{
		
	}
	
	/**
	 * Maps lifecycle signals to their methods: "onPause-pre" to onPause, "onResume" to onResume
	 * and "onDestroy-pre" to onExit. Any other signal is ignored.
	 */
	@Override
	public void onSignal(Object sender, Comparable<?> signal, Object[] params) 
	{
		if(signal.equals("onPause-pre"))
		{
			onPause();
		}
		else if(signal.equals("onResume"))
		{
			onResume();
		}
		else if(signal.equals("onDestroy-pre"))
		{
			onExit();
		}
	}
}
