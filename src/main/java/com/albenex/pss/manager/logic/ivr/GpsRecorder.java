/*
 * Records live GPS from a local source into one GpsLogProcessor per video channel, and keeps the
 * latest raw NMEA block for getBlock. start builds the processors and registers this object as
 * both raw and parsed listener. Each parsed line is fed to every processor. stop unregisters,
 * swaps out the processors and finishes them on a background thread, which waitForCompletion waits
 * on for a bounded time. All shared fields are guarded by mutex, and each processor is locked on
 * its own while it is fed or finished.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.IvrChannelManager;
import com.albenex.pss.ivr.gps.LocalGpsSource;
import com.albenex.pss.ivr.gps.LocalGpsSourceParsedNmeaListener;
import com.albenex.pss.ivr.gps.LocalGpsSourceRawNmeaListener;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.GpsLogProcessor;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

class GpsRecorder implements LocalGpsSourceRawNmeaListener, LocalGpsSourceParsedNmeaListener {
	
	private static final Log LOG = Log.makeLog();
	private static final DateUtil.ThreadsafeSimpleDateFormat FILENAME_FORMAT = new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'-'HHmmss");
	
	/**
	 * Passed to each processor as the minimum gap between recorded samples.
	 */
	private static final int SAMPLE_FREQUENCY_MS = 9500;
	/**
	 * Multiplied by 10^9 to get nanoseconds in waitForCompletion, so the bound is 5000 seconds.
	 */
	private static final int SHUTDOWN_TIMEOUT_SECS = 5000;
	/**
	 * Caps a raw block at 20 lines. The counter is also set to this value to mark a block closed,
	 * so later lines are dropped until the next startNmeaBlock.
	 */
	private static final int MAX_BLOCK_LINES = 20;
	
	private Object mutex = new Object();
	
	private Logic logic;
	
	private final IvrChannelManager channelManager;
	private final LocalGpsSource gpsSource;
	
	private ArrayList<GpsLogProcessor> gpsProcessors = new ArrayList<>();
	
	/**
	 * Number of finishing threads still running. It is changed only under mutex, and
	 * waitForCompletion waits for it to reach zero.
	 */
	private int threadCount;
	
	/**
	 * Set once at construction and never reset, so every start on this instance names its
	 * processors with the same "LIVETRACK-" timestamp.
	 */
	private Date startTime = new Date();
	private boolean recording;
	
	private int inProgressBlockLines;
	private StringBuilder inProgressBlock = new StringBuilder();
	private String completeBlock;
	
	GpsRecorder(Logic logic, IvrChannelManager platformManager, LocalGpsSource gpsSource){
		this.logic = logic;
		this.channelManager = platformManager;
		this.gpsSource = gpsSource;
	}
	
	public void start() {
		synchronized (mutex) {
			// Calling start again while recording does nothing, so listeners are never registered
			// twice.
			if(recording) return;
			recording = true;
			ArrayList<GpsLogProcessor> gpsProcessors = new ArrayList<>();
			for(LocalVideoChannel lvc : channelManager.getChannels()) {
				GpsLogProcessor p = new GpsLogProcessor(logic, GeoFixEntry.GeoLocationSource.EMBEDDED, 
						logic.ivrLogic().getChannelDeviceController(lvc).getDevice(), 
						"LIVETRACK-" + FILENAME_FORMAT.format(startTime), false, null);
				p.setMinTimeBetweenSamplesMs(SAMPLE_FREQUENCY_MS);
				p.setBatchSize(10);
				gpsProcessors.add(p);
			}
			gpsSource.addRawListener(this);
			gpsSource.addParsedListener(this);
			// The list is published under mutex, and receiveParsedNmeaLine also reads it under
			// mutex, so no callback sees a half-built list.
			this.gpsProcessors = gpsProcessors;
		}
	}
	
	public void stop() {
		synchronized (mutex) {
			if(!recording) return;
			recording = false;
			gpsSource.removeRawListener(this);
			gpsSource.removeParsedListener(this);
			completeBlock = null;
			// Swapping in an empty list means parsed lines that arrive after this point reach no
			// processor, while the finishing thread owns the old list.
			ArrayList<GpsLogProcessor> processors = gpsProcessors;
			gpsProcessors = new ArrayList<>();
			Thread t = new Thread(() -> {
				try {
					for(GpsLogProcessor processor : processors) {
						try {
							// Locks the processor, as receiveParsedNmeaLine does, so endOfChunks
							// never overlaps a line being handled. A failure is logged, and the
							// remaining processors are still finished.
							synchronized (processor) {
								processor.endOfChunks();
							}
						} catch(Exception ex) {
							LOG.error(ex, "Error completing GPS parsing");
						}
					}
				} finally {
					LOG.info("GPS recording complete");
					synchronized(mutex) {
						threadCount--;
						mutex.notifyAll();
					}
				}
			});
			t.setName("record-gps");
			// Incremented under mutex before the thread starts. The decrement in the thread's
			// finally block also takes mutex, so waitForCompletion always sees the count balanced.
			threadCount++;
			t.start();
		}
	}
	
	public void waitForCompletion() {
		synchronized (mutex) {
			long timeout = System.nanoTime() + SHUTDOWN_TIMEOUT_SECS * 1000000000L;
			if(threadCount > 0) {
				LOG.info("Wait for completion of GPS recording");
			}
			while(threadCount > 0) {
				long timeLeftNanos = timeout - System.nanoTime();
				if(timeLeftNanos < 0) {
					LOG.error("Failed to shutdown GPS recorder within %ss", SHUTDOWN_TIMEOUT_SECS);
					break;
				}
				try {
					// One millisecond is added so the argument is never 0, because wait(0) would
					// block with no timeout. An interrupt or an expired deadline ends the wait
					// with an error log.
					mutex.wait(1 + timeLeftNanos / 1000000);
				} catch (InterruptedException e) {
					LOG.error(e, "Failed to shutdown GPS recorder: interrupted");
					break;
				}
			}
		}
	}
	
	public String getBlock() {
		synchronized (mutex) {
			return completeBlock;
		}
	}
	
	@Override
	public void startNmeaBlock() {
		synchronized (mutex) {
			// A count from 1 to 19 means a partial block is open, so it is published before being
			// discarded. A count of 20 means the block was already closed.
			if(inProgressBlockLines > 0 && inProgressBlockLines != MAX_BLOCK_LINES) {
				endNmeaBlock();
			}
			inProgressBlockLines = 0;
			inProgressBlock.setLength(0);
		}
	}
	
	@Override
	public void endNmeaBlock() {
		synchronized (mutex) {
			// An empty buffer publishes null, which replaces any earlier block.
			completeBlock = StringUtil.defaultIfEmpty(inProgressBlock.toString(), null);
			inProgressBlock.setLength(0);
			inProgressBlockLines = MAX_BLOCK_LINES;
		}
	}
	
	@Override
	public void receiveNmeaLine(String line) {
		synchronized (mutex) {
			// A newline is added before every line except the first, and lines are ignored once
			// the block is full or closed.
			if(inProgressBlockLines < MAX_BLOCK_LINES) {
				if(inProgressBlockLines > 0) {
					inProgressBlock.append('\n');
				}
				inProgressBlockLines++;
				inProgressBlock.append(line);
				if(inProgressBlockLines == MAX_BLOCK_LINES) {
					endNmeaBlock();
				}
			}
		}
	}
	
	@Override
	public void receiveParsedNmeaLine(NMEAParsedLine line) {
		// Only the list reference is taken under mutex, so slow processors never hold up the
		// recorder's other methods.
		ArrayList<GpsLogProcessor> processors = null;
		synchronized (mutex) {
			processors = gpsProcessors;
		}
		for(GpsLogProcessor processor : processors) {
			synchronized(processor) {
				processor.handleNmeaLine(line);
			}
		}
	}
}
