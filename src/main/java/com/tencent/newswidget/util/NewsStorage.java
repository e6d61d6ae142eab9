/*
 * Static helpers over what the device keeps: the private "NewsWidget" preferences, pictures by url
 * in NEWSWIDGET_IMG, and lists and articles in NEWSWIDGET_LIST and NEWSWIDGET_ARTICLE. Each read
 * opens its own CacheDatabase and closes it before decoding.
 */
package com.tencent.newswidget.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.qq.info.iphone.Article;
import com.qq.jce.wup.UniAttribute;

import java.util.List;

/**
 * What the widget and its screens keep on the device: its preferences and the caches that the
 * tasks fill.
 */
public class NewsStorage
{
	public static SharedPreferences openStorage(Context context)
	{
		return context.getSharedPreferences("NewsWidget", Activity.MODE_PRIVATE);
	}

	public static void showToast(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static Bitmap loadBitmap(Context context, String url)
	{
		// A null url returns before any database is opened.
		if (null == url)
			return null;
		CacheDatabase cache = new CacheDatabase(context, "NEWSWIDGET_IMG", 1);
		byte[] data;
		try
		{
			data = cache.read(url);
		}
		finally
		{
			cache.close();
		}
		// BitmapFactory gives null for bytes it cannot decode, so null covers both a missing row
		// and unreadable data.
		return null == data ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static List loadNewsList(Context context, String functionName, String cacheKey)
	{
		return (List) cached(context, "NEWSWIDGET_LIST", functionName, cacheKey, "newslist");
	}

	public static Article loadArticle(Context context, String channelId, String articleId)
	{
		return (Article) cached(context, "NEWSWIDGET_ARTICLE", channelId, articleId, "article");
	}

	/**
	 * Reads the row under the two ids, which for lists hold the function name and cache key,
	 * decodes it as a utf8 UniAttribute and returns the value under key; null when no row exists.
	 */
	private static Object cached(Context context, String name, String channelId, String articleId, String key)
	{
		CacheDatabase cache = new CacheDatabase(context, name);
		byte[] data;
		try
		{
			data = cache.read(channelId, articleId);
		}
		finally
		{
			cache.close();
		}
		if (null == data)
			return null;
		UniAttribute uniAttribute = new UniAttribute();
		uniAttribute.setEncodeName("utf8");
		uniAttribute.decode(data);
		return uniAttribute.get(key);
	}
}
