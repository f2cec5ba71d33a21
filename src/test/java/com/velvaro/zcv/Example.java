package com.velvaro.zcv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.TextView;

import com.velvaro.zcv.stubs.EngineAccelerometer;
import com.velvaro.zcv.stubs.EngineCamera2;
import com.velvaro.zcv.stubs.EngineDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The start: does the engine's part, on a phone with one back camera and a motion sensor, and prints
 * what the engine stand-ins received. Run it with the README's start command (-Durl=..., -Dbody=...).
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();

		Camera2Test.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		Camera2 camera = new Camera2(app, Camera2Test.DEFAULT_ID);
		camera.setNativePtr(1);
		camera.start();
		// CAMERA is not yet granted, so camera.start launched the permission screen; it is built
		// from that intent and answered with a grant, and only then does tryCameraOpen open the
		// camera.
		PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		System.out.println("Permission screen: " + ((TextView)screen.findViewById(R.id.erCameraAccessDeniedText)).getText());
		PermissionsActivityTest.answer(screen, PackageManager.PERMISSION_GRANTED);
		System.out.println("  the user grants; permissiongranted=" + shadowOf(screen).getResultIntent().getBooleanExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, false));
		camera.tryCameraOpen();
		// The camera's work runs on its own thread's looper, so frames appear only after that
		// looper is idled.
		Camera2Test.cameraLooper(camera).idle();
		for(EngineCamera2.Frame f : EngineCamera2.frames(1))
			System.out.println("Camera frame: " + f.width + "x" + f.height + ", rotation " + f.cameraRotation + ", front " + f.isFrontCamera);

		Sensor sensor = AccelerometerTest.addSensor(Sensor.TYPE_ACCELEROMETER);
		Accelerometer accelerometer = new Accelerometer(2, app);
		accelerometer.startAccelerometer();
		// No gyroscope sensor is added here.
		System.out.println("Gyro started: " + accelerometer.startGyro());
		accelerometer.resume();
		AccelerometerTest.send(sensor, 0.5f, 9.8f, 0.1f, 1);
		System.out.println("Reading (0.5, 9.8, 0.1) reached the engine as " + Arrays.toString(EngineAccelerometer.received(2).acceleration));

		Download download = new Download(3);
		// Without -Durl the URL is an empty string; giving -Dbody switches the download to POST
		// with the body as UTF-8 bytes.
		download.setURL(System.getProperty("url", ""));
		if(System.getProperty("body")!=null)
		{
			download.setIsPost(true);
			download.setMethodBody(System.getProperty("body").getBytes("UTF-8"));
		}
		download.start();
		// Blocks until the download reports error (2) or completion (3).
		EngineDownload.Received r = EngineDownload.awaitEnd(3);
		System.out.println("Download statuses " + r.statuses + ", HTTP " + r.statusCode + ", body:\n" + r.body.toString("UTF-8"));
	}
}
