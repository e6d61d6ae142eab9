/*
 * Shows one news item at a time on the home screen (background, picture, title, summary) from a
 * list fetched in the background, with taps for refresh, next item, the item itself and a logo
 * link. List, index, bitmaps, loading flag and update counter are static, so they outlive any one
 * provider instance, while bindContext must run first in each callback to set the context, manager
 * and widget ids that refreshWidgets uses. requestList starts a WidgetListTask whose result
 * reaches onListLoaded, which stores the list and starts a chain of image loads: loadImage(i)
 * leads to onBitmapLoaded, which calls loadImage(i + 1). Every change is pushed by building one
 * RemoteViews in buildViews and applying it to each widget id.
 */
package com.tencent.newswidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.qq.info.iphone.News;
import com.tencent.newswidget.task.WidgetListTask;
import com.tencent.newswidget.task.BitmapLoadTask;
import com.tencent.newswidget.task.listener.BitmapLoadListener;
import com.tencent.newswidget.task.listener.ListLoadListener;
import com.tencent.newswidget.activity.ArticleActivity;
import com.tencent.newswidget.activity.NewsActivity;
import com.tencent.newswidget.util.NewsStorage;
import com.tencent.newswidget.util.PacketCodec;

import java.util.List;

public class NewsWidget extends AppWidgetProvider implements BitmapLoadListener, ListLoadListener
{

	/**
	 * Raw list of News items, filled by onListLoaded from the server or from the stored copy, and
	 * cleared on disable.
	 */
	private static List				newsList;

	/**
	 * Shared index into newsList, bitmaps and backgroundResIds; NEXT wraps it to 0 at whichever of
	 * those limits it reaches first.
	 */
	private static int				currentIndex;

	private int[]					appWidgetIds;

	private NewsWidget				widget;

	/**
	 * One slot per list item, filled as downloads finish; an empty slot makes buildViews show the
	 * placeholder picture.
	 */
	private static Bitmap[]			bitmaps;

	private Context					context;

	private String					logTag					= "NewsWidget Provider ";

	/**
	 * Used only while showContent is false, so it holds the current transition frame.
	 */
	private int						defaultBackground		= R.drawable.focusnewsbg;

	private AppWidgetManager		widgetManager			= null;

	/**
	 * One background per position; with five entries, NEXT never moves past index 4 even if the
	 * list is longer.
	 */
	public static final int[]		backgroundResIds		= new int[] { R.drawable.focusnewsbg, R.drawable.financebg, R.drawable.techbg,
			R.drawable.entbg, R.drawable.sportsbg		};

	private static boolean			showContent				= true;

	/**
	 * Counts update broadcasts: the first (value 0) registers storage and fetches at once, and
	 * later ones fetch only every interval-th time.
	 */
	private static int				updateCount				= 0;

	/**
	 * True from a REFRESH tap until a list result arrives; buildViews then shows only the spinner.
	 */
	private static boolean			loading					= false;

	/**
	 * A stored bitmap is delivered at once through onBitmapLoaded, which then moves on to the next
	 * index; otherwise a download reports back through the same callback. A blank URL starts
	 * nothing, so the chain ends at that item.
	 */
	private void loadImage(int i)
	{
		if (null == newsList || i < 0 || i >= newsList.size())
			return;
		String url = ((News) newsList.get(i)).getImageUrl();

		Bitmap bitmap = NewsStorage.loadBitmap(getContext(), url);
		if (null != bitmap)
			onBitmapLoaded(i, -1, bitmap);
		else if (null != url && ! "".equals(url.trim()))
		{
			new BitmapLoadTask(i, -1, this).execute(new String[] { url });
		}
	}

	/**
	 * Pushes immediately, so each transition frame reaches the screen before playTransition
	 * sleeps.
	 */
	private void setBackground(int backgroundResId)
	{
		defaultBackground = backgroundResId;
		refreshWidgets();
	}

