package com.tencent.newswidget.util;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * The device id sent with each request, and the deflate codec of the packets' "cannon" payload.
 */
public class PacketCodec
{
	private static final String		MOBILE_ID	= "mobile_id";

	private static SharedPreferences	storage;

	public static void register(SharedPreferences storage)
	{
		PacketCodec.storage = storage;
	}

	/**
	 * The id made at the first call after a register and kept in its storage from then on; null
	 * while nothing is registered.
	 */
	public static String mobileId()
	{
		if (null == storage)
			return null;
		String id = storage.getString(MOBILE_ID, null);
		if (null == id)
		{
			id = UUID.randomUUID().toString();
			storage.edit().putString(MOBILE_ID, id).commit();
		}
		return id;
	}

	public static byte[] encode(byte[] data) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(new DeflaterOutputStream(buffer), data);
		return buffer.toByteArray();
	}

	public static byte[] decode(byte[] data) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(new InflaterOutputStream(buffer), data);
		return buffer.toByteArray();
	}

	private static void write(OutputStream stream, byte[] data) throws IOException
	{
		try
		{
			stream.write(data);
		}
		finally
		{
			stream.close();
		}
	}
}
