/*
 * Drives the widget through Robolectric broadcasts and clicks against ServerTest's stub server,
 * checking the shown headline, its background and picture, paging, refresh, offline fallbacks, the
 * update period and the screens a click opens. Each test starts from createWidget's widget with no
 * news and a fresh server holding six headlines. send and click idle the main looper so their
 * effects are visible on return, while work that leaves the main thread is waited for with await.
 */
package com.tencent.newswidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.newswidget.activity.ArticleActivity;
import com.tencent.newswidget.activity.NewsActivity;
import com.tencent.newswidget.stub.NewsServer;
import com.tencent.newswidget.util.NewsStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest extends ServerTest
{
	/**
	 * Shadow of the widget manager: creates the widget and returns its current views.
	 */
	private ShadowAppWidgetManager	widgets;
	private int						widgetId;

	/** Makes a widget with no news: its first update finds the server stopped and nothing cached. */
	@Before
	public void createWidget() throws Exception
	{
		// JUnit runs ServerTest's @Before first, so stopping its server makes the widget's first
		// update fail, and the one awaited toast is that failure. The disabled broadcasts around
		// creation are the same step the tests use to make the widget start again; afterwards
		// toasts are cleared and a new server becomes the target.
		period("0");
		server.stop();
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		widgetId = widgets.createWidget(NewsWidget.class, R.layout.main);
		await(() -> 1 == ShadowToast.shownToastCount());
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		ShadowToast.reset();
		startNewServer();
	}

	private void period(String value)
	{
		NewsStorage.openStorage(context).edit().putString("update_period", value).commit();
	}

	private void send(String action)
	{
		// setClass makes the broadcast explicit, so only NewsWidget receives it.
		context.sendBroadcast(new Intent(action).setClass(context, NewsWidget.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id)
	{
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id)
	{
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private int pixel(int id)
	{
		// Colour checks read just pixel (0, 0): of the view's bitmap here, and of a drawable
		// resource in colorOf.
		return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private int colorOf(int drawableId)
	{
		return BitmapFactory.decodeResource(context.getResources(), drawableId).getPixel(0, 0);
	}

	@Test
	public void updateShowsTheFirstHeadlineThenItsPicture() throws Exception
	{
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Title and summary come with the list and the background follows at once; the picture
		// arrives later and is awaited on its own.
		await(() -> "标题0".equals(text(R.id.imgTitle)));
		assertEquals("摘要标题0", text(R.id.imgDesc));
		assertEquals(colorOf(R.drawable.focusnewsbg), pixel(R.id.ImageBG));
		await(() -> pixel(R.id.BigImage) == NewsServer.imageColor(0));
	}

	private void showFirstHeadline() throws Exception
	{
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		await(() -> "标题0".equals(text(R.id.imgTitle)));
	}

	@Test
	public void nextShowsTheFollowingHeadlineAndWrapsAfterTheFifth() throws Exception
	{
		showFirstHeadline();
		click(R.id.pageImageButton);
		assertEquals("标题1", text(R.id.imgTitle));
		assertEquals(colorOf(R.drawable.financebg), pixel(R.id.ImageBG));
		// Clicks one to four show items 1 to 4; this loop's last click, the fifth in all, wraps to
		// item 0 although the server holds six headlines.
		for (int i = 2; i <= 5; i++)
			click(R.id.pageImageButton);
		assertEquals("标题0", text(R.id.imgTitle));
		assertEquals(colorOf(R.drawable.focusnewsbg), pixel(R.id.ImageBG));
	}

	@Test
	public void withFewerThanFiveHeadlinesRefreshAndNextStayWithinThem() throws Exception
	{
		showFirstHeadline();
		// Three clicks leave item 3 showing, beyond the two-item list set next; after refresh the
		// widget must start at item 0 and wrap after item 1.
		for (int i = 0; i < 3; i++)
			click(R.id.pageImageButton);
		server.setItems(items("标题").subList(0, 2));
		click(R.id.refreshButton);
		await(() -> "标题0".equals(text(R.id.imgTitle)));
		click(R.id.pageImageButton);
		assertEquals("标题1", text(R.id.imgTitle));
		click(R.id.pageImageButton);
		assertEquals("标题0", text(R.id.imgTitle));
	}

	@Test
	public void refreshShowsLoadingThenTheServersNewList() throws Exception
	{
		showFirstHeadline();
		server.setItems(items("新标题"));
		click(R.id.refreshButton);
		// Checked right after the click, before the fetch returns; the loading view must be gone
		// once the new title shows.
		assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
		await(() -> "新标题0".equals(text(R.id.imgTitle)));
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
	}

	@Test
	public void clickOnTheHeadlineOpensItsArticle() throws Exception
	{
		showFirstHeadline();
		// One next click moves to item 1, so the opened article carries c1 and a1.
		click(R.id.pageImageButton);
		click(R.id.body);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("c1", started.getStringExtra("CHANNELID"));
		assertEquals("a1", started.getStringExtra("ARTICLEID"));
	}

	@Test
	public void withoutTheServerTheWidgetKeepsItsListOrLoadsTheCachedOne() throws Exception
	{
		showFirstHeadline();
		// The picture is awaited before the server stops because the offline reload below must
		// still show it.
		await(() -> pixel(R.id.BigImage) == NewsServer.imageColor(0));
		server.stop();
		String failure = context.getString(R.string.Net_Failure);

		// With the server down a refresh shows the failure toast and keeps the headline already
		// shown.
		click(R.id.refreshButton);
		await(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("标题0", text(R.id.imgTitle));

		// Disabled then update makes the widget start over offline, so the title and the picture
		// must come from what the device kept.
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		ShadowToast.reset();
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		await(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("标题0", text(R.id.imgTitle));
		assertEquals(NewsServer.imageColor(0), pixel(R.id.BigImage));
	}

	@Test
	public void updatePeriodCountsUpdatesAndDisabledStartsAgain() throws Exception
	{
		// At period 2 two updates load the new list; at period 0 two more updates keep showing its
		// item 1; after disabled an update loads again. Over all of this the stub must have
		// received 3 packets.
		period("2");
		showFirstHeadline();
		server.setItems(items("新标题"));
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		await(() -> "新标题0".equals(text(R.id.imgTitle)));

		period("0");
		click(R.id.pageImageButton);
		server.setItems(items("标题"));
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals("新标题1", text(R.id.imgTitle));

		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		showFirstHeadline();
		assertEquals(3, server.packets());
	}

	@Test
	public void clickOnAWidgetWithNoNewsOpensTheNewsList() throws Exception
	{
		// With no news a click on the body opens NewsActivity instead of an article.
		click(R.id.body);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());

		NewsActivity list = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
		await(() -> null != list.getListAdapter());
		// Five rows out of the six headlines, matching the count of 5 NewsActivity asks for;
		// clicking row 2 must open c2 and a2.
		assertEquals(5, list.getListAdapter().getCount());
		assertEquals("标题4", list.getListAdapter().getItem(4));
		shadowOf(list.getListView()).performItemClick(2);
		started = shadowOf(list).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("c2", started.getStringExtra("CHANNELID"));
		assertEquals("a2", started.getStringExtra("ARTICLEID"));
	}
}
