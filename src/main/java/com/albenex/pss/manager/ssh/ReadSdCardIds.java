/*
 * Reads the CSD and CID registers of each MMC or SD card exposed under sysfs on the remote system,
 * one line per card, and collects well-formed pairs as SdCardId values in output order.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.util.Log;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadSdCardIds extends RemoteCommand
{
	private static final Log LOG = Log.makeLog();
	/**
	 * A line must be exactly two 32-digit hex values separated by one space: CSD first, then CID.
	 */
	private static final Pattern IDS_PATTERN = Pattern.compile("(\\p{XDigit}{32}) (\\p{XDigit}{32})");

	private List<SdCardId> ids = new ArrayList<SdCardId>(1);


	public ReadSdCardIds(Connection connection)
	{
		// Only card directories holding both csd and cid files print a line, so a system without
		// cards gives empty output.
		super(connection, "for d in /sys/class/mmc_host/mmc*/mmc*:*; " +
					"do if [ -f \"$d/csd\" -a -f \"$d/cid\" ]; " +
					"then echo \"$(cat \"$d/csd\") $(cat \"$d/cid\")\"; " +
					"fi; " +
					"done");
	}


	@Override
	public ReadSdCardIds run() throws IOException
	{
		try
		{
			super.run();

			if (out.length() == 0)
			{
				LOG.info("No SD cards found");
			}
			else
			{
				for (String line: out.split("\n"))
				{
					Matcher matcher = IDS_PATTERN.matcher(line);
					if (matcher.matches())
					{
						SdCardId id = new SdCardId(matcher.group(1), matcher.group(2));
						LOG.info("SD card: %s", id);
						ids.add(id);
					}
					else
					{
						// A malformed line is logged and skipped; the remaining lines are still
						// parsed.
						LOG.error("Unexpected line in ReadSdCardIds response: %s", line);
					}
				}
				// More than one card only triggers a warning; all are kept.
				if (ids.size() > 1)
					LOG.warn("Didn't expect to find %s SD cards", ids.size());
			}

		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Non-IO failures are logged with the raw output and wrapped, so callers only handle
			// IOException.
			LOG.error(e, "Error parsing ReadSdCardIds response: %s", out);
			throw new IOException("Error parsing ReadSdCardIds response", e);
		}
		return this;
	}


	public List<SdCardId> getIds()
	{
		return ids;
	}
}
