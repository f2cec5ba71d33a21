/*
 * Stand-in for the native AR engine's side of Accelerometer's native methods: keeps, per handle,
 * the latest acceleration, the latest gyro values and the gyro's timestamp.
 */
package com.velvaro.zcv.stubs;

import com.velvaro.zcv.Accelerometer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(Accelerometer.class)
public class EngineAccelerometer
{
	public static class Received
	{
		public float[]	acceleration = null;
		public float[]	gyro = null;
		public long		gyroTimestamp = 0;
	}

	private static final Map<Long, Received>	sReceived = new HashMap<Long, Received>();

	public static synchronized Received received(long cObject)
	{
		return sReceived.computeIfAbsent(cObject, k -> new Received());
	}

	@Implementation
	public void supplyAcceleration(long cObject, float x, float y, float z)
	{
		received(cObject).acceleration = new float[]{x, y, z};
	}

	@Implementation
	public void supplyGyro(long cObject, float x, float y, float z, long timestamp)
	{
		Received r = received(cObject);
		r.gyro = new float[]{x, y, z};
		r.gyroTimestamp = timestamp;
	}
}
