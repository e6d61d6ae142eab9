/*
 * onCreate reads the channel and article ids from the intent and starts an ArticleFetchTask with
 * them, and showArticle fills the title and content views, falling back to the device's cached
 * copy when given null.
 */
package com.tencent.newswidget.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.qq.info.iphone.Article;
import com.tencent.newswidget.R;
import com.tencent.newswidget.task.ArticleFetchTask;
import com.tencent.newswidget.util.NewsStorage;

/**
 * Shows the article named by the CHANNELID and ARTICLEID extras.
 */
public class ArticleActivity extends Activity
{
	/**
	 * Kept so that the cached fallback in showArticle looks up the same ids that the fetch was
	 * started with.
	 */
	private String	channelId;
	private String	articleId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		channelId = getIntent().getStringExtra("CHANNELID");
		articleId = getIntent().getStringExtra("ARTICLEID");
		new ArticleFetchTask(this).execute(new String[] { channelId, articleId });
	}

	public Context getContext()
	{
		return this;
	}

	public void showArticle(Article article)
	{
		// A null article counts as a failed fetch: the failure toast shows and the copy cached
		// under the same ids is used; with no copy both views keep the layout's text, which
		// ScreensTest expects to be empty.
		if (null == article)
		{
			NewsStorage.showToast(this, R.string.Net_Failure);
			article = NewsStorage.loadArticle(this, channelId, articleId);
			if (null == article)
				return;
		}
		((TextView) findViewById(R.id.title)).setText(article.getTitle());
		((TextView) findViewById(R.id.content)).setText(article.getContent());
	}
}
