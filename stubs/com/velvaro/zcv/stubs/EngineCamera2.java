/*
 * Stand-in for the native AR engine's side of Camera2.processData: keeps, per pointer, each
 * frame's size, strides, front flag, rotation and a copy of its Y plane.
 */
package com.velvaro.zcv.stubs;

import com.velvaro.zcv.Camera2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Camera2.class)
public class EngineCamera2
{
	public static class Frame
	{
		public int		width, height, ys, us, ups, vs, cameraRotation;
		public boolean	isFrontCamera;
		public byte[]	y;
	}

	private static final Map<Long, List<Frame>>	sFrames = new HashMap<Long, List<Frame>>();

	public static synchronized List<Frame> frames(long nativePtr)
	{
		return sFrames.computeIfAbsent(nativePtr, k -> new ArrayList<Frame>());
	}

	@Implementation
	protected static synchronized void processData(long nativePtr, int width, int height, ByteBuffer y, int ys, ByteBuffer u, int us, int ups, ByteBuffer v, int vs, boolean isFrontCamera, int cameraRotation)
	{
		Frame f = new Frame();
		f.width = width;
		f.height = height;
		f.ys = ys;
		f.us = us;
		f.ups = ups;
		f.vs = vs;
		f.isFrontCamera = isFrontCamera;
		f.cameraRotation = cameraRotation;
		f.y = new byte[y.remaining()];
		y.duplicate().get(f.y);
		frames(nativePtr).add(f);
	}
}
