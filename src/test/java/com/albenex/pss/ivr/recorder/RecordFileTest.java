/*
 * Checks that a RecordFile closed before it gets any video frame still reports itself complete,
 * both to its recorder file and to its channel. Stub services return a session whose
 * prepareRecorderFile always hands back one anonymous recorder file that writes f.mp4 in the temp
 * folder. A proxy stands in for the input channel, and a RecordChannel subclass releases a latch
 * from fileComplete. The test passes only when both signals arrive: the latch and the flag set by
 * recordingComplete.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.VideoDar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A recorded file that gets no video frame.
 */
class RecordFileTest {

    @Test
    void aFileClosedBeforeAnyVideoFrameIsCompleted(@TempDir Path dir) throws Exception {
        // A one-element array, because an anonymous class can only capture effectively final
        // locals; recordingComplete sets the flag through it.
        boolean[] completed = new boolean[1];
        LocalVideoInputRecorderFile out = new LocalVideoInputRecorderFile() {
            public WritableByteChannel openForWriting(byte streamNumber, long initialReserveSize) throws java.io.IOException {
                // The stream number and reserve size are ignored; the path is the same one
                // reopenForDigest reads back.
                return FileChannel.open(dir.resolve("f.mp4"), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
            }
            public void increaseAllocation(long additionalBytes) {
            }
            public void recordingComplete(Codec video, int width, int height, VideoDar dar, int audioRateHz, Codec audio, long durationMs, boolean moov, long size, Digest digest) {
                completed[0] = true;
            }
            public void recordingAborted() {
            }
            public InputStream reopenForDigest() throws java.io.IOException {
                return Files.newInputStream(dir.resolve("f.mp4"));
            }
        };
        LocalVideoInputRecorderServices services = new LocalVideoInputRecorderServices() {
            public ScheduledExecutorService getExecutor() { return null; }
            public List<LocalVideoChannel> getChannels() { return List.of(); }
            public int getFileDurationSecs() { return 0; }
            public LocalVideoInputRecordSession startRecording() {
                return new LocalVideoInputRecordSession() {
                    public LocalVideoInputRecorderFile prepareRecorderFile(LocalVideoChannel c, Instant s, UUID id, Instant e, int n, String f) { return out; }
                    public void stopping() { }
                    public void recordingComplete() { }
                };
            }
            public void recordingFailed(AbnormalRecordingStopReason reason) { }
            public String getGpsBurnin() { return null; }
            public void bytesWritten(int len) { }
            public boolean enableTimingAnalysis() { return false; }
            public boolean rollFileWhenNoAudioOrVideo() { return false; }
        };
        // The proxy answers getName with "ch" and any other call with null, so a method with a
        // primitive return type would throw NullPointerException on unboxing.
        LocalVideoChannel input = (LocalVideoChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LocalVideoChannel.class},
                (proxy, method, args) -> method.getName().equals("getName") ? "ch" : null);
        RecordSession session = new RecordSession(reason -> { }, services);
        CountDownLatch fileDone = new CountDownLatch(1);
        // Overriding the package-private fileComplete is how the test sees the file report back to
        // its channel; the latch is released there.
        RecordChannel channel = new RecordChannel(session, input) {
            @Override
            void fileComplete(RecordFile recordFile) {
                fileDone.countDown();
            }
        };
        // Start and end are both the current instant, and the file is closed straight after
        // construction, so no frame is ever written to it.
        new RecordFile(session, channel, input, Instant.now(), Instant.now(), UUID.randomUUID(), 0, null, 0).close();
        // Waits at most 10 seconds; because of &&, the flag is read only after the latch has been
        // released.
        assertTrue(fileDone.await(10, TimeUnit.SECONDS) && completed[0]);
    }
}
