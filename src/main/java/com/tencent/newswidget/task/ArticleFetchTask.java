/*
 * Fetches one article from the server on a background thread and hands it to ArticleActivity.
 * fetchArticle packs the article and channel ids into an attribute, passes the encoded bytes
 * through PacketCodec into the request's "cannon" field, and posts the packet. The reply's
 * "cannon" field is decoded by PacketCodec, the decoded bytes are saved in the article cache keyed
 * by channel and article id, and the Article is then decoded from them. doInBackground runs
 * fetchInBackground, and onPostExecute delivers the result, which is null on any failure.
 */
package com.tencent.newswidget.task;

import android.os.AsyncTask;

import com.qq.info.iphone.Article;
import com.qq.jce.wup.UniAttribute;
import com.qq.jce.wup.UniPacket;
import com.tencent.newswidget.activity.ArticleActivity;
import com.tencent.newswidget.util.CacheDatabase;
import com.tencent.newswidget.util.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * class for load an article from server.
 * 
 */
public class ArticleFetchTask extends AsyncTask
{
	/**
	 * Created lazily by createHttpClient and reused for later fetches by the same task.
	 */
	private HttpParams	httpParams;
	private HttpClient	httpClient;

	ArticleActivity		activity;

	public ArticleFetchTask(ArticleActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Returns null for a blank article id, a non-200 status, an empty "cannon" field or any
	 * exception; a cache failure is ignored and decoding still goes ahead.
	 */
	public Article fetchArticle(String channelId, String articleId)
	{
		Article article = null;
		if (null == articleId || "".equals(articleId.trim()))
			return null;

		HttpPost post = null;
		try
		{
			UniPacket uniPacket = new UniPacket();
			uniPacket.setEncodeName("utf8");
			uniPacket.setServantName("SamsungManager");
			uniPacket.setFuncName("getNews");
			uniPacket.put("version", 1);
			uniPacket.put("g_f", "Hanwang");

			// The mobile id is added only when PacketCodec has one.
			String mobileId = PacketCodec.mobileId();
			if( null != mobileId )
				uniPacket.put("mobile", mobileId);

			UniAttribute uniAttribute = new UniAttribute();
			uniAttribute.setEncodeName("utf8");

			uniAttribute.put("articleid", articleId);
			uniAttribute.put("channelid", channelId);

			uniPacket.put("cannon", PacketCodec.encode(uniAttribute.encode()));
			byte[] bufferBytes = uniPacket.encode();

			// send http post request
			if (httpClient == null)
				httpClient = createHttpClient();

			// The endpoint can be overridden with the system property "newswidget.server".
			post = new HttpPost(System.getProperty("newswidget.server", "http://iphoneapp.wup.3g.qq.com/cannon_info/ktouchInfo/api"));

			post.setHeader("Q-UA", "TXKB10_GA/NA/000000&ADR&503018&Hanwang&V2");
			post.setEntity(new ByteArrayEntity(bufferBytes));

			HttpResponse response = httpClient.execute(post);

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
					// Reads the whole body into memory in 1024-byte chunks.
					byte[] buffBytes = new byte[1024];
					int readBytes = 0;
					while ((readBytes = stream.read(buffBytes)) != -1)
						buffer.write(buffBytes, 0, readBytes);

					bufferBytes = buffer.toByteArray();
					buffer = null;

					if (null != bufferBytes)
					{
						uniPacket = new UniPacket();
						uniPacket.setEncodeName("utf8");
						uniPacket.decode(bufferBytes);
						uniAttribute = new UniAttribute();
						uniAttribute.setEncodeName("utf8");

						byte[] codecBytes = (byte[]) uniPacket.get("cannon");
						if (codecBytes == null || codecBytes.length == 0)
							return null;

						bufferBytes = PacketCodec.decode(codecBytes);
						codecBytes = null;

						CacheDatabase cache = null;
						try
						{
							cache = new CacheDatabase(activity.getContext(), "NEWSWIDGET_ARTICLE");
							// Counting first chooses insert or update, keeping one row per channel
							// and article pair.
							if (cache.count(channelId, articleId) == 0)
							{
								cache.insert(channelId, articleId, bufferBytes, 0, bufferBytes.length);
							}
							else
							{
								cache.update(channelId, articleId, bufferBytes, 0, bufferBytes.length);
							}
						}
						catch (Exception e)
						{
						}
						finally
						{
							if (null != cache)
								cache.close();
						}

						uniAttribute.decode(bufferBytes);
						article = (Article) uniAttribute.get("article");
					}
				}
				finally
				{
					// Runs on the early return above too, so the stream is closed and the entity
					// consumed on every path out.
					if (null != stream)
						stream.close();
					entity.consumeContent();
				}
			}
		}
		catch (Exception e)
		{
			// Aborting releases the connection; article is still null here, so null is returned.
			if (post != null)
				post.abort();
		}

		return article;
	}

	protected Article fetchInBackground(String... params)
	{
		Article article = null;
		try
		{
			article = fetchArticle(params[0], params[1]);
		}
		catch (Exception e)
		{
		}

		return article;
	}

	/**
	 * 60-second connect and read timeouts, an 8 KB socket buffer and redirects followed; the
	 * client is also kept in the field.
	 */
	public HttpClient createHttpClient()
	{
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		HttpClientParams.setRedirecting(httpParams, true);

		httpClient = new DefaultHttpClient(httpParams);

		return httpClient;
	}

	protected void deliverArticle(Article article)
	{
		activity.showArticle(article);
	}

	/**
	 * The cast holds only when execute receives a String[] (channel id, then article id).
	 */
	@Override
	protected Object doInBackground(Object... params)
	{
		return this.fetchInBackground((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		deliverArticle((Article) result);
	}

}
