/*
 * Reads a GPS log stream line by line and turns its NMEA data into geo fixes. The pipe base class
 * feeds each line to processLine. A GGA_SYSTEM_TIME line sets the system time for the next NMEA
 * entry, and an OPERATOR line carries JSON naming a user for the fix processor. Any other line
 * goes to the NMEA parser, but only when raw NMEA is accepted. The parser hands parsed lines back
 * through handleNmeaLine, which passes valid ones to GpsFixProcessor for batching. endOfChunks
 * must come last: it flushes the parser, completes the final batch and logs the counts.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class GpsLogProcessor
   extends ByteProcessingPipe.AbstractPipeLineProcessor
{
	private static final Log LOG = Log.makeLog();

	private static final String GGA_SYSTEM_TIME_PREFIX = "GGA_SYSTEM_TIME";
	private static final String OPERATOR_PREFIX = "OPERATOR";

	//
	// If a system time is prior to this, then it is invalid from a device.
	// 1477612800000L = Friday, 28 October 2016 00:00:00
	//
	private static final Long MIN_GGA_SYSTEM_TIME = 1477612800000L;

	private Logic logic;
	private Gson gson;

	private Device device;
	private String fileName;

	private NmeaStreamProcessor nmeaProcessor;
	private GpsFixProcessor fixProcessor;

	public GpsLogProcessor(Logic logic,
						   GeoFixEntry.GeoLocationSource locationSource,
						   Device device,
						   String fileName,
						   boolean acceptRawNmea,
						   GpsFilter gpsFilter)
	{
		if (acceptRawNmea)
		{
			// handleNmeaLine is the parser's callback. When raw NMEA is not accepted,
			// nmeaProcessor stays null and every null check below skips NMEA work, so only
			// OPERATOR lines have any effect.
			nmeaProcessor = new NmeaStreamProcessor(this::handleNmeaLine);
		}

		this.logic = logic;
		this.device = device;
		this.fileName = fileName;
		this.gson = new Gson();
		fixProcessor = new GpsFixProcessor(logic, locationSource, device, gpsFilter);
	}

	/**
	 * Returns this so it can be chained straight after the constructor.
	 */
	public GpsLogProcessor setDetailedLogging(boolean detailedLogging)
	{
		fixProcessor.setDetailedLogging(detailedLogging);
		if (nmeaProcessor != null)
		{
			nmeaProcessor.setDetailedLogging(detailedLogging);
		}
		return this;
	}

	public void setBatchSize(int batchSize)
	{
		fixProcessor.setBatchSize(batchSize);
	}

	public void setMinTimeBetweenSamplesMs(int minTimeBetweenSamplesMs)
	{
		fixProcessor.setMinTimeBetweenSamplesMs(minTimeBetweenSamplesMs);
	}

	@Override
	public void processLine(String parsedLine)
	{
		// Any Throwable from one line is logged and swallowed so a bad line does not end the
		// stream. For example, "GGA_SYSTEM_TIME abc" makes Long.parseLong throw.
		try
		{
			if (parsedLine.startsWith(GGA_SYSTEM_TIME_PREFIX))
			{
				// A line with no space yields one part and is ignored. A time that is not greater
				// than MIN_GGA_SYSTEM_TIME is dropped.
				String[] parts = parsedLine.split(" ");
				if (parts.length > 1)
				{
					long systemTime = Long.parseLong(parts[1]);

					if (systemTime > MIN_GGA_SYSTEM_TIME && nmeaProcessor != null)
					{
						// With raw NMEA disabled the NMEA processor is null, and this and the
						// fallback line are skipped.
						nmeaProcessor.setNextEntrySystemTime(systemTime);
					}
				}
			}
			else if (parsedLine.startsWith(OPERATOR_PREFIX))
			{
				if (parsedLine.contains("{"))
				{
					try
					{
						// The JSON runs from the first "{" to the end of the line, so any text
						// between the prefix and the brace is discarded.
						String json = parsedLine.substring(parsedLine.indexOf("{"), parsedLine.length());
						GpsOperator operator = gson.fromJson(json, GpsOperator.class);
						String name = operator.name;

						// An empty name is only logged. With a null logic, the user lookup is
						// skipped without any log.
						if (StringUtil.isEmpty(name))
						{
							LOG.error("GpsOperator name is null");
						}
						else if (logic != null)
						{
							PssUserOrGroup user = logic.userAndGroupLogic().findPssUser(name);
							if (user == null)
								LOG.warn("Could not find user with name: %s", name);
							else
								fixProcessor.setOperator(user);
						}
					}
					catch (JsonSyntaxException e)
					{
						LOG.error(e, "Unable to parse GPS header to GSON: %s", parsedLine);
					}
				}
				else
				{
					LOG.error("Unable to parse Operator line: %s", parsedLine);
				}
			}
			else if (nmeaProcessor != null)
			{
				nmeaProcessor.processLine(parsedLine);
			}
		}
		catch (Throwable e)
		{
			LOG.error(e, "Unable to parse GPS data: %s", parsedLine);
		}
	}

	public final void handleNmeaLine(NMEAParsedLine nextLine)
	{
		if (nextLine.isInvalid())
			return;

		fixProcessor.handleGeoFix(nextLine);
	}

	@Override
	public void endOfChunks()
		throws IOException
	{
		// flush runs before completeBatch so that anything the parser emits while flushing still
		// lands in the final batch.
		super.endOfChunks();

		try
		{
			if (nmeaProcessor != null)
			{
				nmeaProcessor.flush();
			}
			fixProcessor.completeBatch();
		}
		catch (Throwable e)
		{
			LOG.error(e, "Unable to process final batch");
		}

		// Counts are read even if the final batch threw. Rejected fixes are derived: total 100,
		// good 80 and ignored 15 give 5 rejected.
		int good = fixProcessor.getAcceptedFixes();
		int ignored = fixProcessor.getIgnoredFixes();
		int total = fixProcessor.getTotalFixes();

		if (nmeaProcessor != null)
			LOG.info("GPS File parse: %s valid NMEA entries, %s good fixes, %s ignored fixes," +
						" %s rejected fixes from file %s",
				nmeaProcessor.getEntriesParsed(), good, ignored, (total - good - ignored), fileName);
		else
			LOG.info("GPS stream parse: %s good fixes, %s ignored fixes," +
							" %s rejected fixes from stream %s",
					good, ignored, (total - good - ignored), fileName);
	}

	@Override
	protected String getFileDescription()
	{
		return "gps log file " + fileName + " from " + device;
	}

	public int getAcceptedFixes()
	{
		return fixProcessor.getAcceptedFixes();
	}

	public static class GpsOperator
	{
		public String name;
		public String displayName;
		public boolean builtIn;
	}
}
