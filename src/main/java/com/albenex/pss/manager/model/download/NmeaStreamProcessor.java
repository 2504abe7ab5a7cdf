package com.albenex.pss.manager.model.download;

import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;

import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.manager.util.NMEAParser;
import com.albenex.pss.util.Log;

/**
 * Turns a stream of NMEA sentences into one entry per fix: the sentences of one epoch (same UTC time of day,
 * e.g. an RMC and a GGA) are merged, RMC giving date, position, speed, course and status, GGA quality,
 * satellites and dilution. An entry is handed on when a sentence of another epoch arrives, or on flush. A
 * system time set before an entry dates it when its sentences carry no date.
 */
public class NmeaStreamProcessor {
	private static final Log LOG = Log.makeLog();

	private final Consumer<NMEAParsedLine> consumer;
	private NMEAParsedLine pending;
	private Long nextEntrySystemTime;
	private Long pendingSystemTime;
	private boolean detailedLogging;
	private int entriesParsed;

	public NmeaStreamProcessor(Consumer<NMEAParsedLine> consumer) {
		this.consumer = consumer;
	}

	public void setDetailedLogging(boolean detailedLogging) {
		this.detailedLogging = detailedLogging;
	}

	/**
	 * The system time (ms) of the next entry, used when its sentences give no date.
	 */
	public void setNextEntrySystemTime(long systemTime) {
		this.nextEntrySystemTime = systemTime;
	}

	public void processLine(String line) {
		if (line == null) {
			return;
		}
		NMEAParsedLine parsed;
		try {
			parsed = NMEAParser.parse(line.trim());
		} catch (RuntimeException e) {
			if (detailedLogging) {
				LOG.info("Unparseable NMEA line: %s", line);
			}
			return;
		}
		if (parsed == null) {
			return;
		}
		if (pending != null && !sameEpoch(pending, parsed)) {
			flush();
		}
		if (pending == null) {
			pending = parsed;
			pendingSystemTime = nextEntrySystemTime;
			nextEntrySystemTime = null;
		} else {
			merge(pending, parsed);
		}
	}

	/**
	 * Hands on the entry being built, if any.
	 */
	public void flush() {
		NMEAParsedLine entry = pending;
		pending = null;
		if (entry == null) {
			return;
		}
		Long systemTime = pendingSystemTime;
		pendingSystemTime = null;
		if (entry.time == null && systemTime != null) {
			entry.time = new Date(systemTime);
		}
		entriesParsed++;
		if (detailedLogging) {
			LOG.info("NMEA entry: %s", entry);
		}
		consumer.accept(entry);
	}

	public int getEntriesParsed() {
		return entriesParsed;
	}

	private static boolean sameEpoch(NMEAParsedLine a, NMEAParsedLine b) {
		if (a.timeOfDay == null || b.timeOfDay == null) {
			return false;
		}
		return Objects.equals(a.timeOfDay, b.timeOfDay) && !a.type.substring(2).equals(b.type.substring(2));
	}

	private static void merge(NMEAParsedLine into, NMEAParsedLine from) {
		boolean fromRmc = from.type != null && from.type.endsWith("RMC");
		if (from.time != null) {
			into.time = from.time;
		}
		if (from.fix != null && (into.fix == null || fromRmc)) {
			into.fix = from.fix;
		}
		if (from.rmcStatus != null) {
			into.rmcStatus = from.rmcStatus;
		}
		if (from.gpsQualityIndicator != null) {
			into.gpsQualityIndicator = from.gpsQualityIndicator;
		}
		if (from.satelliteCount != null) {
			into.satelliteCount = from.satelliteCount;
		}
		if (from.hdop != null) {
			into.hdop = from.hdop;
		}
		if (fromRmc) {
			into.type = from.type;
		}
	}
}
