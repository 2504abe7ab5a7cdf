/*
 * Records local video input channels to files in /tmp during a fixed 20-second run. The
 * constructor builds the platform and channel managers and gives LocalVideoInputRecorder a
 * Services object. That object supplies the recorder's configuration, including the channel list,
 * the executor and a 5-minute file length. It also serves as the recording session that
 * startRecording returns. For each file, the recorder calls prepareRecorderFile, which names it
 * from the channel's position and start time and wraps it in a RecorderFile that opens, logs or
 * deletes it. start() and stop() simply delegate to the recorder.
 */
package com.albenex.pss.ivr.test;

import com.albenex.pss.ivr.IvrChannelManager;
import com.albenex.pss.ivr.IvrPlatformManager;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.AbnormalRecordingStopReason;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecordSession;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorder;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderFile;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderServices;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

public class LocalInputRecorder {

    private static final Log LOG = Log.makeLog();

    /**
     * The time part has no separators, e.g. 09:05:07 is written as 090507.
     */
    private static final DateUtil.ThreadsafeSimpleDateFormat FILENAME_FORMAT = new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'-'HHmmss");

    private final IvrPlatformManager inputManager;
    private final IvrChannelManager channelManager;
    private LocalVideoInputRecorder recorder;
    
    public LocalInputRecorder(
        NioEventLoopGroup workerGroup)
    {
        // No codec manager is passed here, unlike in the live view.
        inputManager = new IvrPlatformManager(workerGroup, null, null, null, false);
        inputManager.configure(null, null);
        channelManager = new IvrChannelManager(inputManager, null, "did", "n", null, null, null);
        recorder = new LocalVideoInputRecorder(new Services(workerGroup));
    }

    /**
     * A single instance implements both interfaces, so startRecording returns it and the session
     * callbacks reach the same object; it is non-static so it can use channelManager.
     */
    class Services implements LocalVideoInputRecorderServices, LocalVideoInputRecordSession {

        private final NioEventLoopGroup workerGroup;

        public Services(NioEventLoopGroup workerGroup) {
            this.workerGroup = workerGroup;
        }
        
        @Override
        public LocalVideoInputRecorderFile prepareRecorderFile(
            LocalVideoChannel channel,            
            Instant recordingStartTime,
            UUID recordingId,
            Instant startTime,
            int index,
            String extension)
        {
            // Names a file IVR-, then the channel's position in the channel list, a dash, the
            // formatted start time and the extension; e.g. channel 0 gives
            // IVR-0-<time><extension>.
            var fileName = "IVR-" + channelManager.getChannels().indexOf(channel) + "-" + FILENAME_FORMAT.format(Date.from(startTime)) + extension;
            return new RecorderFile(new File("/tmp/", fileName));
        }

        @Override
        public List<LocalVideoChannel> getChannels() {
            return channelManager.getChannels();
        }

        @Override
        public ScheduledExecutorService getExecutor() {
            // NioEventLoopGroup is a ScheduledExecutorService, so the recorder's timed work runs
            // on the same Netty group.
            return workerGroup;
        }

        @Override
        public void recordingFailed(AbnormalRecordingStopReason reason) {
        }

        @Override
        public int getFileDurationSecs() {
            // 5*60 = 300 seconds per file.
            return 5*60;
        }

        @Override
        public String getGpsBurnin() {
            return "GPS";
        }

        @Override
        public void bytesWritten(int bytes) {
        }

        @Override
        public boolean enableTimingAnalysis() {
            return false;
        }

        @Override
        public void recordingComplete() {
        }

        @Override
        public LocalVideoInputRecordSession startRecording() {
            return this;
        }

        @Override
        public void stopping() {
        }

        @Override
        public boolean rollFileWhenNoAudioOrVideo() {
            return false;
        }
    }
    
    private class RecorderFile implements LocalVideoInputRecorderFile {

        private File file;
        
        public RecorderFile(File file) {
            this.file = file;
        }
        
        @Override
        public FileChannel openForWriting(
            byte burnFlags,
            long maxFileSize)
            throws IOException
        {
            LOG.info("Started recording file %s", file.getAbsolutePath());
            // WRITE with CREATE makes the file if it is absent; without TRUNCATE_EXISTING, an
            // existing file is written from position 0 and keeps any longer tail.
            return FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        }

        @Override
        public void recordingComplete(
            Codec videoCodec,
            int frameWidth,
            int frameHeight,
            VideoDar dar,
            int ticksPerFrame,
            Codec audioCodec,
            long durationTicks,
            boolean endOfRecording,
            long fileSize,
            Digest digest)
        {
            LOG.info("Completed recording file %s", file.getAbsolutePath());
        }

        @Override
        public void recordingAborted() {
            LOG.info("Abandoned recording file %s", file.getAbsolutePath());
            // Removes the partial file from /tmp.
            file.delete();
            return;
        }

        @Override
        public void increaseAllocation(
            long newMaxFileSize)
            throws FilesystemFull
        {
        }
        
        @Override
        public InputStream reopenForDigest() throws IOException {
            return null;
        }
    }

    public void start() {
        // Starts recording through the recorder, which calls back into Services for its channels
        // and files.
        this.recorder.record();
    }
    
    public void stop() {
        this.recorder.stop();
    }
    
    public static void main(String[] args) {
        NioEventLoopGroup workerGroup = null;
        try {
            workerGroup = new NioEventLoopGroup();
            var server = new LocalInputRecorder(workerGroup);
            server.start();
            
            // Records for 20 seconds, then stops and waits 200 ms before the finally block shuts
            // down the worker group that runs the recorder's tasks.
            Thread.sleep(20*1000);
            LOG.info("Stopping recording");
            server.stop();
            Thread.sleep(200);
            
        } catch (Throwable t) {
            LOG.error(t, "Error in MJPRG live view");
        } finally {
            LOG.info("Stopped");
            workerGroup.shutdownGracefully();
        }
    }
}
