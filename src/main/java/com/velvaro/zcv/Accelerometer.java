/*
 * Registers for accelerometer and gyroscope updates and hands each reading, remapped to the
 * display orientation, to native code through the handle given at construction. The start and stop
 * methods register or drop one sensor each. pause unregisters everything but keeps the chosen
 * sensors, and resume registers them again and recomputes the orientation flags, so those flags
 * stay false until resume has run once.
 */
package com.velvaro.zcv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Forwards accelerometer and gyroscope readings to native code with every axis negated; when the
 * display is rotated a quarter turn, x and y are also swapped, and at 180 or 270 degrees their signs
 * are flipped.
 */
public class Accelerometer implements SensorEventListener
{

	private Context			mContext = null;
	private SensorManager	mSensorManager = null;
	private boolean			mRotateValues = false;
	private boolean			mFlipValues = false;
	private Sensor			mAccelerometer = null;
	private Sensor			mGyro = null;
	/**
	 * Native handle passed unchanged as the first argument of every supply call.
	 */
	private long			mCObject = 0;
	private float[]			mRotationMatrix = new float[9];


	Accelerometer(long cobj, Context context)
	{
		mCObject = cobj;
		mContext = context;
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
	}

	public void startAccelerometer()
	{
		// A non-null field marks the sensor as started; repeated calls return without registering
		// again.
		if(mAccelerometer!=null)
			return;

		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopAccelerometer()
	{
		if(mAccelerometer==null)
			return;

		mSensorManager.unregisterListener(this, mAccelerometer);
		mAccelerometer = null;
	}

	public boolean startGyro()
	{
		if(mGyro!=null)
			return true;

		mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		// No gyroscope on the device: the field stays null so a later call tries again, and the
		// caller learns of it from the false result.
		if(mGyro==null)
			return false;

		mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);

		return true;
	}

	public void stopGyro()
	{
		if(mGyro==null)
			return;

		mSensorManager.unregisterListener(this, mGyro);
		mGyro = null;
	}

	@SuppressLint("NewApi")
	public void resume()
	{
		// Only sensors still started are registered again; pause leaves these fields set so this
		// can happen.
		if(mAccelerometer!=null)
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		if(mGyro!=null)
			mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);

		final Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Display.getRotation exists from API 8; older devices fall back to comparing width and
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			int      orientation = display.getRotation();
			// 90 and 270 swap x and y; 180 and 270 flip their signs.
			mRotateValues = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
			mFlipValues = orientation == Surface.ROTATION_180 || orientation == Surface.ROTATION_270;
		}
		else
		{
			int width = display.getWidth();
			int height = display.getHeight();
			boolean isPortrait = height>width;
			// The aspect ratio can only reveal a quarter turn, so this fallback leaves mFlipValues
			// at its previous value.
			mRotateValues = !isPortrait;
		}
	}


	public void pause()
	{
		// Unregisters both sensors at once but keeps mAccelerometer and mGyro, so resume can
		// restore them.
		mSensorManager.unregisterListener(this);
	}


	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float flip = mFlipValues ? -1.f : 1.f;

		// Sensors are matched by identity against the stored fields, so events arriving after a
		// stop no longer match and are dropped.
		if(event.sensor==mAccelerometer)
		{
			// Rotated mapping (x, y, z) -> (-y, x, -z), e.g. (1, 2, 3) -> (-2, 1, -3). Unrotated
			// mapping is (-1, -2, -3). At 180 and 270 x and y change sign: (1, 2, -3) and (2, -1, -3).
			if(mRotateValues)
				supplyAcceleration(mCObject, -flip*event.values[1], flip*event.values[0], -1.f*event.values[2]);
			else
				supplyAcceleration(mCObject, -flip*event.values[0], -flip*event.values[1], -1.f*event.values[2]);
		}
		else if(event.sensor==mGyro)
		{
			// Same remapping as the accelerometer branch, plus the event timestamp in nanoseconds.
			if(mRotateValues)
				supplyGyro(mCObject, -flip*event.values[1], flip*event.values[0], -1.f*event.values[2],event.timestamp);
			else
				supplyGyro(mCObject, -flip*event.values[0], -flip*event.values[1], -1.f*event.values[2],event.timestamp);
		}
	}


	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public native void supplyAcceleration(long cObject, float x, float y, float z);
	public native void supplyGyro(long cObject, float x, float y, float z, long timestamp);

	public boolean hasGyro()
	{
		List<Sensor> sensorListGyro = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
		// Reports whether the hardware has a gyroscope at all, whether or not startGyro has run.
		return sensorListGyro.size() > 0;
	}

}
