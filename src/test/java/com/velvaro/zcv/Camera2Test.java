package com.velvaro.zcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Size;

import com.velvaro.zcv.stubs.CameraImageShadow;
import com.velvaro.zcv.stubs.EngineCamera2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test
{
	/**
	 * Read by reflection from Camera2's private static fields; the tests show DEFAULT_ID choosing
	 * a back camera and USER_DEFAULT_ID a front one.
	 */
	static final String			DEFAULT_ID = ReflectionHelpers.getStaticField(Camera2.class, "DEFAULT_DEVICE_ID");
	private static final String	USER_DEFAULT_ID = ReflectionHelpers.getStaticField(Camera2.class, "USER_DEFAULT_DEVICE_ID");

	private final Application	mApp = RuntimeEnvironment.getApplication();

	static void addCamera(String id, int facing, int orientation)
	{
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics sc = shadowOf(c);
		sc.set(CameraCharacteristics.LENS_FACING, facing);
		sc.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
		// A single 640x480 YUV_420_888 output size, which is the frame size the first test
		// expects.
		sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
			.addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
		shadowOf((CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
	}

	private static Camera2 camera(String id, long ptr)
	{
		Camera2 camera = new Camera2(RuntimeEnvironment.getApplication(), id);
		camera.setNativePtr(ptr);
		return camera;
	}

	static ShadowLooper cameraLooper(Camera2 camera)
	{
		// Reaches through the private mCameraThread to its mHandler, so tests can idle, pause or
		// step the looper that runs the camera's work.
		Handler handler = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mCameraThread"), "mHandler");
		return shadowOf(handler.getLooper());
	}

	/** Starts the camera with CAMERA granted and waits until its thread is idle. */
	private static List<EngineCamera2.Frame> run(Camera2 camera, long ptr)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		camera.start();
		cameraLooper(camera).idle();
		return EngineCamera2.frames(ptr);
	}

	@Test
	public void theDefaultBackCameraDeliversAFrameToTheEngine()
	{
		// 640*480*3/2 = 460800 bytes, the Y plane followed by quarter-size U and V planes, filled
		// with the pattern i*7 so that a wrong offset would change the Y bytes.
		byte[] scene = new byte[640*480*3/2];
		for(int i=0; i<scene.length; i++)
			scene[i] = (byte)(i*7);
		CameraImageShadow.setScene(scene);
		addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 270);
		// The front camera is listed first, so a rotation of 90 with the front flag false shows
		// that the back camera was the one opened.
		addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 90);

		List<EngineCamera2.Frame> frames = run(camera(DEFAULT_ID, 301), 301);

		assertEquals(1, frames.size());
		EngineCamera2.Frame f = frames.get(0);
		assertEquals(640, f.width);
		assertEquals(480, f.height);
		assertEquals(90, f.cameraRotation);
		assertFalse(f.isFrontCamera);
		assertEquals(Arrays.asList(640, 320, 1, 320), Arrays.asList(f.ys, f.us, f.ups, f.vs));
		// The Y plane is the scene's first 640*480 = 307200 bytes.
		assertArrayEquals(Arrays.copyOf(scene, 640*480), f.y);
	}

	@Test
	public void withoutCameraPermissionStartLaunchesTheScreenOnce()
	{
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		Camera2 camera = camera(DEFAULT_ID, 302);

		camera.start();
		// tryCameraOpen is called after start, yet only one permission screen starts, as the null
		// check after the first intent shows.
		camera.tryCameraOpen();
		cameraLooper(camera).idle();

		Intent screen = shadowOf(mApp).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(Manifest.permission.CAMERA, screen.getStringExtra(PermissionsActivity.EXTRA_PERMISSION));
		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertTrue(EngineCamera2.frames(302).isEmpty());
	}

	@Test
	public void theIdChoosesTheCamera()
	{
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
		addCamera("2", CameraCharacteristics.LENS_FACING_BACK, 180);

		// USER_DEFAULT_ID picks the front camera with its orientation of 270; id "2" then opens
		// exactly that camera (180), although "0" is also a back camera.
		EngineCamera2.Frame front = run(camera(USER_DEFAULT_ID, 303), 303).get(0);
		assertTrue(front.isFrontCamera);
		assertEquals(270, front.cameraRotation);

		assertEquals(180, run(camera("2", 304), 304).get(0).cameraRotation);
	}

	@Test
	public void noCameraFacingTheWayAskedOpensNothing()
	{
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);

		Camera2 camera = camera(USER_DEFAULT_ID, 305);

		assertTrue(run(camera, 305).isEmpty());
		assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));
	}

	@Test
	public void pauseClosesTheCameraAndStartOpensItAgain()
	{
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		Camera2 camera = camera(DEFAULT_ID, 306);
		assertEquals(1, run(camera, 306).size());

		camera.pause();
		cameraLooper(camera).idle();
		assertNull(ReflectionHelpers.getField(camera, "mSession"));
		assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));

		assertEquals(2, run(camera, 306).size());
	}

	/** Starts a back camera with CAMERA granted, while its thread holds the work queued. */
	private Camera2 startWithItsThreadHeld(long ptr)
	{
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		Camera2 camera = camera(DEFAULT_ID, ptr);
		shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
		// Pausing the looper before start keeps start's posted work queued, so the test can act
		// between the steps of opening.
		cameraLooper(camera).pause();
		camera.start();
		return camera;
	}

	@Test
	public void aPauseBeforeTheDeviceOpensDropsIt()
	{
		Camera2 camera = startWithItsThreadHeld(307);
		// This pause is queued behind the open; once everything runs, neither a device nor a frame
		// may be left over.
		camera.pause();
		cameraLooper(camera).idle();

		assertTrue(EngineCamera2.frames(307).isEmpty());
		assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));
	}

	@Test
	public void aDeviceLostAsItOpensLeavesNoReaderBehind()
	{
		Camera2 camera = startWithItsThreadHeld(308);
		// Runs only the first queued task, then closes the device the shadow manager last handed
		// out, as if it were lost while opening; the work that remains must leave no image reader.
		cameraLooper(camera).runOneTask();
		((CameraDevice)ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice")).close();
		cameraLooper(camera).idle();

		assertNull(ReflectionHelpers.getField(camera, "mImageReader"));
	}
}
