/*
 * Opens ArticleActivity and WidgetPreferences through Robolectric against ServerTest's stub
 * server, checking an article the server gives, an unknown one, the offline copy of one fetched
 * before, and the preference screen's result and period summary.
 */
package com.tencent.newswidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.TextView;

import com.tencent.newswidget.activity.ArticleActivity;
import com.tencent.newswidget.util.NewsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTest
{
	private ArticleActivity openArticle(String channelId, String articleId)
	{
		// setup runs create, start and resume, so the fetch has begun when this returns and
		// callers await its result.
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra("CHANNELID", channelId);
		intent.putExtra("ARTICLEID", articleId);
		return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void articleShowsWhatTheServerGivesAndAnUnknownOneNothing() throws Exception
	{
		ArticleActivity article = openArticle("c3", "a3");
		await(() -> "标题3".equals(text(article, R.id.title)));
		assertEquals("正文标题3", text(article, R.id.content));

		// For an id the server does not know, the failure toast shows and both views stay empty,
		// as nothing is cached for it.
		ArticleActivity unknown = openArticle("c3", "nothing");
		String failure = context.getString(R.string.Net_Failure);
		await(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(unknown, R.id.title));
		assertEquals("", text(unknown, R.id.content));
	}

	@Test
	public void articleShowsTheCachedCopyWithoutTheServer() throws Exception
	{
		ArticleActivity article = openArticle("c1", "a1");
		await(() -> "标题1".equals(text(article, R.id.title)));
		// The first open got c1 and a1 from the server; after the stop, the second must show
		// exactly one toast and the same text, which showArticle then takes from
		// NewsStorage.loadArticle.
		server.stop();

		ArticleActivity cached = openArticle("c1", "a1");
		await(() -> 1 == ShadowToast.shownToastCount());
		assertEquals("标题1", text(cached, R.id.title));
		assertEquals("正文标题1", text(cached, R.id.content));
	}

	@Test
	public void preferencesAnswerTheWidgetAndShowTheChosenPeriod()
	{
		Intent intent = new Intent(context, WidgetPreferences.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		WidgetPreferences preferences = Robolectric.buildActivity(WidgetPreferences.class, intent).setup().get();
		// The screen must answer RESULT_OK and return the widget id it was given, 7, in its result
		// intent.
		assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
		assertEquals(7, shadowOf(preferences).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		ListPreference period = (ListPreference) preferences.findPreference("update_period");
		// The summary names the default period before any choice; setting 4 must change it and
		// store 4 under update_period in NewsStorage's preferences.
		assertEquals("当前更新时间为：30分钟", period.getSummary());
		period.setValue("4");
		assertEquals("当前更新时间为：2小时", period.getSummary());
		assertEquals("4", NewsStorage.openStorage(context).getString("update_period", null));
	}
}
