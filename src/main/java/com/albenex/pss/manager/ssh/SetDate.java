package com.albenex.pss.manager.ssh;

import com.albenex.pss.util.DateUtil;
import com.trilead.ssh2.Command;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class SetDate extends RemoteDeviceCommand
{
	private static final String UNIX_DATE_COMMAND_DATE_FORMAT = "yyyy.MM.dd-HH:mm:ss";
	/**
	 * The formatter is shared across threads, and DateFormat is not thread-safe. Here it is only
	 * used while holding its own lock.
	 */
	private static final DateFormat format = DateUtil.utcDateFormat( UNIX_DATE_COMMAND_DATE_FORMAT );
	// Delay between computing the current time and writing new date string to the
	// socket.
	private static final long SET_DELAY_MS = 127;


	public SetDate( Connection connection )
	{
		super( connection, new SetDateCommand() );
	}

	
	/**
	 * Construct date string and command string in a lazy manner, as late as
	 * possible immediately prior to when they are needed.
	 */
	private static class SetDateCommand implements Command
	{
		private String command;


		@Override
		public synchronized String getCommand()
		{
			if ( command == null ) {
				// The loop spins until the shifted clock crosses a whole-second boundary, so the
				// date sent lands close to the start of a second instead of being truncated by up
				// to a second.
				long secs = ( System.currentTimeMillis() + SET_DELAY_MS ) / 1000;
				long now;

				do {
					now = System.currentTimeMillis() + SET_DELAY_MS;
				} while ( now / 1000 == secs );

				// The string is built once and cached, so repeated calls return the same command.
				synchronized ( format ) {
					command = "date -u -s " + format.format( new Date( now ) );
				}
			}

			return command;
		}


		@Override
		public synchronized String toString()
		{
			// Before the command is built, this shows the format pattern so that toString has no
			// side effects.
			return ( command == null ) ? ( "date -u -s " + UNIX_DATE_COMMAND_DATE_FORMAT ) : command;
		}
	}


	public SetDate run() throws IOException, InterruptedException
	{
		super.run();
		check( "Error setting date" );
		return this;
	}
}
