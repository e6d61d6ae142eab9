package com.tencent.newswidget.task.listener;

import android.content.Context;

import java.util.List;

/**
 * Receives the news list that a WidgetListTask has loaded, null when loading failed.
 */
public interface ListLoadListener
{
	Context getContext();

	void onListLoaded(List newsList, int slot);
}
