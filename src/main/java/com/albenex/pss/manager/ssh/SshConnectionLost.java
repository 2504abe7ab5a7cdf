/*
 * An IOException for a lost SSH connection; it keeps the IllegalStateException as its cause and
 * can fall back on a default message.
 */
package com.albenex.pss.manager.ssh;

import java.io.IOException;

public class SshConnectionLost extends IOException
{
	private static final long serialVersionUID = 5421515645762249522L;


	public SshConnectionLost( String message, IllegalStateException e )
	{
		super( message, e );
	}


	public SshConnectionLost( IllegalStateException e )
	{
		this( "SSH connection lost", e );
	}
}
