/*
 * Lists remote files matching a shell pattern by running stat, which prints each file's size,
 * modification time in seconds and name, then parses each line into a FileInfo. A pattern that
 * matches nothing leaves the list empty instead of failing; other failures are logged with the raw
 * output and rethrown.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.logic.device.pss2.DeviceSession;
import com.albenex.pss.util.Log;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ListRemoteFiles extends RemoteDeviceCommand
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Null until run reaches the listing step.
	 */
	public List<FileInfo> files;

	protected String fileNamePattern;


	public ListRemoteFiles(Connection connection, String fileNamePattern)
	{
		// The pattern is not quoted, so the remote shell expands its wildcards.
		super(connection, "stat -c \"%s %Y %n\" " + fileNamePattern);

		this.fileNamePattern = fileNamePattern;
	}


	// Don't expect multiple files since each filename pattern should specify precisely one file.
	// If it doesn't exist, return null.
	public FileInfo uniqueFile()
	{
		// Requires run to have been called and at most one match; returns null when nothing
		// matched.
		assert files != null && files.size() < 2;
		return files.isEmpty() ? null : files.get(0);
	}


	@Override
	public ListRemoteFiles run() throws IOException
	{
		try
		{
			super.run();
			// Created before check so that a missing-file error from check leaves an empty list,
			// not null.
			files = new ArrayList<FileInfo>();

			check("Error listing " + fileNamePattern + ": ");

			try (Scanner scanner = new Scanner(out))
			{
				while (scanner.hasNext())
				{
					// Each line is two integers then the rest of the line as the name, trimmed of
					// the separating space, so names containing spaces stay whole.
					files.add(new FileInfo(scanner.nextInt(), scanner.nextInt(), scanner.nextLine().trim()));
				}
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			// stat reports an unmatched pattern as No such file or directory; that ending is taken
			// to mean there are no files.
			if (msg != null && msg.endsWith("No such file or directory"))
			{
				// okay - no files matching pattern
			}
			else
			{
				LOG.error(e, "Error parsing ListRemoteFiles response: response was\n%s", out);
				if (e instanceof IOException)
				{
					throw (IOException)e;
				}
				else if (	e instanceof InputMismatchException ||
						e instanceof NoSuchElementException ||
						e instanceof IllegalStateException)
				{
					// Scanner parse errors become a DeviceSessionException; other non-IO failures
					// are wrapped in an IOException.
					throw new DeviceSession.DeviceSessionException("Error parsing ListRemoteFiles response");
				}
				else
				{
					throw new IOException("Error parsing ListRemoteFiles response", e);
				}
			}
		}
		return this;
	}
}
