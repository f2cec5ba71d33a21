/*
 * Stand-in for the camera device's capture session: once a repeating request is set, the camera
 * delivers one frame to each of the request's output surfaces (its pixels are CameraImageShadow's
 * scene); abortCaptures has nothing in flight to abort.
 */
package com.velvaro.zcv.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraSessionShadow extends ShadowCameraCaptureSessionImpl
{
	@Implementation
	@Override
	protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) throws CameraAccessException
	{
		int id = super.setRepeatingRequest(request, listener, handler);
		for(Surface surface : request.getTargets())
			surface.unlockCanvasAndPost(surface.lockCanvas(null));
		return id;
	}

	@Implementation
	protected void abortCaptures()
	{
	}
}
