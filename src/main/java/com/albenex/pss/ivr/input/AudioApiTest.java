/*
 * Manual check of audio capture: main opens a line on a mixer matching a fixed name pattern, reads
 * from it for about five seconds while logging the sample range of each buffer, then prints every
 * mixer with its source and target lines, formats, ports and controls. findLine repeats the stream
 * class's format choice with a buffer length given by the caller, and readSomeJunk expects the
 * 16-bit little-endian line that it returns. Any throwable ends main with a logged error.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.TargetDataLine;

public class AudioApiTest {

    private static final Log LOG = Log.makeLog();

    public static void main(String[] args) {
        try {
            // 0.5 s of line buffer; 44100 Hz is used only if the chosen format leaves the rate
            // unspecified.
            TargetDataLine line = AudioApiTest.findLine("Microphone.*Plantronics.*", 44100, 0.5);
            System.out.println("Found line: " + line);
            
            if ( line!=null) {
                readSomeJunk(line);
                
                line.close();
            }
            
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                System.out.println(mi.getName());

                Mixer mixer = AudioSystem.getMixer(mi);
                
                try {
                    // A failed open is printed and the listing goes on, since line infos and
                    // controls are still queried.
                    mixer.open();
                    System.out.println("  Open succeeded");
                }
                catch ( LineUnavailableException e ) {
                    System.out.println("  Open failed: " + e.getMessage() );
                }

                for (Line.Info li : mixer.getSourceLineInfo()) {
                    // Ports are fetched as lines so that their controls can be listed; other
                    // source lines print only their class.
                    if ( li instanceof Port.Info) {
                        Port.Info pi = (Port.Info) li;
                        System.out.println("  Source Port " + pi.getName() + " src:" + pi.isSource());

                        Port port = (Port)mixer.getLine(li);
                        for (Control control : port.getControls()) {
                            System.out.println("    Control " + control.toString());
                        }
                        if (port.getControls().length==0) {
                            System.out.println("    No controls");
                        }
                    }
                    else {
                        System.out.println("  Source " + li.getLineClass());
                    }
                }

                for (Line.Info li : mixer.getTargetLineInfo()) {
                    if ( li instanceof DataLine.Info) {
                        DataLine.Info dl = (DataLine.Info) li;

                        System.out.println("  Target Dataline " + dl.getLineClass());

                        for (AudioFormat af : dl.getFormats()) {
                            // Prints the channel count as stereo or mono, then rate, bits,
                            // encoding, byte order, frame size and frame rate.
                            System.out.println("    " + (af.getChannels() > 1 ? "stereo" : "mono") + " " + af.getSampleRate() + " "
                                    + af.getSampleSizeInBits() + " " + af.getEncoding() + " " + (af.isBigEndian() ? "be" : "le") + " fs:" + af.getFrameSize()
                                    + ", fr:" + af.getFrameRate());
                        }
                    }
                    else if ( li instanceof Port.Info) {
                        Port.Info pi = (Port.Info) li;
                        System.out.println("  Target Port " + pi.getName() + " src:" + pi.isSource());
                        
                        Port port = (Port)mixer.getLine(li);
                        for (Control control : port.getControls()) {
                            System.out.println("    Control " + control.toString());
                        }
                        if (port.getControls().length==0) {
                            System.out.println("    No controls");
                        }
                    }
                    else {
                        System.out.println("  Target " + li.getLineClass());
                    }
                }
                
                for (Control control : mixer.getControls()) {
                    System.out.println("  Control " + control.toString());
                }
                if (mixer.getControls().length==0) {
                    System.out.println("  No controls");
                }
                
                // Reached for every mixer, including those whose open failed.
                mixer.close();
            }
        }
        catch (Throwable t) {
            LOG.error(t, "crash");
        }
    }
    
    private static void readSomeJunk(TargetDataLine line) {
        // Bytes per sample frame, e.g. 4 for 16-bit stereo.
        int sampleSize = line.getFormat().getSampleSizeInBits() * line.getFormat().getChannels() / 8;

        // A quarter of the line buffer, rounded down to whole frames: an 88200-byte buffer gives
        // 22050, trimmed to 22048.
        int bufLen = line.getBufferSize() / 4;
        bufLen = bufLen - bufLen % sampleSize;

        byte[] buffer = new byte[bufLen];
        
        // The deadline is set before the start and the one-second pause below, so about four
        // seconds of reading follow the pause.
        long timeout = System.currentTimeMillis() + 5000;

        LOG.info("Reading from line %s %s", line.getBufferSize(), bufLen);
        
        // Logs the line's start, stop, open and close events as they arrive.
        line.addLineListener(new LineListener() {
            @Override
            public void update(LineEvent event) {
                LOG.info("Line event %s", event.getType());
            }
        });
        
        line.start();

        LOG.info("Line status: %s %s %s", line.isRunning(), line.isActive(), line.isOpen());

        try {
            // The status is logged before and after this pause to show whether the line has begun
            // running.
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        LOG.info("Line status: %s %s %s", line.isRunning(), line.isActive(), line.isOpen());

        while (true) {
            // Past the deadline the line is stopped; reads then return what is still buffered
            // until one returns nothing.
            if ( System.currentTimeMillis() > timeout ) {
                if ( line.isRunning() ) {
                    LOG.info("Stopping reading");
                    line.stop(); 
                }
            }
            int bytesRead = line.read(buffer, 0, bufLen);
            // A read of zero or less ends the test; the line stays open for the caller to close.
            if (bytesRead <= 0 ) {
                LOG.info("Reading %s from line", bytesRead );
                if ( line.isRunning() ) {
                    line.stop();
                }
                LOG.info("Reading from line ended");
                return;
            }
            
            // stereo samples are not deinterleaved; range covers all channels
            int min=Integer.MAX_VALUE;
            int max=Integer.MIN_VALUE;
            // Reads the bytes as little-endian 16-bit values, matching the format that findLine
            // opens.
            ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead); 
            bb.order(ByteOrder.LITTLE_ENDIAN);
            while ( bb.remaining() > 0 ) {
                int sample = bb.getShort();
                min = Math.min(min, sample);
                max = Math.max(max, sample);
            }
            // Logs frames read and the peak-to-peak spread max - min, e.g. samples from -300 to
            // 500 give 800.
            LOG.info("Read samples %s %s", bytesRead / sampleSize, max-min);
            
        }
    }

    /**
     * Same search as the stream's findLine: the first mixer whose whole name matches the regex,
     * the first 16-bit signed little-endian format with stereo preferred, and the rate from the
     * format or else the sampleRate argument. It differs in logging every failure and in taking
     * the buffer length as a parameter.
     */
    static TargetDataLine findLine(String mixerRegex, int sampleRate, double bufferLengthSecs) {
        LOG.info("Finding audio input matching %s", mixerRegex);
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (mi.getName().matches(mixerRegex)) {
                Mixer mixer = AudioSystem.getMixer(mi);

                for (Line.Info li : mixer.getTargetLineInfo()) {
                    if (li instanceof DataLine.Info) {
                        DataLine.Info dl = (DataLine.Info) li;

                        AudioFormat bestFormat = null;
                        for (AudioFormat af : dl.getFormats()) {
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
                                if ( bestFormat.getSampleRate() != AudioSystem.NOT_SPECIFIED ) {
                                    actualSampleRate = (int) bestFormat.getSampleRate(); 
                                }
                                else {
                                    actualSampleRate = sampleRate;
                                }
                                
                                AudioFormat af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, actualSampleRate, bestFormat.getSampleSizeInBits(),
                                        bestFormat.getChannels(), bestFormat.getSampleSizeInBits() * bestFormat.getChannels() / 8, actualSampleRate, false);
                                
                                DataLine.Info info = new DataLine.Info(TargetDataLine.class, af);
                                
                                TargetDataLine tdl = (TargetDataLine) mixer.getLine(info);
                                // Buffer length is floored at 0.1 s, so 0.05 becomes 0.1, giving
                                // 44100 * 16 * 2 / 8.0 * 0.1 = 17640 bytes for 44100 Hz stereo.
                                int bufferSize = (int) ((double) actualSampleRate * bestFormat.getSampleSizeInBits() * bestFormat.getChannels() / 8.0 * Math.max(0.1, bufferLengthSecs));
                                
                                tdl.open(af, bufferSize);
                                
                                LOG.info("Using mixer %s format %s", mi.getName(), bestFormat);
                                
                                return tdl;
                            }
                            catch (Throwable e) {
                                // After a failure the search moves on to the next line info or
                                // mixer.
                                LOG.error(e, "Failed to open mixer %s format %s", mi.getName(), bestFormat);
                            }
                        }
                    }
                }
            }
        }
        
        LOG.info("Failed to open line for %s", mixerRegex);

        // Null when no matching mixer offered a line that could be opened.
        return null;
    }
}
