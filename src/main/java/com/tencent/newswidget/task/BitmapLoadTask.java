/*
 * Downloads one image by URL on a background thread and reports it to a BitmapLoadListener,
 * together with the position and slot given at construction. loadBitmap first asks NewsStorage for
 * a stored copy, otherwise issues a GET, decodes the bytes with BitmapFactory and stores the raw
 * bytes in the image cache keyed by URL. A null result is retried once before it is delivered.
 */
package com.tencent.newswidget.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tencent.newswidget.task.listener.BitmapLoadListener;
import com.tencent.newswidget.util.CacheDatabase;
import com.tencent.newswidget.util.NewsStorage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * class for load image from server.
 * 
 */
public class BitmapLoadTask extends AsyncTask
{
	private HttpParams			httpParams;
	private HttpClient			httpClient;
	private BitmapLoadListener	listener;
	private int					position;
	private int					slot;
	/**
	 * Cleared before the retry, so loadBitmap makes at most two attempts.
	 */
	private boolean				retryAllowed	= true;

	public BitmapLoadTask(int position, int slot, BitmapLoadListener listener)
	{
		this.listener = listener;
		this.position = position;
		this.slot = slot;
	}

	/**
	 * Returns null on a non-200 status, an exception, or bytes BitmapFactory cannot decode.
	 */
	Bitmap loadBitmap(String url)
	{
		CacheDatabase cache = null;
		Bitmap bitmap = null;
		HttpGet get = null;
		try
		{
			cache = new CacheDatabase(listener.getContext(),"NEWSWIDGET_IMG", 1);
			bitmap = NewsStorage.loadBitmap(listener.getContext(), url);
			cache.close();
			if( null != bitmap )
				return bitmap;

			// send http get request
			if (httpClient == null)
				httpClient = createHttpClient();

			get = new HttpGet(url);

			HttpResponse response = httpClient.execute(get);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;

			// get data from server
			HttpEntity entity = response.getEntity();
			if (null != entity)
			{
				InputStream stream = null;
				try
				{
					stream = entity.getContent();

					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] buffBytes = new byte[1024];
					int readBytes = 0;
					while ((readBytes = stream.read(buffBytes)) != -1)
						buffer.write(buffBytes, 0, readBytes);

					buffBytes = buffer.toByteArray();
					buffer = null;
					if( null != buffBytes )
					{
						bitmap = BitmapFactory.decodeByteArray(buffBytes, 0, buffBytes.length);
						cache = new CacheDatabase(listener.getContext(),"NEWSWIDGET_IMG", 1);
						// Bytes are stored only when the URL is not already cached, so repeated
						// downloads add no duplicate rows.
						if( cache.count(url) == 0 )
							cache.insert("", "", url, buffBytes, 0, buffBytes.length);
						cache.close();
					}
				}
				finally
				{
					if (null != stream)
						stream.close();
					entity.consumeContent();
				}
			}
		}
		catch (Exception e)
		{
			if (get != null)
				get.abort();
		}
		finally
		{
			if( cache != null )
				cache.close();
		}

		// Example: the first attempt returns null, the flag turns false, and a second attempt
		// runs; if that also fails, null is returned.
		if( null == bitmap && retryAllowed )
		{
			retryAllowed = false;
			bitmap = loadBitmap(url);
		}
		
		return bitmap;
	}

	protected Bitmap loadInBackground(String... params)
	{
		return loadBitmap(params[0]);
	}

	/**
	 * 20-second timeouts, a fixed user-agent header and redirects followed; the client is reused
	 * if the retry needs it.
	 */
	public HttpClient createHttpClient()
	{
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		HttpProtocolParams.setUserAgent(httpParams, "TXKB10_GA/NA/000000&ADR&503018&Hanwang&V2");
		HttpClientParams.setRedirecting(httpParams, true);

		httpClient = new DefaultHttpClient(httpParams);

		return httpClient;
	}

	/**
	 * The listener is called even with a null bitmap; NewsWidget ignores null results, which ends
	 * its image chain.
	 */
	protected void deliverBitmap(Bitmap bitmap)
	{
		if (isCancelled())
			bitmap = null;
		listener.onBitmapLoaded(position,slot,bitmap);
	}

	/**
	 * NewsWidget passes a String[] holding one URL, which is what this cast and loadInBackground
	 * expect.
	 */
	@Override
	protected Object doInBackground(Object... params)
	{
		return this.loadInBackground((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		deliverBitmap((Bitmap) result);
	}

}
