/*
 * Stand-in for the camera device's image: a YUV_420_888 frame of the reader's size whose Y, U and
 * V planes (planar, as I420) hold the scene the caller set, or black when none is set.
 */
package com.velvaro.zcv.stubs;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class CameraImageShadow extends ShadowImageReader.ShadowSurfaceImage
{
	private static byte[]	sScene = null;

	@RealObject
	private Image			mImage;

	/**
	 * What the camera sees from now on: width*height Y bytes, then the U and V planes at half the
	 * width and height.
	 */
	public static void setScene(byte[] yuv)
	{
		sScene = yuv;
	}

	@Implementation
	public Image.Plane[] getPlanes()
	{
		int    w = mImage.getWidth(), h = mImage.getHeight();
		byte[] yuv = sScene!=null ? sScene : new byte[w*h*3/2];
		return new Image.Plane[]{
			plane(yuv, 0, w, h), plane(yuv, w*h, w/2, h/2), plane(yuv, w*h*5/4, w/2, h/2)};
	}

	private static Image.Plane plane(byte[] yuv, int offset, final int rowStride, int rows)
	{
		final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride*rows).put(yuv, offset, rowStride*rows);
		buffer.flip();
		return new Image.Plane()
		{
			@Override public int getRowStride() { return rowStride; }
			@Override public int getPixelStride() { return 1; }
			@Override public ByteBuffer getBuffer() { return buffer; }
		};
	}
}
