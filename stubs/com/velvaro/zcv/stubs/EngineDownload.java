/*
 * Stand-in for the native AR engine's side of Download's native methods: keeps, per pointer, the
 * statuses in order, the HTTP code and the body bytes that Download sends.
 */
package com.velvaro.zcv.stubs;

import com.velvaro.zcv.Download;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Download.class)
public class EngineDownload
{
	public static class Received
	{
		public final List<Integer>			statuses = new ArrayList<Integer>();
		public int							statusCode = 0;
		public final ByteArrayOutputStream	body = new ByteArrayOutputStream();
	}

	private static final Map<Long, Received>	sReceived = new HashMap<Long, Received>();

	public static synchronized Received received(long ptr)
	{
		return sReceived.computeIfAbsent(ptr, k -> new Received());
	}

	/**
	 * Waits until status 2 (error) or 3 (complete) has arrived for this pointer.
	 */
	public static synchronized Received awaitEnd(long ptr) throws InterruptedException
	{
		Received r = received(ptr);
		while(!r.statuses.contains(2) && !r.statuses.contains(3))
			EngineDownload.class.wait();
		return r;
	}

	@Implementation
	public void setStatus(long ptr, int status)
	{
		synchronized(EngineDownload.class)
		{
			received(ptr).statuses.add(status);
			EngineDownload.class.notifyAll();
		}
	}

	@Implementation
	public void setStatusCode(long ptr, int httpStatusCode)
	{
		synchronized(EngineDownload.class)
		{
			received(ptr).statusCode = httpStatusCode;
		}
	}

	@Implementation
	protected void supplyData(long ptr, byte[] buf, long len)
	{
		synchronized(EngineDownload.class)
		{
			received(ptr).body.write(buf, 0, (int)len);
		}
	}
}
