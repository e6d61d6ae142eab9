/*
 * Serializable headline record holding channel id, article id, title, summary and image url, all
 * fixed by the constructor. The two ids name the article to open: NewsActivity passes them to
 * ArticleActivity as its CHANNELID and ARTICLEID extras.
 */
package com.qq.info.iphone;

import java.io.Serializable;

/**
 * One headline of the news list.
 */
public class News implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String				channelId;
	private String				articleId;
	private String				title;
	private String				summary;
	private String				imageUrl;

	public News(String channelId, String articleId, String title, String summary, String imageUrl)
	{
		this.channelId = channelId;
		this.articleId = articleId;
		this.title = title;
		this.summary = summary;
		this.imageUrl = imageUrl;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public String getArticleId()
	{
		return articleId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSummary()
	{
		return summary;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}
}
