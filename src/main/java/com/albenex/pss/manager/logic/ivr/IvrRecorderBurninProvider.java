/*
 * Builds burn-in text generators for recordings, which look up the sensor state that was in effect
 * at each frame's timestamp. Each distinct sensor collection gets one SensorHistoryBuffer, shared
 * by every generator whose format uses an equal collection. A buffer listens to its own
 * SensorStateMonitor and keeps a time-ordered history long enough to cover the longer prerecord
 * time plus a ten-second margin. A generator asks its buffer for the state at a timestamp and
 * passes it, with the timestamp, to a BurninGenerator. shutdown detaches and forgets all buffers,
 * so later create calls build new ones.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.BurninFormat;
import com.albenex.pss.ivr.recorder.BurninFormatSensorCollection;
import com.albenex.pss.ivr.recorder.BurninGenerator;
import com.albenex.pss.ivr.recorder.BurninSensorState;
import com.albenex.pss.ivr.recorder.RecorderBurninGenerator;
import com.albenex.pss.ivr.recorder.SensorStateMonitor;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.util.CircularBufferList;
import com.albenex.pss.util.DateUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class IvrRecorderBurninProvider {
    
    private static final long KEEP_DATA_TIME_MS = 10000L;
    
    private HashMap<BurninFormatSensorCollection, SensorHistoryBuffer> bufferBySensors = new HashMap<>();

    private long keepDataTimeMillis;
    
    /**
     * A null duration counts as zero. For example, 5 s of video and 8 s of audio prerecord give
     * 8000 + 10000 = 18000 ms of history.
     */
    public IvrRecorderBurninProvider(Duration videoPrerecordTime, Duration audioPrerecordTime) {
        long prerecordMillis = Math.max(
            videoPrerecordTime == null? 0: videoPrerecordTime.toMillis(),
            audioPrerecordTime == null? 0: audioPrerecordTime.toMillis());
        
        keepDataTimeMillis = prerecordMillis + KEEP_DATA_TIME_MS;
    }
    
    /**
     * The returned generators are discarded; the call only creates the buffers, so sensor history
     * starts collecting before recording and prerecorded frames can find states.
     */
    public void startPrerecord(LocalVideoChannel input) {
        createBurninGenerator(input, null);
        createJsonBurninGenerator(input, null);        
    }
    
    /**
     * Generators created earlier keep their buffer, which stops receiving new states here, so they
     * keep answering from the history it already holds.
     */
    public synchronized void shutdown() {
        for (SensorHistoryBuffer b: bufferBySensors.values()) {
            b.shutdown();
        }
        
        bufferBySensors.clear();
    }
    
    public synchronized RecorderBurninGenerator createBurninGenerator(LocalVideoChannel channel, 
            RtspTimingAnalyzer timingAnalyzer) {
        
        BurninFormat format = channel.getRecordBurninFormat();
        // Channels without a record format get no generator, so callers must accept null.
        if (format == null) {
            return null;
        }
        
        SensorHistoryBuffer sensorBuffer = bufferBySensors.computeIfAbsent(format.getSensors(), 
            sensors -> new SensorHistoryBuffer(sensors));
        
        return new Generator(channel, timingAnalyzer, sensorBuffer, format);
    }
    
    public synchronized RecorderBurninGenerator createJsonBurninGenerator(LocalVideoChannel channel, 
            RtspTimingAnalyzer timingAnalyzer) {
        
        BurninFormat format = channel.getRecordJsonBurninFormat();
        if (format == null) {
            return null;
        }
        
        SensorHistoryBuffer sensorBuffer = bufferBySensors.computeIfAbsent(format.getSensors(), 
            sensors -> new SensorHistoryBuffer(sensors));
        
        return new Generator(channel, timingAnalyzer, sensorBuffer, format);
    }
    
    private static class Generator implements RecorderBurninGenerator {
                
        private BurninGenerator generator;
        private SensorHistoryBuffer buffer;
        
        public Generator(LocalVideoChannel channel, RtspTimingAnalyzer timingAnalyzer, 
                SensorHistoryBuffer buffer, BurninFormat format) {
            generator = new BurninGenerator(format, channel.getName());            
            generator.setTiming(timingAnalyzer);
            this.buffer = buffer;
        }

        @Override
        public String getBurninText(Instant timestamp) {
            BurninSensorState sensorState = buffer.findSensorState(timestamp);
            return generator.generateBurninText(timestamp, sensorState);
        }
    }

    /**
     * Non-static so the pruning can read the provider's keepDataTimeMillis.
     */
    private class SensorHistoryBuffer implements SensorStateMonitor.SensorStateMonitorListener {

        private BurninSensorState fallback;        
        /**
         * States are appended in arrival order; the binary search below assumes their timestamps
         * never decrease.
         */
        private CircularBufferList<BurninSensorState> sensorStates = new CircularBufferList<>();
        private SensorStateMonitor monitor;

        public SensorHistoryBuffer(BurninFormatSensorCollection sensors) {
            monitor = new SensorStateMonitor(sensors);
            // Returned for any lookup made before the first state arrives.
            this.fallback = new BurninSensorState(sensors);
        
            monitor.addListener(this);
        }
        
        public void shutdown() {
            monitor.removeListener(this);
        }
                
        @Override
        public synchronized void newSensorState(BurninSensorState newState) {
            sensorStates.add(newState);
                        
            // Expiry is measured against the current clock, not against the new state's timestamp.
            long expireTime = DateUtil.currentTimeMillis() - keepDataTimeMillis;
            
            // The head is removed only while the next entry is also expired, so the kept head is
            // still the state in effect at the expiry time. For example, with 18000 ms kept, now
            // at 100000 and states at 70000, 80000 and 90000, only 70000 is removed. At least one
            // entry always remains.
            while ((sensorStates.size() > 1) && (sensorStates.get(1).timestamp < expireTime)) {
                sensorStates.poll();
            }
        }
    
        public synchronized BurninSensorState findSensorState(Instant timestamp) {
            BurninSensorState state;
            
            if (sensorStates.isEmpty()) {
                state = fallback;
            } else {                
                // A probe that carries only a timestamp, because the comparator looks at nothing
                // else.
                BurninSensorState key = new BurninSensorState(timestamp.toEpochMilli());
                Comparator<BurninSensorState> searchComparator = 
                    (k1, k2) -> Long.compare(k1.timestamp, k2.timestamp);

                int searchResult = Collections.binarySearch(sensorStates, key, searchComparator);                
                
                if (searchResult >= 0) {
                    state = sensorStates.get(searchResult);
                } else {
                    // Finds the latest state not after the timestamp. With states at 1000, 2000
                    // and 3000, a lookup at 2500 gets -3 from the search, giving insertion point 2
                    // and the state at 2000; 4000 gives the state at 3000.
                    int insertionPoint = (-searchResult) - 1;
                    
                    // Timestamps older than the oldest kept state get that oldest state rather
                    // than nothing.
                    if (insertionPoint == 0) {
                        state = sensorStates.peek();
                    } else {
                        state = sensorStates.get(insertionPoint - 1);
                    }
                }
            }                
            
            return state;
        }
    }        
}
