package com.velvaro.zcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.velvaro.zcv.stubs.EngineAccelerometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest
{
	private final Application	mApp = RuntimeEnvironment.getApplication();

	private static ShadowSensorManager sensorManager()
	{
		return shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Registers a new shadow sensor of this type with the shared sensor manager and returns it, so
	 * it can be passed to send().
	 */
	static Sensor addSensor(int type)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		sensorManager().addSensor(sensor);
		return sensor;
	}

	/**
	 * Builds one x, y, z event with this timestamp and hands it to the listeners registered for
	 * that sensor; the assertions right after each send rely on the listeners having run before it
	 * returns.
	 */
	static void send(Sensor sensor, float x, float y, float z, long timestamp)
	{
		sensorManager().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(timestamp).build());
	}

	@Test
	public void readingsReachTheEngineNegated()
	{
		Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);
		Accelerometer a = new Accelerometer(201, mApp);
		a.startAccelerometer();
		a.startGyro();
		a.resume();

		send(accel, 1, 2, 3, 10);
		// The gyro timestamp (99) differs from the accelerometer's (10), so the last assertion
		// shows that the gyro keeps its own timestamp.
		send(gyro, 4, 5, 6, 99);

		EngineAccelerometer.Received r = EngineAccelerometer.received(201);
		assertArrayEquals(new float[]{-1, -2, -3}, r.acceleration, 0);
		assertArrayEquals(new float[]{-4, -5, -6}, r.gyro, 0);
		assertEquals(99, r.gyroTimestamp);
	}

	@Test
	public void aRotatedDisplaySwapsOrFlipsXAndY()
	{
		Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
		ShadowDisplay display = shadowOf(((WindowManager)mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		Accelerometer a = new Accelerometer(202, mApp);
		a.startAccelerometer();
		int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		// Expected values for the reading (1, 2, 3): at 90 degrees x becomes -2 and y becomes 1,
		// at 180 both come out unnegated as 1 and 2, and at 270 x becomes 2 and y becomes -1; z
		// stays -3 in every case.
		float[][] expected = {{-2, 1, -3}, {1, 2, -3}, {2, -1, -3}};

		for(int i=0; i<rotations.length; i++)
		{
			display.setRotation(rotations[i]);
			a.resume();
			send(accel, 1, 2, 3, 10);
			assertArrayEquals(expected[i], EngineAccelerometer.received(202).acceleration, 0);
		}
	}

	@Test
	public void pausedOrStoppedSensorsDeliverNothingUntilResumed()
	{
		Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
		Accelerometer a = new Accelerometer(203, mApp);
		a.startAccelerometer();
		a.pause();
		send(accel, 1, 2, 3, 10);
		assertNull(EngineAccelerometer.received(203).acceleration);

		a.resume();
		send(accel, 1, 2, 3, 10);
		assertArrayEquals(new float[]{-1, -2, -3}, EngineAccelerometer.received(203).acceleration, 0);

		a.stopAccelerometer();
		// After stopAccelerometer this reading is dropped, so the previous value (-1, -2, -3)
		// remains.
		send(accel, 7, 8, 9, 20);
		assertArrayEquals(new float[]{-1, -2, -3}, EngineAccelerometer.received(203).acceleration, 0);
	}

	@Test
	public void withoutAGyroscopeGyroIsRefused()
	{
		// No gyroscope sensor is registered in this test, so both calls below are expected to
		// report false.
		Accelerometer a = new Accelerometer(204, mApp);

		assertFalse(a.hasGyro());
		assertFalse(a.startGyro());
	}
}
