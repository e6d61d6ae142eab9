/*
 * Stand-in for the WUP library's UniAttribute, which can't be had here: a set of named values
 * carried with java.io object streams, with just the members that the project calls. Its bytes are
 * not the real library's wire format.
 */
package com.qq.jce.wup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UniAttribute
{
	protected HashMap<String, Object>	values	= new HashMap<String, Object>();

	/** Object streams carry strings without a charset name, so the name is not kept. */
	public void setEncodeName(String encodeName)
	{
	}

	public void put(String name, Object value)
	{
		values.put(name, value);
	}

	public Object get(String name)
	{
		return values.get(name);
	}

	public byte[] encode()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			writeTo(out);
			out.close();
			return buffer.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("values can't be encoded", e);
		}
	}

	public void decode(byte[] data)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			readFrom(in);
			in.close();
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			throw new IllegalArgumentException("not an encoded packet", e);
		}
	}

	protected void writeTo(ObjectOutputStream out) throws IOException
	{
		out.writeObject(values);
	}

	@SuppressWarnings("unchecked")
	protected void readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		values = (HashMap<String, Object>) in.readObject();
	}
}
