/*
 * Deletes one remote file, optionally with -f, and runs sync only if rm succeeds; run fails on a
 * nonzero exit or on any stderr output.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class RemoveRemoteFile extends RemoteDeviceCommand
{
	protected String fileName;

	
	public RemoveRemoteFile( Connection connection, String fileName, boolean force )
	{
		super( connection, "rm " + ( force ? "-f " : "" ) + shellQuote( fileName ) + " && sync" );
		this.fileName = fileName;
	}


	/**
	 * Single-quotes the value for the shell, closing and reopening the quotes around each embedded
	 * quote, so it's becomes 'it'\''s'.
	 */
	static String shellQuote( String value )
	{
		return "'" + value.replace( "'", "'\\''" ) + "'";
	}
	
	
	public RemoveRemoteFile( Connection connection, String fileName )
	{
		this( connection, fileName, false );
	}


	public RemoveRemoteFile run() throws IOException, InterruptedException
	{
		super.run();
		check( "Error removing " + fileName + ": " );
		return this;
	}
}
