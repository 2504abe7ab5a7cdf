/*
 * Moves or renames a remote file with mv, quoting both paths for the shell, and checks the result
 * only when mv exits non-zero.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class MoveFile extends RemoteDeviceCommand
{
	private static final String CMD = "mv %s %s";


	public MoveFile(Connection connection, String moveFrom, String moveTo)
	{
		super(connection, String.format(CMD, RemoveRemoteFile.shellQuote(moveFrom), RemoveRemoteFile.shellQuote(moveTo)));
	}


	@Override
	public MoveFile run() throws IOException, InterruptedException
	{
		super.run();
		if (exitStatus != 0)
		{
			check("");
		}
		return this;
	}
}
