/*
 * Reads a whole remote file with cat into the inherited output. When the caller allows it, a
 * missing file sets that output to null instead of throwing.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class ReadRemoteFile extends RemoteDeviceCommand
{
	protected String fileName;
	protected boolean noSuchFileOkay;

	public ReadRemoteFile(Connection connection, String fileName, boolean noSuchFileOkay) throws IOException
	{
		super(connection, "cat " + addQuotes(fileName));
		this.fileName = fileName;
		this.noSuchFileOkay = noSuchFileOkay;
	}

	@Override
	public ReadRemoteFile run() throws IOException, InterruptedException
	{
		try
		{
			super.run();
			check("Error reading " + fileName + ": ");
		}
		catch (IOException e)
		{
			if (noSuchFileOkay && e.getMessage() != null && e.getMessage().endsWith("No such file or directory"))
			{
				// Null distinguishes a missing file from an empty one, whose output stays as read.
				out = null; // file not found
			}
			else
			{
				throw e;
			}
		}
		return this;
	}
}
