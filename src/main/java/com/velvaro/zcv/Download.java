/*
 * Runs one HTTP GET or POST on its own thread and streams the response body to native code in
 * chunks. It reports status values along the way: starting at construction, in progress when the
 * worker begins, then complete or error once the HTTP code has been reported. setURL, setIsPost
 * and setMethodBody configure the request before start, which can run only once. cancel is polled
 * between reads.
 */
package com.velvaro.zcv;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Download
{

	private static final int		DOWNLOAD_STARTING	= 0;
	private static final int		DOWNLOAD_INPROGRESS	= 1;
	private static final int 		DOWNLOAD_ERROR		= 2;
	private static final int 		DOWNLOAD_COMPLETE	= 3;
	private static final int  		BUFFER_SIZE 		= 4096;
	private URL						mUrl;
	private volatile long			mAndroidDownloadPtr	= 0;
	private volatile boolean		mCancel				= false;
	private Thread					mThread				= null;
	private String					mUserAgent			= null;
	private boolean					mIsPost				= false;
	private byte[]					mMethodBody			= null;

	public Download(long ptr)
	{
		mAndroidDownloadPtr = ptr;
		setStatus(ptr, DOWNLOAD_STARTING);

		mThread = new Thread(mWorker);
	}

	public void start()
	{
		mThread.start();
	}

	public void setURL(String url)
	{
		try
		{
			mUrl = new URL(url);
		}
		catch(MalformedURLException e)
		{
			// A bad URL leaves mUrl unchanged; if it is still null, the worker fails at
			// openConnection and reports DOWNLOAD_ERROR through onError.
			e.printStackTrace();
		}
	}

	public void cancel()
	{
		// The pointer is zeroed first, so every native call the worker makes afterwards receives 0
		// instead of the old handle.
		mAndroidDownloadPtr = 0;
		mCancel = true;
	}

	public void setIsPost(boolean isPost)
	{
		mIsPost = isPost;
	}

	public void setMethodBody(byte[] data)
	{
		mMethodBody = data;
	}

	private Runnable mWorker = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				setStatus(mAndroidDownloadPtr, DOWNLOAD_INPROGRESS);

				HttpURLConnection conn = (HttpURLConnection)mUrl.openConnection();

				// Output is enabled only for a non-empty body; a POST with no body sends just the
				// method.
				if ((mMethodBody != null) && (mMethodBody.length > 0))
				{
					conn.setDoOutput(true);
				}

				conn.setRequestMethod(mIsPost ? "POST" : "GET");

				if ((mMethodBody != null) && (mMethodBody.length > 0))
				{
					BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
					out.write(mMethodBody);
					out.close();
				}

				boolean readFailed = false;
				try
				{
					InputStream in = conn.getInputStream();

					byte[] buf = new byte[BUFFER_SIZE];
					while(true)
					{
						// Checked before each read, so a cancel takes effect within one buffer of
						// at most 4096 bytes.
						if(mCancel)
						{
							in.close();
							setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
							break;
						}

						int len = in.read(buf, 0, buf.length);
						if(len == -1)
						{
							in.close();
							break;
						}

						// Only the first len bytes of buf are valid; the buffer is reused for the
						// next read.
						supplyData(mAndroidDownloadPtr, buf, len);
					}
				}
				catch(Exception ex)
				{
					// An error status or a broken body still reports the HTTP code, then ends in
					// DOWNLOAD_ERROR.
					ex.printStackTrace();
					readFailed = true;
				}
				finally
				{
					conn.disconnect();
				}

				int statusCode = conn.getResponseCode();
				setStatusCode(mAndroidDownloadPtr, statusCode);

				// A cancelled download ends in DOWNLOAD_ERROR, never DOWNLOAD_COMPLETE.
				if(mCancel || readFailed)
				{
					setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
				}
				else
				{
					setStatus(mAndroidDownloadPtr, DOWNLOAD_COMPLETE);
				}
			}
			catch(Exception e)
			{
				onError();
			}
		}
	};

	public void onError()
	{
		setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
	}

	public native void setStatus(long ptr, int status);
	public native void setStatusCode(long ptr, int httpStatusCode);
	private native void supplyData(long ptr, byte[] buf, long len);
}
