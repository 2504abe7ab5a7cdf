/*
 * A RemoteCommand whose constructors all set output decoding to ISO-8859-1, whatever
 * DEFAULT_CHARSET holds when the instance is built. It adds overloads for a prebuilt Command and
 * for byte-array input.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.trilead.ssh2.Command;
import com.trilead.ssh2.Connection;

import java.nio.ByteBuffer;

public class RemoteDeviceCommand extends RemoteCommand
{
	public RemoteDeviceCommand( Connection connection, Command command, FileStoreReadable inputFile )
	{
		super( connection, command, inputFile );
		charSet = "ISO-8859-1";
	}


	public RemoteDeviceCommand( Connection connection, Command command )
	{
		// The cast selects the FileStoreReadable constructor, so no input is sent.
		this( connection, command, (FileStoreReadable)null );
	}


	public RemoteDeviceCommand( Connection connection, String command )
	{
		this( connection, command, (ByteBuffer)null );
	}


	public RemoteDeviceCommand( Connection connection, String command, byte[] input )
	{
		// The array is wrapped, not copied, so later changes to it show up in what is sent.
		this( connection, command, ByteBuffer.wrap( input ) );
	}


	public RemoteDeviceCommand( Connection connection, String command, ByteBuffer input )
	{
		super( connection, command, input );
		charSet = "ISO-8859-1";
	}


	public RemoteDeviceCommand( Connection connection, String command, FileStoreReadable inputFile )
	{
		super( connection, command, inputFile );
		charSet = "ISO-8859-1";
	}
}
