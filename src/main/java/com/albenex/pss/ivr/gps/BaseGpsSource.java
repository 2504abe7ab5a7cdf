/*
 * Shared plumbing for GPS sources: a subclass's reader thread passes text lines to receivedLine.
 * receivedLine fans each NMEA line out to raw listeners and to a stream processor, whose parsed
 * results come back through handleNmeaParsedLine to parsed listeners. One mutex guards both
 * listener lists and the stop flag, and dispatch iterates snapshot copies so listener code runs
 * outside the lock. shutdown sets the flag, interrupts the reader, calls terminateProcess, then
 * joins the thread.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.manager.model.download.NmeaStreamProcessor;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.util.Log;

import java.util.ArrayList;

public abstract class BaseGpsSource implements LocalGpsSource {

    private static final Log LOG = Log.makeLog();

    private final Object mutex = new Object();
    private ArrayList<LocalGpsSourceRawNmeaListener> rawListeners = new ArrayList<>();
    private ArrayList<LocalGpsSourceParsedNmeaListener> parsedListeners = new ArrayList<>();

    private String blockStartEntry;
    private String blockEndEntry;
    private boolean stop;
    private NmeaStreamProcessor nmeaProcessor;
    /**
     * Volatile so addParsedListener can read it without the mutex; null before the first parsed
     * line.
     */
    private volatile NMEAParsedLine lastParsedLine;
    private Thread thread;

    protected BaseGpsSource(String blockStartEntry, String blockEndEntry, boolean startReaderThread) {
        this.blockStartEntry = blockStartEntry;
        this.blockEndEntry = blockEndEntry;
        this.nmeaProcessor = new NmeaStreamProcessor(this::handleNmeaParsedLine);

        // With startReaderThread false there is no thread, and shutdown only sets the stop flag.
        if (startReaderThread) {
            this.thread = new Thread(this::readerThread);
            this.thread.setName("gps-reader");
            this.thread.start();
        }
    }

    @Override
    public void addRawListener(LocalGpsSourceRawNmeaListener l) {
        synchronized (mutex) {
            rawListeners.add(l);
        }
    }

    @Override
    public void removeRawListener(LocalGpsSourceRawNmeaListener l) {
        synchronized (mutex) {
            rawListeners.remove(l);
        }
    }

    @Override
    public void addParsedListener(LocalGpsSourceParsedNmeaListener l) {
        // A new listener is first handed the last parsed line, outside the lock, so it need not
        // wait for the next sentence.
        NMEAParsedLine lastLine = lastParsedLine;
        if (lastLine != null) {
            l.receiveParsedNmeaLine(lastLine);
        }
        synchronized (mutex) {
            parsedListeners.add(l);
        }
    }

    @Override
    public void removeParsedListener(LocalGpsSourceParsedNmeaListener l) {
        synchronized (mutex) {
            parsedListeners.remove(l);
        }
    }

    @Override
    public void shutdown() {
        synchronized (mutex) {
            stop = true;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                // Called after the interrupt and before join so a subclass can close whatever the
                // reader is blocked on, since an interrupt alone does not end a blocking socket
                // read.
                terminateProcess();
                thread.join();
            } catch (InterruptedException e) {
                LOG.error(e, "Error stopping GPS receiver");
            }
        }
    }

    protected void terminateProcess() {
        // optionally override
    }

    protected abstract void readerThread();

    protected boolean shouldStop() {
        boolean stop;
        synchronized (mutex) {
            stop = this.stop;
        }
        return stop;
    }

    protected void receivedLine(String line) {
        if (line != null && line.startsWith("$")) {
            ArrayList<LocalGpsSourceRawNmeaListener> rawListeners;
            synchronized (mutex) {
                // Copied under the lock, so listeners added or removed during dispatch take effect
                // from the next line.
                rawListeners = new ArrayList<>(this.rawListeners);
            }
            // Characters 3 to 5 of the line are compared with the first three of the entry. For
            // "$GPRMC,..." and an entry "RMC" both flags are true, so that line opens and closes
            // its own block. A line shorter than six characters, or an entry shorter than three,
            // never matches.
            boolean blockStart = line.regionMatches(3, blockStartEntry, 0, 3);
            boolean blockEnd = line.regionMatches(3, blockEndEntry, 0, 3);
            if (blockStart) {
                nmeaProcessor.setNextEntrySystemTime(System.currentTimeMillis());
            }
            // Each listener gets startNmeaBlock before the opening line itself. An exception from
            // one listener is logged and the others still run, though that listener then misses
            // the line.
            for (LocalGpsSourceRawNmeaListener l : rawListeners) {
                try {
                    if (blockStart) {
                        l.startNmeaBlock();
                    }
                    l.receiveNmeaLine(line);
                } catch (Exception e) {
                    LOG.error(e, "Error calling GPS listener");
                }
            }
            // The end line reaches the processor before flush and endNmeaBlock, so it counts as
            // part of the block it closes.
            nmeaProcessor.processLine(line);
            if (blockEnd) {
                nmeaProcessor.flush();
                for (LocalGpsSourceRawNmeaListener l : rawListeners) {
                    try {
                        l.endNmeaBlock();
                    } catch (Exception e) {
                        LOG.error(e, "Error calling GPS listener");
                    }
                }
            }
        }
    }

    protected void handleNmeaParsedLine(NMEAParsedLine parsedLine) {
        ArrayList<LocalGpsSourceParsedNmeaListener> parsedListeners;
        synchronized (mutex) {
            parsedListeners = new ArrayList<>(this.parsedListeners);
        }
        for (LocalGpsSourceParsedNmeaListener l : parsedListeners) {
            try {
                l.receiveParsedNmeaLine(parsedLine);
            } catch (Exception e) {
                LOG.error(e, "Error calling GPS listener");
            }
        }
        // Stored only after every current listener has been called; addParsedListener replays it
        // to later listeners.
        this.lastParsedLine = parsedLine;
    }
}
