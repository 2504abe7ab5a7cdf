/*
 * Parses the lines of a device charge log into ChargeEntry records and stores them in batches
 * through a database context. Lines starting with ppd are read by column position, while a header
 * row containing row-type builds a name-to-index map that later p3pd rows are read through.
 * ChargeLogRowProcessor turns each row into values, and handleRow then links the resulting entry
 * to the previous one, carrying shutdown, trip, recording and suspended times forward while a
 * manual shutdown is tracked. Entries collect in a timestamp-ordered set of up to BATCH_SIZE and
 * are merged and committed when the set is full and at endOfChunks.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChargeLogProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor {
    private static final Log LOG = Log.makeLog();
    /**
     * A row needs more than 7 columns, so index 7 is the highest one that must exist.
     */
    private static int MINIMUM_ALLOWED_INDEX = 7;

    /**
     * Each context is used once and then closed by the caller's try-with-resources.
     */
    public interface ContextHelper {
        PssHibernateThreadContext getContext();
    }

    static final String ROW_TYPE_PPD = "ppd";
    static final String ROW_TYPE_PPD2 = "ppd2";
    static final String ROW_TYPE_P3PD = "p3pd";
    
    // CSV header column name for row type
    static final String COLUMN_ROW_TYPE = "row-type";
    
    private static final int BATCH_SIZE = 100;
    private final ContextHelper contextHelper;
    private final ContextHelper readOnlyContextHelper;
    private final Device device;
    private final String filename;
    private final CSVParser parser = new CSVParser();

    /**
     * Ordered by log timestamp, so each merge runs in time order; an entry with the same timestamp
     * as one already queued is not added.
     */
    private Set<ChargeEntry> batch = new TreeSet<>((o1, o2) -> DateUtil.compare(o1.getLogTimestamp(), o2.getLogTimestamp()));
    private ChargeLogRowProcessor chargeLogRowProcessor;
    private ChargeEntry lastEntry;
    private ChargeEntry lastManualShutdownEntry;
    /**
     * Maps column name to index from the latest header row; it is null until a header is seen, so
     * p3pd rows before a header are ignored.
     */
    private Map<String, Integer> p3pdColumnIndex;

    public ChargeLogProcessor(Logic logic, Device device, String filename) {
        // With no Logic there is no database access, so nothing is looked up or persisted.
        if (logic != null) {
            this.contextHelper = logic::getContext;
            this.readOnlyContextHelper = logic::getReadOnlyContext;
        } else {
            this.contextHelper = null;
            this.readOnlyContextHelper = null;
        }
        this.device = device;
        this.filename = filename;
        this.chargeLogRowProcessor = new ChargeLogRowProcessor();
    }

    public ChargeLogProcessor(ContextHelper contextHelper, ContextHelper readOnlyContextHelper, Device device, String filename) {
        this.contextHelper = contextHelper;
        this.readOnlyContextHelper = readOnlyContextHelper;
        this.device = device;
        this.filename = filename;
        this.chargeLogRowProcessor = new ChargeLogRowProcessor();
    }

    @Override
    protected void processLine(String line) {
        try {
            // Lines starting with ppd2 fail this test and take the header/p3pd path instead.
            if (line.startsWith(ROW_TYPE_PPD) && !line.startsWith(ROW_TYPE_PPD2)) {
                String[] parts = parser.parseLine(line);
                if (parts.length <= MINIMUM_ALLOWED_INDEX) {
                    LOG.info("Unexpected charge log column count. Expected at least " + (MINIMUM_ALLOWED_INDEX + 1) + " but found " + parts.length);
                    return;
                }
                handleRow(chargeLogRowProcessor.processRow(parts, this::getLastEntry));
            } else {
                String[] parts = parser.parseLine(line);
                // A later header row replaces the map, so each block of p3pd rows is read through
                // the header above it.
                if (isHeaderRow(parts)) {
                    p3pdColumnIndex = buildColumnIndex(parts);
                } else if (isP3pdRow(parts)) {
                    handleRow(chargeLogRowProcessor.processP3pdRow(parts, p3pdColumnIndex, this::getLastEntry));
                }
            }
        } catch (Throwable e) {
            // Any failure, including a database error during a batch flush, is logged for this
            // line only, and parsing continues with the next line.
            LOG.error(e, "Error parsing charge log (" + filename + ") : " + line);
        }
    }
    
    private void handleRow(ChargeLogRow row) {
        if (row == null) {
            return;
        }
    
        // Set the last entry if it doesn't exist
        if (lastEntry == null) {
            // On the first row only, the previous entry is seeded from the database; if that entry
            // shows shutdown time, the last manual shutdown before this row is fetched as well.
            lastEntry = getLastEntry(row.logTimestamp);
            if (lastEntry != null && lastEntry.getTimeShutdown() > 0) {
                lastManualShutdownEntry = getLastManualShutdown(row.logTimestamp);
            }
        }
    
        // create the possible new charge entry
        ChargeEntry chargeEntry = new ChargeEntry(row.rowType, device, row.logTimestamp, row.dataTimestamp, row.systemState, row.powerState, row.chargerState,
                row.battery, row.temperature, row.uptime, row.timeSinceAndStillFullyCharged, row.tripTimeFromFullCharge, row.timeRecording, row.timeSuspended,
                row.shutdownReason, 0L);
    
        // a trip time from full charge ends tracking of the previous manual shutdown
        if (lastManualShutdownEntry != null && row.tripTimeFromFullCharge > -1) {
            lastManualShutdownEntry = null;
        }
    
        // if manual shutdown set then we are tracking trip shutdowns that will be added to chargeEntry fields
        if (lastManualShutdownEntry != null) {
            // lastEntry is non-null here, because a manual shutdown is only set alongside or after
            // a previous entry.
            trackTripShutdowns(chargeEntry);
        }
    
        // Determine if this is a manual shutdown charge entry
        if ("button".equals(chargeEntry.getShutdownReason()) || "idle".equals(chargeEntry.getShutdownReason())) {
            // Checked after tracking, so the trip time may already include accumulated values.
            if (chargeEntry.getTripTime() > -1) {
                lastManualShutdownEntry = chargeEntry;
            }
        } else if (lastManualShutdownEntry != null
                && ("battery".equals(chargeEntry.getShutdownReason()) || "idle".equals(chargeEntry.getShutdownReason())
                        || "done".equals(chargeEntry.getChargerState()) || row.tripTimeFromFullCharge > -1)) {
            lastManualShutdownEntry = null;
        }
    
        // Flushing before adding keeps the batch at no more than BATCH_SIZE entries.
        if (batch.size() >= BATCH_SIZE) {
            completeBatch();
        }
        
        addBatch(chargeEntry);
        // This entry becomes the previous entry for the next row even if the set dropped it as a
        // duplicate timestamp.
        lastEntry = chargeEntry;
    }

    private boolean isHeaderRow(String[] parts) {
        for (String part : parts) {
            if (COLUMN_ROW_TYPE.equals(part.trim())) {
                return true;
            }
        }
        return false;
    }

    private boolean isP3pdRow(String[] parts) {
        if (p3pdColumnIndex == null) {
            return false;
        }
        Integer index = p3pdColumnIndex.get(COLUMN_ROW_TYPE);
        // The bounds check skips short rows that lack the row-type column.
        return index != null && index < parts.length && ROW_TYPE_P3PD.equals(parts[index].trim());
    }

    private Map<String, Integer> buildColumnIndex(String[] parts) {
        Map<String, Integer> columnIndex = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            // When column names repeat, the last index wins.
            columnIndex.put(parts[i].trim(), i);
        }
        return columnIndex;
    }

    
    void trackTripShutdowns(ChargeEntry chargeEntry) {
        long tripTime = 0;
        // Example: a previous entry at 10:00:00 with trip time 300 and a shutdown reason other
        // than "-", followed by this entry at 10:01:00 with trip time -1, gives 60 elapsed
        // seconds; time shutdown grows by 60 and trip time becomes 360.
        long secondsSinceLastEntry = (chargeEntry.getLogTimestamp().getTime() - lastEntry.getLogTimestamp().getTime()) / 1000;
        chargeEntry.setTimeShutdown(lastEntry.getTimeShutdown());
    
        // A trip time of -1 marks a missing value, which is then extended from the previous entry
        // by the elapsed seconds.
        if (chargeEntry.getTripTime() == -1) {
            if (!"-".equals(lastEntry.getShutdownReason())) {
                chargeEntry.setTimeShutdown(secondsSinceLastEntry + lastEntry.getTimeShutdown());
            }
            if (lastEntry.getTripTime() >= 0) {
                tripTime = lastEntry.getTripTime();
            }
            tripTime += secondsSinceLastEntry;
        } else {
            // Otherwise the reported trip time is added onto the one saved at the manual shutdown.
            tripTime = chargeEntry.getTripTime() + lastManualShutdownEntry.getTripTime();
        }
    
        chargeEntry.setTripTime(tripTime);
        chargeEntry.setTimeRecording(chargeEntry.getTimeRecording() + lastManualShutdownEntry.getTimeRecording());
        chargeEntry.setTimeSuspended(chargeEntry.getTimeSuspended() + lastManualShutdownEntry.getTimeSuspended());
    }
    
    void addBatch(ChargeEntry chargeEntry) {
        batch.add(chargeEntry);
    }
    
    private void completeBatch() {
        // Without a context helper the batch is never cleared, so entries stay in memory and
        // handleRow calls this on every row once 100 are queued.
        if (contextHelper != null) {
            try (PssHibernateThreadContext ctxt = contextHelper.getContext()) {
                // A copy of the set is merged in timestamp order, and the context is closed when
                // the try block ends.
                int count = ctxt.db.chargeEntries.mergeEntries(new ArrayList<>(batch));
                if (count > 0) {
                    LOG.info("Inserted %s charge log entries from metadata", count);
                }
                ctxt.commit();
            }
            // The batch is cleared only after the commit succeeds, so a failed flush keeps its
            // entries and the next call retries them.
            batch.clear();
        }
    }

    @Override
    public void endOfChunks() throws IOException {
        // The superclass call flushes the last line first, so its entry is included in the final
        // batch.
        super.endOfChunks();
        try {
            // Errors are logged rather than thrown, so the pipe can keep draining later stages.
            completeBatch();
        } catch (Throwable e) {
            LOG.error(e, "Unable to process final batch");
        }
    }

    @Override
    protected String getFileDescription() {
        return "charge log " + filename + " from " + device;
    }

    /**
     * Passed to the row processor as a lookup: it returns the cached previous entry, or else
     * queries the read-only context once for the latest entry before timestamp and caches the
     * result.
     */
    ChargeEntry getLastEntry(Date timestamp) {
        if (lastEntry != null) {
            return lastEntry;
        }
        if (readOnlyContextHelper != null) {
            try (PssHibernateThreadContext ctxt = readOnlyContextHelper.getContext()) {
                lastEntry = ctxt.db.chargeEntries.entryBeforeDate(device, timestamp, false);
            }
        }
        return lastEntry;
    }

    ChargeEntry getLastManualShutdown(Date timestamp) {
        // Same caching lookup as getLastEntry, differing only in passing true to entryBeforeDate
        // and caching into lastManualShutdownEntry.
        if (lastManualShutdownEntry != null) {
            return lastManualShutdownEntry;
        }
        if (readOnlyContextHelper != null) {
            try (PssHibernateThreadContext ctxt = readOnlyContextHelper.getContext()) {
                lastManualShutdownEntry = ctxt.db.chargeEntries.entryBeforeDate(device, timestamp, true);
            }
        }
        return lastManualShutdownEntry;
    }
}
