package com.albenex.pss.manager.logic.device.gps;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.download.GpsFilter;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Turns the GPS fixes a device recorded into location entries of the device: fixes outside the
 * filter, or closer in time to the last kept fix than the minimum spacing, are ignored; kept fixes
 * are saved in batches.
 */
public class GpsFixProcessor {
	private static final Log LOG = Log.makeLog();

	private static final int DEFAULT_BATCH_SIZE = 100;

	private final Logic logic;
	private final GeoFixEntry.GeoLocationSource locationSource;
	private final Device device;
	private final GpsFilter gpsFilter;
	private PssUserOrGroup operator;
	private boolean detailedLogging;
	private int batchSize = DEFAULT_BATCH_SIZE;
	private int minTimeBetweenSamplesMs;
	private ArrayList<GeoFixEntry> batch = new ArrayList<>();
	private Date lastAccepted;
	private int totalFixes;
	private int acceptedFixes;
	private int ignoredFixes;

	public GpsFixProcessor(Logic logic, GeoFixEntry.GeoLocationSource locationSource, Device device, GpsFilter gpsFilter) {
		this.logic = logic;
		this.locationSource = locationSource != null ? locationSource : GeoFixEntry.GeoLocationSource.EMBEDDED;
		this.device = device;
		this.gpsFilter = gpsFilter;
	}

	/**
	 * A processor for the fixes embedded in a recording: only fixes from start to end are kept
	 * (all when either is unknown), spaced at least minTimeBetweenSamplesMs apart.
	 */
	public static GpsFixProcessor create(Logic logic, Device device, Date start, Date end, int minTimeBetweenSamplesMs) {
		TimeRangeFilter filter = null;
		if (start != null && end != null) {
			filter = new TimeRangeFilter();
			filter.addEntry(start, end);
		}
		GpsFixProcessor processor = new GpsFixProcessor(logic, GeoFixEntry.GeoLocationSource.EMBEDDED, device, filter);
		processor.setMinTimeBetweenSamplesMs(minTimeBetweenSamplesMs);
		return processor;
	}

	public void setDetailedLogging(boolean detailedLogging) {
		this.detailedLogging = detailedLogging;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = Math.max(1, batchSize);
	}

	public void setMinTimeBetweenSamplesMs(int minTimeBetweenSamplesMs) {
		this.minTimeBetweenSamplesMs = minTimeBetweenSamplesMs;
	}

	public void setOperator(PssUserOrGroup operator) {
		this.operator = operator;
	}

	/** Fixes without a time or position are counted but neither kept nor ignored (rejected). */
	public void handleGeoFix(NMEAParsedLine line) {
		totalFixes++;
		if (line == null || line.isInvalid() || line.time == null || line.fix == null) {
			if (detailedLogging) {
				LOG.info("Rejected fix: %s", line);
			}
			return;
		}
		if (gpsFilter != null && !gpsFilter.accept(line.time)) {
			ignoredFixes++;
			return;
		}
		if (lastAccepted != null && Math.abs(line.time.getTime() - lastAccepted.getTime()) < minTimeBetweenSamplesMs) {
			ignoredFixes++;
			return;
		}
		lastAccepted = line.time;
		acceptedFixes++;
		if (detailedLogging) {
			LOG.info("Accepted fix: %s", line);
		}
		batch.add(new GeoFixEntry(locationSource, device, operator, line.time, line.fix));
		if (batch.size() >= batchSize) {
			completeBatch();
		}
	}

	/** Saves the fixes kept since the last save. */
	public void completeBatch() {
		if (batch.isEmpty()) {
			return;
		}
		ArrayList<GeoFixEntry> entries = batch;
		batch = new ArrayList<>();
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ctxt.db.geoFixEntries.mergeIncomingEntries(entries);
			ctxt.commit();
		}
	}

	public int getTotalFixes() {
		return totalFixes;
	}

	public int getAcceptedFixes() {
		return acceptedFixes;
	}

	public int getIgnoredFixes() {
		return ignoredFixes;
	}
}
