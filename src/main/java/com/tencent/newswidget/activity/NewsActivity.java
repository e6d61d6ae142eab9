/*
 * onCreate asks WidgetListTask for the getWidgetList list from start 0 with count 5, and
 * onListLoaded turns the result, or the cached list when the result is empty, into a list of
 * titles. A click on a row maps its position back to the kept News and opens ArticleActivity with
 * that headline's ids.
 */
package com.tencent.newswidget.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qq.info.iphone.News;
import com.tencent.newswidget.R;
import com.tencent.newswidget.task.WidgetListTask;
import com.tencent.newswidget.task.listener.ListLoadListener;
import com.tencent.newswidget.util.NewsStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the widget's headlines; a row opens its article.
 */
public class NewsActivity extends ListActivity implements ListLoadListener
{
	/**
	 * Raw list of News in the same order as the adapter's titles, so a row position indexes it
	 * directly.
	 */
	private List	newsList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The function name doubles as the cache key, so a failed load finds the list stored by an
		// earlier fetch; slot 0 comes back unchanged in onListLoaded, which ignores it.
		new WidgetListTask(this, 0).execute(new String[] { "getWidgetList", "getWidgetList", "0", "" + 5 });
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	@Override
	public void onListLoaded(List newsList, int slot)
	{
		// Null and empty both show the failure toast; with nothing cached either, no adapter is
		// set and the list stays empty.
		if (null == newsList || 0 == newsList.size())
		{
			NewsStorage.showToast(this, R.string.Net_Failure);
			newsList = NewsStorage.loadNewsList(this, "getWidgetList", "getWidgetList");
			if (null == newsList)
				return;
		}
		this.newsList = newsList;
		List<String> titles = new ArrayList<String>();
		for (Object news : newsList)
			titles.add(((News) news).getTitle());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// The curIndex extra selects the starting row, 0 when it is absent.
		setSelection(getIntent().getIntExtra("curIndex", 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		News news = (News) newsList.get(position);
		Intent intent = new Intent(this, ArticleActivity.class);
		intent.putExtra("CHANNELID", news.getChannelId());
		intent.putExtra("ARTICLEID", news.getArticleId());
		// The clicked position travels on as curIndex with the article ids.
		intent.putExtra("curIndex", position);
		startActivity(intent);
	}
}