	private void bindContext(Context context)
	{
		this.widget = this;
		this.context = context;
		widgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, NewsWidget.class);
		appWidgetIds = widgetManager.getAppWidgetIds(componentName);
	}

	/**
	 * The result arrives in onListLoaded on this instance; the same two name arguments key the
	 * stored fallback list read there.
	 */
	private void requestList()
	{
		new WidgetListTask(widget, 0).execute(new String[] { "getWidgetList", "getWidgetList", "0", "" + 5 });
	}

	private void refreshWidgets()
	{
		RemoteViews view = buildViews(context);
		for (int i : appWidgetIds)
		{
			widgetManager.updateAppWidget(i, view);
		}
	}

	@Override
	public Context getContext()
	{
		return context;
	}

	/**
	 * Three states: loading shows the spinner and returns early; transition shows
	 * defaultBackground with picture and text cleared; otherwise the current item is drawn. An
	 * exception partway through still returns the views set so far.
	 */
	public RemoteViews buildViews(Context context)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.main);

		try
		{
			if (loading)
			{
				rv.setInt(R.id.loading, "setVisibility", View.VISIBLE);
				return rv;
			}
			rv.setInt(R.id.loading, "setVisibility", View.GONE);

			if (showContent)
			{
				rv.setImageViewResource(R.id.ImageBG, backgroundResIds[currentIndex]);
				rv.setViewVisibility(R.id.imgDesc, View.VISIBLE);

				// set big pic
				if (bitmaps != null && currentIndex < bitmaps.length && bitmaps[currentIndex] != null)
					rv.setImageViewBitmap(R.id.BigImage, bitmaps[currentIndex]);
				else
					rv.setImageViewResource(R.id.BigImage, R.drawable.no);

				// Routed back to this provider and handled in onReceive.
				Intent intentRefresh = new Intent(context, NewsWidget.class);
				intentRefresh.setAction("com.tencent.newswidget.REFRESH");
				rv.setOnClickPendingIntent(
						R.id.refreshButton,
						PendingIntent.getBroadcast(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT));

				// The item's channel, article id and index travel in the broadcast; onReceive
				// copies them into the ArticleActivity intent.
				if (null != newsList && null != newsList.get(currentIndex))
				{
					News news = (News) newsList.get(currentIndex);

					rv.setTextViewText(R.id.imgTitle, news.getTitle());
					rv.setTextViewText(R.id.imgDesc, news.getSummary());

					Intent clickIntent = new Intent("com.tencent.newswidget.ACTION_CLICK_NEWS");
					clickIntent.putExtra("CHANNELID", news.getChannelId());
					clickIntent.putExtra("ARTICLEID", news.getArticleId());
					clickIntent.putExtra("fromwgt", true);
					clickIntent.putExtra("curIndex", currentIndex);

					rv.setOnClickPendingIntent(
							R.id.body,
							PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

				}
				else
				{
					// With no item at this index, tapping the body opens NewsActivity at the
					// current index instead.
					Intent intentActivity = new Intent(context, NewsActivity.class);
					intentActivity.putExtra("curIndex", currentIndex);
					PendingIntent pendingClick = PendingIntent.getActivity(context, 0, intentActivity,
							PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(R.id.body, pendingClick);
				}

				PendingIntent logoLink = PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.qq.com")), 0);
				rv.setOnClickPendingIntent(R.id.imgLogo, logoLink);

				Intent nextIntent = new Intent(context, NewsWidget.class);
				nextIntent.setAction("com.tencent.newswidget.NEXT");
				rv.setOnClickPendingIntent(
						R.id.pageImageButton,
						PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			else
			{
				rv.setImageViewResource(R.id.ImageBG, defaultBackground);
				rv.setImageViewResource(R.id.BigImage, R.drawable.no);
				rv.setTextViewText(R.id.imgTitle, "");
				rv.setViewVisibility(R.id.imgDesc, View.INVISIBLE);
			}

		}
		catch (Exception e)
		{
		}

		return rv;
	}

	/**
	 * The array is created on first use, sized to the list. Only the visible item triggers a
	 * redraw, and the next index is then requested, so images load in order 0, 1, 2; a null bitmap
	 * ends the chain.
	 */
	@Override
	public void onBitmapLoaded(int position, int slot, Bitmap bitmap)
	{
		if (null != bitmap)
		{
			try {
				if (null == bitmaps)
					bitmaps = new Bitmap[newsList.size()];

				if (position < bitmaps.length)
					bitmaps[position] = bitmap;

				if (position == currentIndex)
					refreshWidgets();
				if (position + 1 < bitmaps.length)
					loadImage(position + 1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A non-empty result replaces the list, resets bitmaps and restarts the image chain. Otherwise
	 * a toast is shown and the stored list is loaded, but only if nothing is in memory. Both paths
	 * clear loading and redraw.
	 */
	@Override
	public void onListLoaded(List newsList, int slot)
	{
		loading = false;
		if (null != newsList && 0 != newsList.size())
		{
			NewsWidget.newsList = newsList;
			// Example: index 4 with a new 3-item list becomes 0.
			if (currentIndex >= newsList.size())
				currentIndex = 0;
			bitmaps = new Bitmap[NewsWidget.newsList.size()];

			loadImage(0);
			refreshWidgets();
		}
		else
		{
			NewsStorage.showToast(getContext(), R.string.Net_Failure);
			if (null == NewsWidget.newsList)
			{
				NewsWidget.newsList = NewsStorage.loadNewsList(getContext(), "getWidgetList", "getWidgetList");

				loadImage(0);
			}
			refreshWidgets();
		}
	}

	/**
	 * Hides content and shows three frames with 100, 200 and 200 ms sleeps, blocking the calling
	 * thread about 500 ms, then redraws with the background for the current index.
	 */
	public void playTransition()
	{
		try
		{
			showContent = false;
			setBackground(R.drawable.animation_1);
			Thread.sleep(100);
			setBackground(R.drawable.animation_2);
			Thread.sleep(200);
			setBackground(R.drawable.animation_3);
			Thread.sleep(200);
			showContent = true;
			setBackground(backgroundResIds[currentIndex]);
		}
		catch (InterruptedException e)
		{
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		bindContext(context);
		String action = intent.getAction();

		System.out.println(this.logTag + action);

		if (action.equals("com.tencent.newswidget.NEXT"))
		{
			// Example: index 4 becomes 5, which equals the background count, so it wraps to 0;
			// with 3 items, 2 becomes 3 and wraps.
			currentIndex = currentIndex + 1;
			if (currentIndex >= backgroundResIds.length || (null != newsList && currentIndex >= newsList.size()))
				currentIndex = 0;

			playTransition();
		}
		else if (action.equals("com.tencent.newswidget.REFRESH"))
		{
			// The redraw happens before the request so the spinner appears while the list loads.
			loading = true;
			refreshWidgets();

			requestList();
		}
		else if (action.equals("com.tencent.newswidget.ACTION_CLICK_NEWS"))
		{
			Intent intentArticleActivity = new Intent(context, ArticleActivity.class);
			intentArticleActivity.putExtras(intent);
			// NEW_TASK is needed because a receiver context has no activity task to start into.
			intentArticleActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentArticleActivity);
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			bindContext(context);
			if (updateCount == 0)
			{
				PacketCodec.register(NewsStorage.openStorage(getContext()));
				requestList();
				updateCount++;
				return;
			}

			// 获取刷新周期
			SharedPreferences prefs = context.getSharedPreferences("NewsWidget", Activity.MODE_PRIVATE);
			// Default "1" fetches on every update; a non-numeric value makes parseInt throw.
			String updateInterval = prefs.getString("update_period", "1");
			if (null != updateInterval && !"".equals(updateInterval.trim()))
			{
				int interval = Integer.parseInt(updateInterval);
				// Returning here skips the increment, so with interval 0 the counter stops.
				if (interval == 0)
					return;

				// Checked before incrementing: with interval 3, fetches happen when the count is
				// 3, 6 and so on.
				if ((updateCount % interval) == 0)
				{
					loading = false;
					refreshWidgets();

					requestList();
				}
			}
			updateCount++;
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
		{
			PacketCodec.register(NewsStorage.openStorage(getContext()));
		}
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
		{
			// clear memory
			newsList = null;
			bitmaps = null;
			currentIndex = 0;
			updateCount = 0;
		}
		else
			refreshWidgets();
	}

	/**
	 * The counter is incremented before the check, so with interval 2 a fetch happens on every
	 * second call.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		bindContext(context);
		updateCount++;
		// 获取刷新周期
		SharedPreferences prefs = context.getSharedPreferences("NewsWidget", Activity.MODE_PRIVATE);
		String updateInterval = prefs.getString("update_period", "1");
		if (null != updateInterval && !"".equals(updateInterval.trim()))
		{
			int interval = Integer.parseInt(updateInterval);
			if (interval == 0)
				return;

			if ((updateCount % interval) == 0)
				requestList();
		}
	}
}
