/*
 * Stand-in for the camera device: Robolectric's own, except that a capture session asked for with
 * a null handler calls back on the calling thread's looper, as the framework does.
 */
package com.velvaro.zcv.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl
{
	@Implementation
	@Override
	protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException
	{
		super.createCaptureSession(outputs, callback, handler!=null ? handler : new Handler(Looper.myLooper()));
	}
}
