/*
 * Captures PCM audio from a local mixer whose name matches a regular expression and publishes it
 * as timestamped audio frames. connect starts a reader thread, which finds and opens a 16-bit
 * little-endian signed line, builds audio metadata, then loops reading fixed-size buffers,
 * conditioning their timestamps and passing them to outputAudioFrame. close, stopIfRequired and
 * receiveTimeout stop the shared line under the inherited mutex, which makes the blocking read
 * return short and ends the loop. When the thread exits while the stream is still wanted, it
 * reschedules connectIfRequired, with a longer delay after an error.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.RtcAlignedTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamGroupTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class AudioApiAvStream extends BaseSourceAvStream {
    private static final Log LOG = Log.makeLog();
    
    /**
     * Size of the opened line's own buffer in seconds; at 44100 Hz, 16-bit stereo this is 44100 *
     * 4 * 0.250 = 44100 bytes.
     */
    private static final double LINE_BUFFER_LEN_SECS=0.250;
    /**
     * Pause between attempts when no matching line could be opened.
     */
    private static final int RETRY_INTERNAL_MS=2000;
    /**
     * Reads per second, which sets the read buffer size and so the frame duration: 40 gives about
     * 25 ms per frame.
     */
    private static final int FRAMES_PER_SECOND=40;
    /**
     * Delay before reconnecting after the reader thread quit on an unexpected error, against 10 ms
     * otherwise.
     */
    private static final int ERROR_TIMEOUT_MS=2000;
    
    /**
     * Set by the first connect call so that the list of capture mixers is logged then and not on
     * later connects.
     */
    private static boolean dumpedAudioTree = false;

    private String mixerRegex;
    /**
     * Used only when the chosen device format leaves its sample rate unspecified.
     */
    private int sampleRate = 44100;
    
    /**
     * Non-null while a reader thread runs; connect checks it so that a second thread is not
     * started, and the thread clears it as it exits.
     */
    private Thread readThread;
    /**
     * The line being read, published under the mutex only after it has started, so that other
     * threads can stop it to break a blocking read.
     */
    private TargetDataLine interruptableLine;
    /**
     * Once close sets this, the reader loop exits and no reconnect is scheduled.
     */
    private boolean closed;
    
    public AudioApiAvStream(ScheduledExecutorService executor, CodecManager codecManager, String mixerRegex) {
        super(executor, codecManager, "local audio", null);
        
        this.mixerRegex = mixerRegex;
    }
    
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    protected boolean isStreamAvailable() {
        // True only between the line being started and the reader tearing it down.
        return interruptableLine != null;
    }

    @Override
    protected boolean canSendEarlyMeta() {
        // Metadata is built from the line format before the line starts, so it can be sent ahead
        // of the first frame.
        return audioMeta != null;
    }

    @Override
    public void close() {
        synchronized (mutex) {
            // Set before stopping, so that the reader, woken by the short read, sees closed and
            // exits instead of reopening the line.
            closed = true;
            
            stopIfRequired();
        }
    }

    @Override
    protected void connect() {
        if (!dumpedAudioTree) {
            dumpedAudioTree = true;
            dumpAudioTree();
        }
        
        if (readThread == null) {
            // Reading blocks on the device, so it runs on its own thread; the raised priority
            // helps it keep pace with capture.
            readThread = new Thread(this::readThreadProc, "audioRead-" + name);
            readThread.setPriority(Thread.NORM_PRIORITY + 2);
            readThread.start();
        }
    }

    @Override
    protected void stopIfRequired() {
        synchronized (mutex) {
            if (interruptableLine != null) {
                // Stopping makes a pending read return fewer bytes than requested, which the
                // reader loop treats as the end of this line.
                interruptableLine.stop();
            }
        }
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
        LOG.info("Read timeout after %ss - terminating read", secsElapsed);
        // No data arrived within the timeout, so the line is stopped; the read loop ends and the
        // outer loop can reopen the device.
        stopIfRequired();
    }

    /**
     * The outer loop finds and opens a line, reads it until it stops, closes it and tries again;
     * if no line is found it sleeps and retries. It exits when closed, when no longer wanted, or
     * on an unexpected error.
     */
    private void readThreadProc() {
        boolean logFailure = true;
        // Chooses the reconnect delay in the final block.
        boolean hasError = false;
        try {
            while (true) {
                synchronized (mutex) {
                    if ( closed || !shouldConnect()) {
                        return;
                    }
                }
                
                TargetDataLine line = findLine(logFailure);
                if (line != null) {
                    // Reason passed to reportStreamGone; an unexpected error replaces it with the
                    // exception message.
                    String error="stream closed";
                    try {
                        AudioFormat format = line.getFormat();
                        int sampleRate = (int) format.getSampleRate();

                        // Bytes per sample frame across all channels, e.g. 16 bits * 2 channels /
                        // 8 = 4.
                        int sampleSize = format.getSampleSizeInBits() * format.getChannels() / 8;

                        int bufLen = sampleRate * sampleSize / FRAMES_PER_SECOND;
                        // Rounds down to whole sample frames so that a buffer never splits one:
                        // 44100 * 4 / 40 = 4410, and 4410 - 4410 % 4 = 4408 bytes, or 1102 frames;
                        // if this leaves 0 (rate times frame size below 40), one frame is used
                        // instead.
                        bufLen = bufLen - bufLen % sampleSize;
                        if (bufLen == 0) {
                            bufLen = sampleSize;
                        }

                        // The sample size is given as 16 because findLine only opens 16-bit signed
                        // little-endian lines.
                        audioMeta = new RtspAudioStreamMetadata(new AudioStreamMetadata(Codec.PCM_S16LE, sampleRate, 16, format.getChannels(), null, null), (int) format.getSampleRate(), null);
                        
                        line.start();
                        startHeartbeatTimer();
                        
                        synchronized (mutex) {
                            // Checked again after the line has started; if a close happened
                            // meanwhile, the finally block still closes the line and stops the
                            // heartbeat.
                            if ( closed || !shouldConnect()) {
                                return;
                            }
                            interruptableLine = line;
                        }
                        LOG.info("Start reading line");
                        // Running count of sample frames read from this line, restarting at 0 for
                        // each line; the conditioner turns it into the output timestamp.
                        long timestamp = 0;
                        tscondGroup = new StreamGroupTimestampConditioner();
                        RtcAlignedTimestampConditioner stc = RtcAlignedTimestampConditioner.create(name, tscondGroup, (int) format.getSampleRate(),
                                (int) latency.audioInitialLatency.toMillis(),
                                (int) latency.audioRunningLatency.toMillis(), true);
                        while (true) {
                            byte[] buffer = new byte[bufLen];
                            
                            // buffer allocate is zero-ed as this is java.  No point
                            // zeroing again before read.
                            int bytesRead = line.read(buffer, 0, bufLen);
                            if ( bytesRead >= 0 ) {
                                // Whole sample frames in this read, e.g. 4408 bytes / 4 = 1102.
                                int samplesRead = bytesRead / sampleSize;
                                
                                try {
                                    long outputTimestamp = stc.getFrameTimestamp(timestamp);
                                    // The wrapped buffer starts with one reference; retain adds a
                                    // second, and the meta carries frame::release to drop one of
                                    // them.
                                    ByteBuf frame = Unpooled.wrappedBuffer(buffer, 0, bytesRead);
                                    outputAudioFrame( new RtspFrameMeta(true, outputTimestamp, frame::release), frame.retain() );
                                }
                                catch (DiscardOutOfSequenceFrame doosf) {
                                }
                                
                                // Advances even when the conditioner discarded the frame, so later
                                // timestamps still count the audio time that passed.
                                timestamp += samplesRead;
                            }
                
                            // A blocking read returns fewer bytes only when the line was stopped,
                            // closed or flushed, as stopIfRequired does, so this ends reading from
                            // this line.
                            if ( bytesRead < bufLen ) {
                                LOG.info("Stopping reading; read %s (less than %s)", bytesRead, bufLen);
                                break;
                            }
                            
                            if ( ! line.isActive() ) {
                                LOG.info("Stopping reading; line is inactive");
                                break;
                            }
                        }
                    }
                    catch (StreamSynchronizationLost ssl) {
                        // Lost synchronization is not treated as an error: the finally block
                        // closes the line and the outer loop reopens it at once.
                        LOG.info("Restarting audio stream: %s", ssl.getMessage());
                        hasError=false;
                    }
                    catch ( Throwable t) {
                        LOG.error(t, "Error reading from line");
                        
                        // Returning leaves the outer loop; its finally block schedules the
                        // reconnect with the error delay.
                        hasError = true;
                        error = t.getMessage();
                        // Leave the thread so the reconnect is scheduled with the error backoff.
                        return;
                    }
                    finally {
                        stopHeartbeatTimer();
                        
                        synchronized ( mutex ) {
                            // Cleared before closing, so that stopIfRequired no longer touches
                            // this line and isStreamAvailable and canSendEarlyMeta turn false.
                            interruptableLine = null;
                            audioMeta = null;
                        }
                        
                        line.close();
                        
                        // Runs on every exit from reading, normal or not, with "stream closed"
                        // unless an unexpected error set the message.
                        reportStreamGone(error);
                    }
                }
                else {
                    // only log the first failure
                    logFailure = false;
                    
                    try {
                        // An interruption just ends the sleep early; the loop then checks closed
                        // again.
                        Thread.sleep(RETRY_INTERNAL_MS);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
        finally {
            synchronized (mutex) {
                // Cleared so that a later connect can start a new thread.
                readThread = null;
                
                if ( ! closed && shouldConnect() ) {
                    // start again if the stream is still requested
                    // hasError implies backoff
                    executor.schedule(() -> {connectIfRequired();}, hasError ? ERROR_TIMEOUT_MS : 10, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Scans mixers whose names match the whole regex (String.matches) and returns the first target
     * data line that opens, or null. logFailure switches the search and failure logs, while the
     * match log is written on every call.
     */
    private TargetDataLine findLine(boolean logFailure) {
        if (logFailure) {
            LOG.info("%s: Finding audio input matching %s", name, mixerRegex);
        }
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (mi.getName().matches(mixerRegex)) {
                LOG.info("Matched mixer %s", mi.getName());
                
                Mixer mixer = AudioSystem.getMixer(mi);
                
                for (Line.Info li : mixer.getTargetLineInfo()) {
                    if (li instanceof DataLine.Info) {
                        DataLine.Info dl = (DataLine.Info) li;

                        AudioFormat bestFormat = null;
                        for (AudioFormat af : dl.getFormats()) {
                            // Only 16-bit signed little-endian PCM qualifies. The first such
                            // format is kept unless a later one is stereo and the kept one is not,
                            // e.g. [mono, stereo] yields stereo and [stereo, mono] keeps stereo.
                            if (!af.isBigEndian() && af.getSampleSizeInBits() == 16 && af.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) {
                                // simple case - stereo at whatever rate supported.
                                if ((bestFormat == null) || (af.getChannels()==2 && bestFormat.getChannels()!=2 )) {
                                    bestFormat=af;
                                }
                            }
                        }
                        
                        if ( bestFormat != null ) {
                            try {
                                int actualSampleRate;
                                // A format listed with NOT_SPECIFIED as its rate falls back to the
                                // configured sampleRate, 44100 by default.
                                if ( bestFormat.getSampleRate() != AudioSystem.NOT_SPECIFIED ) {
                                    actualSampleRate = (int) bestFormat.getSampleRate(); 
                                }
                                else {
                                    actualSampleRate = sampleRate;
                                }
                                
                                // Frame size is the bytes per sample frame and frame rate equals
                                // sample rate, as for PCM; false selects little-endian.
                                AudioFormat af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, actualSampleRate, bestFormat.getSampleSizeInBits(),
                                        bestFormat.getChannels(), bestFormat.getSampleSizeInBits() * bestFormat.getChannels() / 8, actualSampleRate, false);
                                
                                DataLine.Info info = new DataLine.Info(TargetDataLine.class, af);
                                
                                TargetDataLine tdl = (TargetDataLine) mixer.getLine(info);
                                // Bytes for LINE_BUFFER_LEN_SECS of audio, e.g. 44100 * 16 * 2 /
                                // 8.0 * 0.25 = 44100.
                                int bufferSize = (int) ((double) actualSampleRate * bestFormat.getSampleSizeInBits() * bestFormat.getChannels() / 8.0 * LINE_BUFFER_LEN_SECS);
                                
                                tdl.open(af, bufferSize);
                                
                                LOG.info("%s: Using mixer %s format %s channels %s", name, mi.getName(), bestFormat, bestFormat.getChannels());
                                
                                return tdl;
                            }
                            catch (Throwable e) {
                                if ( logFailure ) {
                                    LOG.error(e, "%s: Failed to open mixer %s format %s", name, mi.getName(), bestFormat);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if ( logFailure ) {
            LOG.info("Failed to open line for %s", mixerRegex);
        }
        
        return null;
    }

    /**
     * Logs the name of each mixer that offers a target data line; any error is logged and
     * swallowed.
     */
    private static void dumpAudioTree() {
        try {
            LOG.info("Available audio capture mixers:");
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if ( hasTargetDataLine(mi) ) {
                    LOG.info("  %s", mi.getName());
                }
            }
        }
        catch ( Throwable t ) {
            LOG.error(t, "Error dumping audio tree");
        }
    }

    private static boolean hasTargetDataLine(Mixer.Info mi)
    {
        // The mixer is opened only for this check and is closed in the finally block, also after a
        // failed open.
        Mixer mixer = AudioSystem.getMixer(mi);
        try {
            mixer.open();
            for (Line.Info li : mixer.getTargetLineInfo()) {
                if (li instanceof DataLine.Info) {
                    return true;
                }
            }
            return false;
        }
        catch ( LineUnavailableException e ) {
            LOG.info("  Failed to open mixer %s", mi.getName());
            return false;
        }
        finally {
            mixer.close();
        }
    }
}
