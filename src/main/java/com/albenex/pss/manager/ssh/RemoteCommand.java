/*
 * Runs one command over an SSH session and collects what it prints. A caller builds a
 * RemoteCommand with a connection, a command and at most one input source (a ByteBuffer or a
 * FileStoreReadable), then calls run. run opens a session, starts the command, streams the input
 * to stdin and closes it, reads stdout and then stderr into strings, and waits for the exit
 * status. The results are left in the public out, err and exitStatus fields, and check turns them
 * into an IOException when they show a failure. Subclasses override the protected steps or wrap
 * run with their own check.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.util.ByteBufferInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.PssThreadUtil;
import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Command;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.SimpleCommand;
import com.trilead.ssh2.StreamGobbler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class RemoteCommand
{
	/**
	 * Copied into timeoutMs by each new instance; handleExit passes it to waitForCondition when it
	 * waits for the exit status.
	 */
	public static long DEFAULT_TIMEOUT_MS = 0;
	/**
	 * Charset used to decode stdout and stderr bytes into out and err; it is read into charSet
	 * when an instance is built, so changing it affects only later instances.
	 */
	public static String DEFAULT_CHARSET = "ISO-8859-1";

	protected Connection connection;
	protected Command command;
	/**
	 * provideInput uses only one of input and inputFile, and it takes input first when both are
	 * set.
	 */
	protected ByteBuffer input;
	protected FileStoreReadable inputFile;
	protected Progress progress;

	protected long timeoutMs = DEFAULT_TIMEOUT_MS;
	protected String charSet = DEFAULT_CHARSET;

	/**
	 * Filled by run: out and err hold the decoded output, and exitStatus is whatever handleExit
	 * derived.
	 */
	public String out;
	public String err;
	public int exitStatus;


	public RemoteCommand( Connection connection, Command command, FileStoreReadable inputFile )
	{
		this.connection = connection;
		this.command = command;
		this.inputFile = inputFile;
	}


	public RemoteCommand( Connection connection, String command )
	{
		// The cast picks the ByteBuffer overload, because a bare null would be ambiguous with the
		// FileStoreReadable one.
		this( connection, command, (ByteBuffer)null );
	}


	public RemoteCommand( Connection connection, String command, ByteBuffer input )
	{
		this.connection = connection;
		this.command = new SimpleCommand( command );
		this.input = input;
	}


	public RemoteCommand( Connection connection, String command, FileStoreReadable inputFile )
	{
		this.connection = connection;
		this.command = new SimpleCommand( command );
		this.inputFile = inputFile;
	}


	public void setConnection( SshConnection connection )
	{
		this.connection = connection;
	}


	public void setProgress( Progress progress )
	{
		this.progress = progress;
	}


	/**
	 * Holds the session's three streams plus the input source, so one close call releases all of
	 * them.
	 */
	protected static class Streams
	{
		public OutputStream stdin;
		public InputStream stdout;
		public InputStream stderr;
		public InputStream is;


		public Streams( Session session, boolean gobbleOut, boolean gobbleErr )
		{
			stdin = session.getStdin();
			stdout = session.getStdout();
			stderr = session.getStderr();

			// A StreamGobbler consumes its stream on a background thread, so the remote side is
			// not held up on full output while stdin is still being written.
			if ( gobbleOut )
				gobbleStdOut();

			if ( gobbleErr )
				gobbleStdErr();
		}


		public void gobbleStdOut()
		{
			stdout = new StreamGobbler( stdout );
		}


		public void gobbleStdErr()
		{
			stderr = new StreamGobbler( stderr );
		}


		public void close()
		{
			IoUtil.close( stderr, stdout, stdin, is );
		}
	}


	public RemoteCommand run() throws IOException, InterruptedException
	{
		assert connection != null;

		Session session = null;
		Streams streams = null;

		try {
			session = connection.openSession();
			streams = new Streams( session, true, true );
			session.execCommand( command.getCommand() );

			// The order matters: input is sent and stdin closed first, so a command that reads to
			// end of input can finish before its output is drained.
			provideInput( streams );
			readOutput( streams );
			handleExit( session );
		} catch( IllegalStateException e ) {
			throw new IOException( "SSH connection lost during " + getClass().getSimpleName() + " command", e );
		} finally {
			// Streams close before the session, and the null guards skip anything that openSession
			// or the Streams constructor never produced.
			if ( streams != null )
				closeStreams( streams );
			
			if ( session != null )
				session.close();
		}

		return this;
	}


	protected void handleExit( Session session ) throws InterruptedException, IOException
	{
		String exitSignal;
		int cond;

		// Waits up to timeoutMs for the exit status; a TIMEOUT bit in the returned condition set
		// means no status arrived.
		if ( ( ( cond = session.waitForCondition( ChannelCondition.EXIT_STATUS, timeoutMs ) )
				& ChannelCondition.TIMEOUT ) != 0 )
			throw new IOException( "Timeout in remote command: " + command );

		Integer exitStatus = session.getExitStatus();
		exitSignal = session.getExitSignal();

		// With no status, exitStatus is encoded as 0x100 plus the condition bits when an exit
		// signal was reported, or 0x200 plus those bits otherwise.
		if ( exitStatus != null )
			this.exitStatus = exitStatus;
		else if ( exitSignal != null )
			this.exitStatus = 0x100 + cond;
		else
			this.exitStatus = 0x200 + cond;
	}


	/**
	 * Opens the input stream and copies it to stdin with progress reporting, then closes stdin so
	 * the remote command sees end of input.
	 */
	protected void provideInput( Streams streams ) throws FileNotFoundException, IOException
	{
		if ( input != null )
			streams.is = new ByteBufferInputStream( input );
		else if ( inputFile != null )
			streams.is = inputFile.read();

		if ( streams.is != null ) {
			// A ByteBuffer input gets a buffer at least as large as its remaining bytes, so 10000
			// remaining gives a 10000-byte buffer and 100 gives 4096; file input uses 4096.
			int bufLen = ( input == null ) ? 4096
					: Math.max( input.remaining(), 4096 );
			IoUtil.copyInputStreamToOutputStream( streams.is, streams.stdin, bufLen, progress );
			IoUtil.close( streams.stdin );
			// Cleared so that Streams.close does not close stdin a second time.
			streams.stdin = null;
		}
	}


	protected void readOutput( Streams streams ) throws IOException
	{
		// Stdout is read to its end before stderr; both are gobbled, so neither stalls while the
		// other is being read.
		readStdout( streams );
		readStderr( streams );
	}


	protected void readStderr( Streams streams ) throws UnsupportedEncodingException, IOException
	{
		err = new String( IoUtil.readInputStream( streams.stderr ), charSet );
	}


	protected void readStdout( Streams streams ) throws UnsupportedEncodingException, IOException
	{
		out = new String( IoUtil.readInputStream( streams.stdout ), charSet );
	}


	protected void closeStreams( Streams streams )
	{
		streams.close();
	}


	/** Prefix is used when an error is thrown. */
	public void check( String errMsgPrefix, boolean errOnStderr ) throws IOException
	{
		// A nonzero exit fails, with trimmed stderr appended when there is any: prefix "Error
		// removing x: ", status 1 and stderr "No such file\n" give "Error removing x: returned 1:
		// No such file". With status 0, stderr output fails only when errOnStderr is set.
		if ( exitStatus != 0 && err.length() != 0 )
			throw new IOException( errMsgPrefix + "returned " + exitStatus + ": " + err.trim() );
		else if ( exitStatus != 0 )
			throw new IOException( errMsgPrefix + "returned " + exitStatus );
		else if ( errOnStderr && err != null && err.length() != 0 )
			throw new IOException( errMsgPrefix + err.trim() );
	}


	/**
	 * Treats any stderr output as an error.
	 */
	public void check( String errMsgPrefix ) throws IOException
	{
		check( errMsgPrefix, true );
	}


	/**
	 * Wraps the value in double quotes and puts a backslash before each embedded double quote, so
	 * a"b becomes "a\"b".
	 */
	public static String addQuotes( String value )
	{
		return '"' + value.replace( "\"", "\\\"" ) + '"';
	}


	@Override
	public String toString()
	{
		// Shows the command through its own toString, plus the input size or input file; getName
		// makes subclasses show their own class.
		StringBuilder sb = new StringBuilder( getClass().getName() ).append( ": " ).append( command );

		if ( input != null )
			sb.append( String.format( " (+%d bytes of input)", input.remaining() ) );
		else if ( inputFile != null )
			sb.append( " (+input from " ).append( inputFile ).append( ")" );

		return sb.toString();
	}
}
