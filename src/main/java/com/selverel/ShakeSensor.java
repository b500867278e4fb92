package com.selverel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Listens to the accelerometer and forwards its readings to an AccelerationListener. Call
 * setContext(context) first, then start(listener).
 */
public class ShakeSensor
{
	/** Callback methods for when motion is detected. */
	public interface AccelerationListener {
		/** Shake callback. */
		void onShake(float strength); 
		/** Will be called every time accelerometer values are changed. */
		void onAccelerationChanged(float x, float y, float z);
	}
	
	/**
	 * All state is static, so there is a single sensor registration and listener per process.
	 */
	private static Sensor sensor;
	private static SensorManager sensorManager;
	
	private static AccelerationListener listener;
	private static Boolean accelerometerPresent;
	private static float shakeThreshold = 0.2f;
	private static int shakeInterval = 1000;
	
	private static boolean active = false;
	
	/** Returns true if the ShakeSensor is presently active. */
	public static boolean isActive()
	{
		return active;
	}
	
	/** Stops the sensor from listening to accelerometer events. */
	public static void stop()
	{
		active = false;
		try
		{
			// Unregistering is best effort: any exception is ignored, and active is cleared first
			// either way.
			if (sensorManager != null && sensorListener != null)
				sensorManager.unregisterListener(sensorListener);
		}
		catch (Exception e) { }
	}
	
	static Context context = null;
	
	/** Returns the application context that was passed into ShakeSensor when it was initially
	 *  configured. */
	public static Context getContext() 
	{
		return context;
	}
	
	/** Set the context. The application context of the given context is stored. */
	public static void setContext(Context con)
	{
		// Must be called before start() or hasAccelerometer(), which read this context.
		context = con.getApplicationContext();
	}
	
	/** Returns true if the device has an accelerometer.*/
	public static boolean hasAccelerometer()
	{
		// The answer is cached on the first call; if no context was set yet, false is cached for
		// good.
		if(accelerometerPresent == null)
		{
			if(getContext() != null)
			{
				sensorManager = (SensorManager)  getContext().getSystemService(Context.SENSOR_SERVICE);
				boolean accelSupported = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
				accelerometerPresent = new Boolean(accelSupported);
			}
			else
				accelerometerPresent = Boolean.FALSE;
		}
		
		return accelerometerPresent.booleanValue();
	}
	/** 
	 * Stores the shake parameters.
	 * @param threshold : The shake threshold.
	 * @param interval  : The shake interval in milliseconds.
	 */
	public static void setShakeParameters(int threshold, int interval)
	{
		// The int threshold is stored in a float field, so fractional thresholds cannot be passed
		// here.
		shakeThreshold = threshold;
		shakeInterval = interval;
	}
	
	/**
	 * Start listening to accelerometer data using the context set with setContext().
	 * @param listener : An AccelerationListener that is notified whenever acceleration data is
	 * updated.
	 */
	public static void start(AccelerationListener listener)
	{
		// Throws if setContext() has not been called, since getContext() is then null.
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		
		List<Sensor> aSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer nothing is registered, active stays unchanged and the previous
		// listener is kept.
		if (aSensors.size() > 0) 
	    {
			sensor = aSensors.get(0);
			// active reflects whether registration succeeded. A later start() replaces the single
			// stored listener.
			active = sensorManager.registerListener(
					sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
			ShakeSensor.listener = listener;
		}
	}
	
	public static void startWithParameters(AccelerationListener listener, 
			int threshold, int interval)
	{
		setShakeParameters(threshold, interval);
		start(listener);
	}

	private static SensorEventListener sensorListener = new SensorEventListener() 
	{
		private long lastTimestamp = 0;
		private long previousTimestamp = 0;
		private long shakeStartTime = 0;
		private long lastShakeTime = 0;
		private float accelX = 0;
		private float accelY = 0;
		private float accelZ = 0;
		private float deltaX = 0;
		private float deltaY = 0;
		private float deltaZ = 0;
		private float totalDelta = 0;
		
		/**
		 * Standard Event override, not used
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		/**
		 * Standard Event override, reacts to accelerometer sensor changes
		 */
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			lastTimestamp = event.timestamp;
			// Readings are divided by 10, so standard gravity of 9.81 m/s² is reported as about
			// 0.981.
			accelX = event.values[0]/10;
			accelY = event.values[1]/10;
			accelZ = event.values[2]/10;
			// Every reading is forwarded; the listener must be set, since null is not checked
			// here.
			listener.onAccelerationChanged(accelX, accelY, accelZ);
		}
	};
};
