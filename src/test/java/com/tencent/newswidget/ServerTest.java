package com.tencent.newswidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tencent.newswidget.stub.NewsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub news server on this machine, with six headlines of its own, before each test. */
public abstract class ServerTest
{
	protected Context		context;
	protected NewsServer	server;

	@Before
	public void startServer() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		startNewServer();
	}

	protected void startNewServer() throws Exception
	{
		server = new NewsServer(0);
		server.setItems(items("标题"));
		System.setProperty("newswidget.server", server.url());
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Six headlines: channel c0.., article a0.., title prefix + index, summary and text after it. */
	protected static List<String[]> items(String prefix)
	{
		List<String[]> items = new ArrayList<String[]>();
		for (int i = 0; i < 6; i++)
			items.add(new String[] { "c" + i, "a" + i, prefix + i, "摘要" + prefix + i, "正文" + prefix + i });
		return items;
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	protected static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
