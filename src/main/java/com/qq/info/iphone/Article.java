/*
 * Serializable holder of one article's title and content, both set once by the constructor and
 * read through the getters.
 */
package com.qq.info.iphone;

import java.io.Serializable;

/**
 * One article, as the news server gives it.
 */
public class Article implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String				title;
	private String				content;

	public Article(String title, String content)
	{
		this.title = title;
		this.content = content;
	}

	public String getTitle()
	{
		return title;
	}

	public String getContent()
	{
		return content;
	}
}
