package com.albenex.pss.manager.ssh;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DebugLogger;
import com.trilead.ssh2.log.Logger;

/**
 * An SSH connection whose library debug output is routed to this class's trace log.
 */
public class SshConnection extends Connection implements DebugLogger
{
	private static final Log LOG = Log.makeLog();

	
	public SshConnection( String hostname )
	{
		super( hostname );
		init();
	}
	
	
	public SshConnection( String hostname, int port )
	{
		super( hostname, port );
		init();		
	}
	
	
	private void init()
	{
		enableDebugging();
		// Smaller stacks for the library's worker threads, matching the gobbler threads.
		// (the SSH library in use has no setting for its worker threads: setWorkerThreadsStackSize( PssThreadUtil.SMALL_STACK_SIZE ))
	}
	
	
	private void enableDebugging()
	{
		// The logger settings are static fields of the library, so each new connection sets them
		// globally for every connection.
		Logger.enabled = LOG.doTrace();
		Logger.logger = Logger.enabled ? this : null;
	}

	
	@Override
	public void log( int level, String className, String message )
	{
		LOG.trace( "%s: %s: %s", className, level, message);
	}
}
