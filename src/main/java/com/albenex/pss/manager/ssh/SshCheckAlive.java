/*
 * Runs the shell no-op :, so success shows only that a command could run.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

public class SshCheckAlive extends RemoteDeviceCommand
{
	public SshCheckAlive( Connection connection )
	{
		super( connection, ":" );
	}
}
