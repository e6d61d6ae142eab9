/*
 * Off the main thread, builds a request packet for one page of news, posts it, inflates the
 * reply's "cannon" payload, caches those inflated bytes in NEWSWIDGET_LIST and decodes the
 * "newslist" entry from them. onPostExecute then hands the list, or null on any failure, to the
 * listener together with the slot given at construction. execute must receive four strings, and
 * start and count must parse as ints.
 */
package com.tencent.newswidget.task;

import android.os.AsyncTask;

import com.qq.jce.wup.UniAttribute;
import com.qq.jce.wup.UniPacket;
import com.tencent.newswidget.task.listener.ListLoadListener;
import com.tencent.newswidget.util.CacheDatabase;
import com.tencent.newswidget.util.PacketCodec;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * class for load the news list from server; params are function name, cache key, start and count.
 * 
 */
public class WidgetListTask extends AsyncTask
{
	private ListLoadListener	listener;
	private int				slot;

	public WidgetListTask(ListLoadListener listener, int slot)
	{
		this.listener = listener;
		this.slot = slot;
	}

	/**
	 * start and count go into a UniAttribute that is encoded and then deflated by
	 * PacketCodec.encode into the packet's "cannon" entry; the reply takes the reverse path. Any
	 * exception, a NumberFormatException from start or count included, aborts the post and yields
	 * null.
	 */
	public List fetchList(String functionName, String cacheKey, String start, String count)
	{
		HttpPost post = null;
		try
		{
			UniPacket uniPacket = new UniPacket();
			uniPacket.setEncodeName("utf8");
			uniPacket.setServantName("SamsungManager");
			uniPacket.setFuncName(functionName);
			uniPacket.put("version", 1);
			uniPacket.put("g_f", "Hanwang");

			// PacketCodec gives null until storage is registered, and the mobile entry is then
			// left out of the packet.
			String mobileId = PacketCodec.mobileId();
			if (null != mobileId)
				uniPacket.put("mobile", mobileId);

			UniAttribute uniAttribute = new UniAttribute();
			uniAttribute.setEncodeName("utf8");
			uniAttribute.put("start", Integer.parseInt(start));
			uniAttribute.put("count", Integer.parseInt(count));
			uniPacket.put("cannon", PacketCodec.encode(uniAttribute.encode()));

			// The newswidget.server system property, when set, replaces the default endpoint;
			// ServerTest points it at its stub server.
			post = new HttpPost(System.getProperty("newswidget.server",
					"http://iphoneapp.wup.3g.qq.com/cannon_info/ktouchInfo/api"));
			post.setHeader("Q-UA", "TXKB10_GA/NA/000000&ADR&503018&Hanwang&V2");
			post.setEntity(new ByteArrayEntity(uniPacket.encode()));

			HttpParams httpParams = new BasicHttpParams();
			// 60 * 1000 = 60000 ms, so connecting and each wait for data may take up to a minute.
			HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse response = httpClient.execute(post);
			// Any status other than 200 returns null without reading the body.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;

			uniPacket = new UniPacket();
			uniPacket.setEncodeName("utf8");
			uniPacket.decode(EntityUtils.toByteArray(response.getEntity()));
			byte[] codecBytes = (byte[]) uniPacket.get("cannon");
			// A missing or empty payload also yields null, before the inflater is reached.
			if (codecBytes == null || codecBytes.length == 0)
				return null;
			byte[] bufferBytes = PacketCodec.decode(codecBytes);

			// The inflated bytes are stored with functionName and cacheKey in the channelid and
			// articleid columns, the pair NewsStorage.loadNewsList reads back. Counting first
			// keeps one row per pair, and cache errors are swallowed so a fetched list is still
			// returned.
			CacheDatabase cache = null;
			try
			{
				cache = new CacheDatabase(listener.getContext(), "NEWSWIDGET_LIST");
				if (cache.count(functionName, cacheKey) == 0)
					cache.insert(functionName, cacheKey, bufferBytes, 0, bufferBytes.length);
				else
					cache.update(functionName, cacheKey, bufferBytes, 0, bufferBytes.length);
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (null != cache)
					cache.close();
			}

			uniAttribute = new UniAttribute();
			uniAttribute.setEncodeName("utf8");
			uniAttribute.decode(bufferBytes);
			return (List) uniAttribute.get("newslist");
		}
		catch (Exception e)
		{
			if (post != null)
				post.abort();
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// The cast holds because execute(new String[] { ... }) passes that array itself as the
		// varargs params.
		String[] args = (String[]) params;
		return fetchList(args[0], args[1], args[2], args[3]);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Runs on the main thread after doInBackground, so listeners may touch views; a null
		// result is passed on as is.
		listener.onListLoaded((List) result, slot);
	}
}
