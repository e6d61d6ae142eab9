/*
 * Stores byte blobs in an SQLite table named after the cache, inside the database file name +
 * ".db", found either by the channelid and articleid pair or by url. Callers open an instance,
 * count to choose between insert and update, read, and close it when done.
 */
package com.tencent.newswidget.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

/**
 * A cache of downloaded bytes in SQLite, one database and table for each name, keyed by channel
 * and article id or by url.
 */
public class CacheDatabase extends SQLiteOpenHelper
{
	private final String	table;

	public CacheDatabase(Context context, String name)
	{
		this(context, name, 1);
	}

	/**
	 * A version above the stored one runs onUpgrade, which drops the table together with every
	 * cached row.
	 */
	public CacheDatabase(Context context, String name, int version)
	{
		super(context, name + ".db", null, version);
		this.table = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + table + " (channelid TEXT, articleid TEXT, url TEXT, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	/**
	 * Counts the rows matching both ids; callers use 0 to choose insert over update.
	 */
	public long count(String channelId, String articleId)
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, "channelid = ? AND articleid = ?",
				new String[] { channelId, articleId });
	}

	public long count(String url)
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, "url = ?", new String[] { url });
	}

	public void insert(String channelId, String articleId, byte[] data, int offset, int length)
	{
		// Rows stored by ids get the empty string as their url.
		insert(channelId, articleId, "", data, offset, length);
	}

	public void insert(String channelId, String articleId, String url, byte[] data, int offset, int length)
	{
		ContentValues values = values(data, offset, length);
		values.put("channelid", channelId);
		values.put("articleid", articleId);
		values.put("url", url);
		// Adds a row even when one already exists for the same keys, so duplicates are only
		// avoided by counting first.
		getWritableDatabase().insert(table, null, values);
	}

	public void update(String channelId, String articleId, byte[] data, int offset, int length)
	{
		// Replaces the data of every row with both ids; when none matches nothing changes and no
		// row is created.
		getWritableDatabase().update(table, values(data, offset, length), "channelid = ? AND articleid = ?",
				new String[] { channelId, articleId });
	}

	/** The bytes kept under channelId and articleId, null when there are none. */
	public byte[] read(String channelId, String articleId)
	{
		return readWhere("channelid = ? AND articleid = ?", channelId, articleId);
	}

	/** The bytes kept for url, null when there are none. */
	public byte[] read(String url)
	{
		return readWhere("url = ?", url);
	}

	private byte[] readWhere(String selection, String... args)
	{
		Cursor cursor = getReadableDatabase().query(table, new String[] { "data" }, selection, args, null, null, null);
		try
		{
			// Takes the first matching row; the query sets no order, so with duplicate rows which
			// one comes first is not fixed.
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	private static ContentValues values(byte[] data, int offset, int length)
	{
		ContentValues values = new ContentValues();
		// Stores a copy of the range: for 10 bytes with offset 2 and length 3, bytes 2 to 4 are
		// kept, and later changes to data do not reach the row.
		values.put("data", Arrays.copyOfRange(data, offset, offset + length));
		return values;
	}
}
