/*
 * Stand-in for the WUP library's UniPacket, which can't be had here: a request or reply that names
 * its servant and function and carries named values like UniAttribute.
 */
package com.qq.jce.wup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UniPacket extends UniAttribute
{
	private String	servantName	= "";

	private String	funcName	= "";

	public void setServantName(String servantName)
	{
		this.servantName = servantName;
	}

	public void setFuncName(String funcName)
	{
		this.funcName = funcName;
	}

	public String getFuncName()
	{
		return funcName;
	}

	@Override
	protected void writeTo(ObjectOutputStream out) throws IOException
	{
		out.writeUTF(servantName);
		out.writeUTF(funcName);
		super.writeTo(out);
	}

	@Override
	protected void readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		servantName = in.readUTF();
		funcName = in.readUTF();
		super.readFrom(in);
	}
}
