/*
 * Opens a camera through the camera2 API and streams 640x480 YUV frames to native code, with the
 * camera work serialized on one dedicated looper thread. start and tryCameraOpen check the camera
 * permission, then post an open request. The device callback builds an ImageReader and a capture
 * session, and the session callback starts a repeating preview request whose frames reach
 * processData. pause posts the teardown and bumps a close counter that each callback captured when
 * it was created, so callbacks belonging to an earlier open are discarded. Open, teardown, camera
 * callbacks and frame delivery all run on that thread, which keeps their reads and writes of the
 * shared fields in order.
 */
package com.velvaro.zcv;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2
{
	/**
	 * Any deviceId other than these two markers is treated as a literal camera ID by
	 * getCameraInfo.
	 */
	private static final String DEFAULT_DEVICE_ID = "Simulated Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b";
	private static final String USER_DEFAULT_DEVICE_ID = "Simulated User Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b";

	private class CameraInfo
	{
		String id;
		CameraCharacteristics info;
	}

	private Context						mContext = null;
	private long						mNativePtr = 0;
	private CameraManager				mCameraManager = null;
	private	CameraThread				mCameraThread = null;
	private CameraDevice				mCameraDevice = null;
	private CameraCaptureSession		mSession = null;
	private CaptureRequest.Builder		mRequestBuilder = null;
	private ImageReader					mImageReader = null;
	private boolean						mRunnableCameraOpen = false;
	/**
	 * Incremented by each pause; open requests stamp their callbacks with the current value, so a
	 * later mismatch identifies stale callbacks.
	 */
	private int							mRunnableCloseCount = 0;
	/**
	 * The caller's intent, set by start and cleared by pause; tryCameraOpen does nothing while it
	 * is false.
	 */
	private boolean						mCameraShouldBeOpen = false;
	private String						mDeviceId = "";
	private boolean						mEnabled = true;
	private boolean						mIsFrontCamera = false;
	/**
	 * Only ever set to true, so the permission screen is launched at most once per Camera2 object.
	 */
	private boolean						mTriedPermissionThisActivity = false;
	private int							mCameraRotation = 0;

	public Camera2(Context context, String deviceId)
	{
		mContext = context;
		mDeviceId = deviceId;

		mCameraThread = new CameraThread(new Runnable()
			{
				@Override
				public void run()
				{
					// on start
				}

			});
		// postHighPriority needs the Handler created inside the thread's run, so the constructor
		// blocks until the thread signals that it exists.
		mCameraThread.start();

		// wait for camera thread to start
		mCameraThread.awaitStart();
	}

	public void start()
	{
		mCameraShouldBeOpen = true;
		tryCameraOpen();
	}

	public void setNativePtr(long ptr)
	{
		mNativePtr = ptr;
	}

	public void tryCameraOpen()
	{
		if(!mCameraShouldBeOpen)
			return;

		if(mContext==null)
		{
			return;
		}


		// See if we are allowed to use the camera. If we're not, bring up the permissions activity
		// and exit
		if(mContext.checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)
		{
			// Either way the open is abandoned here; once the user grants access, a later
			// tryCameraOpen call is what opens the camera.
			if(!mTriedPermissionThisActivity)
			{
				String		packageName = mContext.getPackageName();
				Resources	res = mContext.getResources();

				// Strings are looked up by name in the host package, so the host app has to define
				// these resources.
				int title = res.getIdentifier("erCameraPermissionRequired", "string", packageName);
				int description = res.getIdentifier("erCameraPermissionDetail", "string", packageName);

				mTriedPermissionThisActivity = true;

				Intent i = new Intent(mContext, PermissionsActivity.class);

				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(PermissionsActivity.EXTRA_TITLE, res.getString(title));
				i.putExtra(PermissionsActivity.EXTRA_DESCRIPTION, res.getString(description));
				i.putExtra(PermissionsActivity.EXTRA_PERMISSION, Manifest.permission.CAMERA);

				mContext.startActivity(i);
			}

			return;
		}


		// Posted as high priority so that the pending count makes ImageCallback drop frames until
		// this request has run.
		mCameraThread.postHighPriority(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// is the pipeline alive?
					if(mSession != null)
					{
						return;
					}

					// is the camera alive?
					if(mCameraDevice != null)
					{
						return;
					}

					// has the request already been made?
					if(mRunnableCameraOpen)
					{
						return;
					}

					if(mCameraManager==null)
						mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

					CameraInfo camera = getCameraInfo();

					if(camera==null)
					{
						Log.e("ASG","Unable to find suitable camera");
						return;
					}

					mIsFrontCamera = camera.info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
					mCameraRotation = camera.info.get(CameraCharacteristics.SENSOR_ORIENTATION);

					// A null handler makes the callbacks run on this thread's looper, the camera
					// thread. The callback records the close count at request time; if pause runs
					// before onOpened arrives, the counts differ and the device is closed on
					// arrival.
					mCameraManager.openCamera(camera.id, new DeviceStateCallback(mRunnableCloseCount), null);
					mRunnableCameraOpen = true;
				}
				catch(SecurityException e)
				{
					Log.e("ASG","Unable to open camera");
				}
				catch(Exception e)
				{
					Log.e("ASG","Unable to open camera");
				}
			}
		});
	}

	public void pause()
	{
		mCameraShouldBeOpen = false;

		mCameraThread.postHighPriority(new Runnable()
		{
			@Override
			public void run()
			{
				// For example, an open posted at count 0 followed by this pause leaves the count
				// at 1, so that open's onOpened or onConfigured sees 0 != 1 and backs out.
				mRunnableCloseCount ++;
				// Cleared so the next tryCameraOpen can issue a fresh open request.
				mRunnableCameraOpen = false;

				if(mSession!=null)
				{
					try
					{
						// Stops in-flight captures before closing; failures are only logged
						// because the session is closed regardless.
						mSession.abortCaptures();
					}
					catch(CameraAccessException e)
					{
						Log.w("ASG", "CameraAccessException on mSession.abortCaptures()");
					}
					catch(IllegalStateException e)
					{
						Log.w("ASG", "IllegalStateException on mSession.abortCaptures()");
						Log.w("ASG", "Message: " + e.getMessage());
					}
					mSession.close();
					mSession = null;
				}

				if(mCameraDevice!=null)
				{
					mCameraDevice.close();
					mCameraDevice = null;
				}

				if(mImageReader!=null)
				{
					mImageReader.close();
					mImageReader = null;
				}
			}
		});
	}


	class DeviceStateCallback extends CameraDevice.StateCallback
	{
		int mExpectedCloseCount = 0;

		public DeviceStateCallback(int closeCount)
		{
			mExpectedCloseCount = closeCount;
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice)
		{
			cameraDevice.close();
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error)
		{
			cameraDevice.close();
		}

		@Override
		public void onOpened(CameraDevice cameraDevice)
		{
			try
			{
				if(mRunnableCloseCount!=mExpectedCloseCount)
				{
					Log.i("ASG", String.format("Camera2 - device onOpened callback, but no longer needed; closeCount %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount));
					cameraDevice.close();
					return;
				}

				mCameraDevice = cameraDevice;

				// Holds at most two images; ImageCallback uses acquireLatestImage, which drops all
				// but the newest queued one.
				mImageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
				// A null handler here too, so image callbacks arrive on the camera thread's
				// looper.
				mImageReader.setOnImageAvailableListener(new ImageCallback(), null);

				mRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				List<Surface> list = new ArrayList<Surface>();
				list.add(mImageReader.getSurface());
				mRequestBuilder.addTarget(list.get(0));

				// The session callback carries the same expected count, so a pause between device
				// open and session configuration is also detected.
				cameraDevice.createCaptureSession(list, new SessionStateCallback(mExpectedCloseCount), null);
			}
			catch (Exception exception)
			{
				Log.e("ASG","Unable to create camera session");
				Log.e("ASG",exception.getMessage());
				// Releases the device and reader here, because pause only sees stored ones.
				cameraDevice.close();
				if(mImageReader!=null)
					mImageReader.close();
				mImageReader = null;
				mCameraDevice = null;
			}
		}
	}

	/**
	 * Start the updates streaming, using the current request builder. If we don't
	 * have a session ready, do nothing
	 */
	public void updateSession()
	{
		if(mSession == null)
			return;

		/**
		 * At this point, not only does the capture session have to exist but
		 * it must also be configured for us to start updating it. Also do
		 * not start processing frames if mEnabled is false
		 */
		if(mEnabled)
		{
			try
			{
				// Builds a fresh request from the shared builder on each call; a repeating request
				// with no capture callback streams frames into the ImageReader until it is aborted
				// or replaced.
				mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
			}
			catch (Exception exception)
			{
				/**
				 * If we hit an exception here roll back and try again next time
				 */
				Log.e("ASG","Unable to start camera stream");
				mSession = null;
			}
		}
	}

	class SessionStateCallback extends CameraCaptureSession.StateCallback
	{
		int mExpectedCloseCount = 0;

		public SessionStateCallback(int closeCount)
		{
			mExpectedCloseCount = closeCount;
		}

		@Override
		public void onConfigured(CameraCaptureSession session)
		{
			if(mRunnableCloseCount!=mExpectedCloseCount)
			{
				Log.i("ASG", String.format("Camera2 - session onConfigured callback, but no longer needed. closeCount: %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount));
				return;
			}

			mSession = session;

			// Starts streaming at once, since mSession is now set and configured.
			updateSession();
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session)
		{
			mSession = null;
		}
	}

	/**
	 * Receives each available camera image and passes its planes to native code
	 * via processData.
	 */
	class ImageCallback implements ImageReader.OnImageAvailableListener
	{
		@Override
		public void onImageAvailable(ImageReader reader)
		{
			// drop frames
			if (mCameraThread.highPriorityPendingCount() > 0)
			{
				// Returning without acquiring keeps this callback short, so a queued open or pause
				// is not held up by native processing.
				return;
			}


			// Images from a reader that teardown has already replaced or closed are ignored.
			if (reader != mImageReader)
				return;

			Image img = reader.acquireLatestImage();
			if (img == null)
				return;

			Image.Plane   planes[] = img.getPlanes();
			if(planes==null)
				return;

			// Expects the three planes of YUV_420_888 (Y, U, V); any other layout is skipped.
			if(planes.length!=3)
				return;

			ByteBuffer y  = planes[0].getBuffer();
			int        ys = planes[0].getRowStride();

			ByteBuffer u  = planes[1].getBuffer();
			int        us = planes[1].getRowStride();
			int		   ups = planes[1].getPixelStride();

			ByteBuffer v  = planes[2].getBuffer();
			int        vs = planes[2].getRowStride();

			// The plane buffers are passed directly, so native code has to finish with them before
			// img.close releases the image below.
			processData(mNativePtr, img.getWidth(), img.getHeight(), y, ys, u, us, ups, v, vs, mIsFrontCamera, mCameraRotation);

			img.close();
		}
	}

	/**
	 * Determine what camera we're going to use. Use the exact named ID if one
	 * was given; for the simulated default markers, pick the first camera facing
	 * the matching direction that offers YUV output.
	 */
	private CameraInfo getCameraInfo()
	{
		if(mCameraManager==null)
			mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

		if(!mDeviceId.equals(DEFAULT_DEVICE_ID) &&
			!mDeviceId.equals(USER_DEFAULT_DEVICE_ID))
		{
			CameraInfo  ret = new CameraInfo();
			ret.id = mDeviceId;

			try
			{
				// An unknown ID makes this throw IllegalArgumentException, which is not caught
				// here and reaches the catch-all in the open runnable.
				ret.info = mCameraManager.getCameraCharacteristics(mDeviceId);
				return ret;
			}
			catch(CameraAccessException e)
			{
				return null;
			}
		}

		// DEFAULT_DEVICE_ID chooses the back camera; USER_DEFAULT_DEVICE_ID, the only other way to
		// reach this line, chooses the front one.
		int	direction = mDeviceId.equals(DEFAULT_DEVICE_ID) ?
			CameraCharacteristics.LENS_FACING_BACK :
			CameraCharacteristics.LENS_FACING_FRONT;

		try
		{
			String list[] = mCameraManager.getCameraIdList();

			for (String id : list)
			{
				CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);

				int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

				if(facing==direction)
				{
					StreamConfigurationMap	map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					// A camera is accepted only if it lists output sizes for YUV_420_888, the
					// format the ImageReader uses.
					Size					sizes[] = map.getOutputSizes(ImageFormat.YUV_420_888);

					if(sizes!=null)
					{
						CameraInfo i = new CameraInfo();
						i.id = id;
						i.info = characteristics;

						return i;
					}
				}
			}

			return null;
		}
		catch(CameraAccessException e)
		{
			return null;
		}
	}


	/**
	 * Passes the current camera image to the native pipeline. Called from the
	 * camera thread.
	 */
	private static native void processData(long nativePtr, int width, int height, ByteBuffer y, int ys, ByteBuffer u, int us, int ups, ByteBuffer v, int vs, boolean isFrontCamera, int cameraRotation);

	/**
	 * A thread dedicated to camera work
	 */
	class CameraThread extends Thread
	{
		private Handler							mHandler = null;
		private Runnable						mOnStarted = null;
		private CountDownLatch		  			mStartedLatch = null;
		/**
		 * Counts posted high-priority runnables that have not yet finished; ImageCallback reads it
		 * to drop frames.
		 */
		final  AtomicInteger        			mHighPriorityPendingCount = new AtomicInteger();

		public CameraThread(Runnable onStarted)
		{
			mOnStarted = onStarted;
			mStartedLatch = new CountDownLatch(1);
		}

		public void awaitStart()
		{
			// Interrupts are logged and ignored; the loop keeps waiting because callers rely on
			// mHandler being set.
			while(true)
			{
				try
				{
					mStartedLatch.await();
					break;
				}
				catch(InterruptedException e)
				{
					Log.w("ASG", "InterruptedException in awaitStart, waiting again");
				}
			}
		}

		public boolean postHighPriority(Runnable r)
		{
			// Incremented before posting, so the count is already visible if the runnable runs at
			// once.
			mHighPriorityPendingCount.incrementAndGet();

			boolean success = mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					r.run();
					mHighPriorityPendingCount.decrementAndGet();
				}
			});

			if(!success)
			{
				// post returns false when the looper is exiting; the runnable will then never run,
				// so the increment is undone.
				mHighPriorityPendingCount.decrementAndGet();
			}

			return success;
		}

		public int highPriorityPendingCount()
		{
			return mHighPriorityPendingCount.get();
		}

		@Override
		public void run()
		{
			Looper.prepare();

			// Created after Looper.prepare so that it binds to this thread's looper.
			mHandler = new Handler();

			if(mOnStarted!=null)
				mOnStarted.run();

			// Released only after mHandler is assigned, which also makes it visible to the waiting
			// thread.
			mStartedLatch.countDown();

			Looper.loop();
		}
	}

}
