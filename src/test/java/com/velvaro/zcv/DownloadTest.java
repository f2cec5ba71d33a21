package com.velvaro.zcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.velvaro.zcv.stubs.EngineDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private HttpServer	mServer;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String	mMethod;
	private volatile byte[]	mRequestBody;
	/**
	 * 10000 bytes, each the low byte of its index, served whole at /file.
	 */
	private byte[]		mBody = new byte[10000];

	@Before
	public void startServer() throws Exception
	{
		for(int i=0; i<mBody.length; i++)
			mBody[i] = (byte)i;
		// Port 0 lets the system pick a free port, which url() reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			mMethod = exchange.getRequestMethod();
			mRequestBody = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			boolean found = path.equals("/file");
			// /broken declares a chunked body (length 0), writes 5000 of the 10000 bytes and then
			// throws, ending the exchange with the 200 already sent.
			if(path.equals("/broken"))
			{
				// Half the body, then the connection drops before the body's end.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(mBody, 0, mBody.length/2);
				exchange.getResponseBody().flush();
				throw new RuntimeException("connection lost");
			}
			// Any other path gets 404 with length -1, which means no response body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? mBody.length : -1);
			if(found)
				exchange.getResponseBody().write(mBody);
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer()
	{
		mServer.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private static EngineDownload.Received run(long ptr, String url, boolean isPost, byte[] body) throws Exception
	{
		Download d = new Download(ptr);
		d.setURL(url);
		d.setIsPost(isPost);
		d.setMethodBody(body);
		d.start();
		return EngineDownload.awaitEnd(ptr);
	}

	@Test
	public void getStreamsTheWholeBodyToTheEngine() throws Exception
	{
		EngineDownload.Received r = run(101, url("/file"), false, null);

		assertEquals(Arrays.asList(0, 1, 3), r.statuses);
		assertEquals(200, r.statusCode);
		assertArrayEquals(mBody, r.body.toByteArray());
		assertEquals("GET", mMethod);
	}

	@Test
	public void postSendsItsBody() throws Exception
	{
		run(102, url("/file"), true, "a=1".getBytes());

		assertEquals("POST", mMethod);
		assertEquals("a=1", new String(mRequestBody));
	}

	@Test
	public void notFoundOrABrokenBodyReportsItsCodeAndEndsInError() throws Exception
	{
		EngineDownload.Received r = run(103, url("/missing"), false, null);
		assertEquals(Arrays.asList(0, 1, 2), r.statuses);
		assertEquals(404, r.statusCode);

		r = run(107, url("/broken"), false, null);
		assertEquals(Arrays.asList(0, 1, 2), r.statuses);
		// The 200 was reported before the body failed, so the code stays 200 while the statuses
		// still end in error.
		assertEquals(200, r.statusCode);
	}

	@Test
	public void badUrlAndRefusedConnectionEndInError() throws Exception
	{
		assertEquals(Arrays.asList(0, 1, 2), run(104, "not a url", false, null).statuses);

		String refused = url("/file");
		// The URL is taken before the server stops, so nothing is listening on that port any more.
		mServer.stop(0);
		assertEquals(Arrays.asList(0, 1, 2), run(105, refused, false, null).statuses);
	}

	@Test
	public void cancelEndsInErrorUnderTheZeroedPointer() throws Exception
	{
		Download d = new Download(106);
		d.setURL(url("/file"));
		// The download is cancelled before it starts: the test expects only status 0 under 106,
		// and the later statuses, with 2 second, under pointer 0.
		d.cancel();
		d.start();

		assertEquals(2, (int)EngineDownload.awaitEnd(0).statuses.get(1));
		assertEquals(Arrays.asList(0), EngineDownload.received(106).statuses);
	}
}
