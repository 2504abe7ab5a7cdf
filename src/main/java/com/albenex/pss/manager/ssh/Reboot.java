/*
 * Runs reboot on the remote device and always checks the command's result.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class Reboot extends RemoteDeviceCommand
{
	private static final String CMD = "reboot";

	
	public Reboot(Connection connection)
	{
		super(connection, CMD);
	}

	
	public Reboot run() throws IOException, InterruptedException
	{
		super.run();
		// Checked even on exit status zero, unlike MoveFile.
		check("");
		return this;
	}
}
