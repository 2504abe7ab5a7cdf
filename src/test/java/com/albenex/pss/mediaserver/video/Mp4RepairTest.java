package com.albenex.pss.mediaserver.video;

import com.albenex.pss.ivr.recorder.LocalVideoInputUtil;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.util.mp4.ChunkingMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.mp4parser.iso14496.part12.BitRateBox;
import org.apache.commons.lang3.mutable.MutableLong;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MP4 tools on a small MP4 (tiny.mp4, 2 s of 32x32 H.264 and AAC): Mp4FileVideoSource dumps its boxes and
 * tracks; Mp4Repair scans it for the PSS boxes of a recording and, given a camera type, takes the missing header
 * and meta from that type's template.
 */
class Mp4RepairTest {

    private static Path tinyMp4() throws Exception {
        Path file = Files.createTempDirectory("media-mp4").resolve("tiny.mp4");
        try (InputStream in = Mp4RepairTest.class.getResourceAsStream("/com/albenex/pss/manager/webserver/api/tiny.mp4")) {
            Files.copy(in, file);
        }
        return file;
    }

    @Test
    void mp4FileVideoSourceDumpsTheBoxes() throws Exception {
        String output = StartedService.get().runTool(Mp4FileVideoSource.class.getName(), tinyMp4().toString());
        assertTrue(output.contains("moov") && output.contains("width=32.0;height=32.0") && output.contains("handlerType=soun"), output);
    }

    /**
     * An in-vehicle recording cut short (the recorder's file, without its movie box and ending inside a qbox) is
     * recovered as the recorder recovers it (LocalVideoInputUtil.recoverFile, called by RecorderFile.recover): its
     * qboxes are rebuilt into a playable MP4, whose duration, frame size and codecs come back.
     */
    @Test
    void recorderFileCutShortIsRecovered() throws Exception {
        byte[] cut = RecorderFiles.recorderMp4(true);
        Path out = Files.createTempFile("recovered", ".mp4");
        MutableLong size = new MutableLong();
        VideoDownloadInfo info;
        try (ExclusiveFileStoreFile dest = ExclusiveFileStoreFile.createLocal(out.toFile())) {
            info = LocalVideoInputUtil.recoverFile(new ByteArrayInputStream(cut), cut.length, false, dest, size);
        }
        assertEquals(Files.size(out), size.longValue());
        assertEquals("160x120 " + Codec.H264.dbValue() + " " + Codec.AAC.dbValue(),
                info.getFrameWidth() + "x" + info.getFrameHeight() + " " + info.getVideoCodec() + " " + info.getAudioCodec());
        assertTrue(Math.abs(info.getDuration() - RecorderFiles.SECONDS * 90000L) <= 9000, "duration " + info.getDuration());
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", out.toString()).start();
        int frames = Integer.parseInt(new String(probe.getInputStream().readAllBytes()).trim());
        assertTrue(frames >= RecorderFiles.SECONDS * 25 - 2, frames + " frames decoded");
    }

    @Test
    void mp4RepairUsesTheTemplateOfTheCameraType() throws Exception {
        // Mp4Repair reads any argument starting with "/" as a switch, so the file is named relative to the tool's folder
        Path relative = Path.of("install/bin").toAbsolutePath().relativize(tinyMp4());
        String output = StartedService.get().runTool(Mp4Repair.class.getName(), "-type", "vb300-720p", relative.toString());
        assertTrue(output.contains("PSS Header: from template") && output.contains("Video meta: from template"), output);
        String usage = StartedService.get().runTool(Mp4Repair.class.getName(), "-type", "no-such-camera", relative.toString());
        assertTrue(usage.contains("Invalid argument to -type"), usage);
    }

    /**
     * A PSS recording whose samples start 2^31 ticks (about 6.6 hours at 90 kHz) into its clock is recovered from its
     * first sample on, the time before it reported as lost.
     */
    @Test
    void mp4RepairCutsALeadInPastTheIntRange() throws Exception {
        byte[] pss = RecorderFiles.pssFile("vb400-720p", 1766000000000L);
        ByteArrayOutputStream late = new ByteArrayOutputStream();
        for (int o = 0; o < pss.length; ) {
            int next = o + ByteBuffer.wrap(pss, o, 4).getInt() + QBox.CRC_SIZE;
            QBox q = QBoxReader.readQBoxContainer(Arrays.copyOfRange(pss, o, next));
            if (q.getHeader().hasSampleCts()) {
                q.getHeader().setSampleCts(q.getHeader().getSampleCts() + (1L << 31));
                q.rebuildData();
            }
            late.write(q.getData());
            o = next;
        }
        Path file = RecorderFiles.write(late.toByteArray(), ".pss");
        Path relative = Path.of("install/bin").toAbsolutePath().relativize(file);
        String output = StartedService.get().runTool(Mp4Repair.class.getName(), relative.toString());
        assertTrue(output.contains("(First 23860.9"), output);
        String report = Files.readString(file.resolveSibling(file.getFileName().toString().replace(".pss", "-recovered.txt")));
        assertTrue(report.contains("Footage lost: 23860.93s"), report);
    }

    /** The builder's bitrate box holds the video's average in bits per second: 25 frames of 1000 bytes in 1 s. */
    @Test
    void builderWritesTheVideoBitrateInBitsPerSecond() throws Exception {
        Mp4IncrementalBuilder builder = new Mp4IncrementalBuilder(Mp4Builder.FileType.MP4, new ChunkingMdatAllocator(), 90000, false);
        builder.setVideoMeta(new VideoStreamMetadata(Codec.H264, new Dimension(160, 120), null, 25.0, null), 3600);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 25; i++) {
            builder.addVideoIndexEntry(i * 3600L, 1000, 0, 1000, true);
            builder.addMdatData(ByteBuffer.allocate(1000));
        }
        builder.mdatComplete();
        for (ByteBuffer b; (b = builder.poll()) != null; ) {
            byte[] data = new byte[b.remaining()];
            b.get(data);
            out.write(data, 0, data.length);
        }
        try (IsoFile iso = new IsoFile(new MyMemoryDataSourceImpl(out.toByteArray()))) {
            TrackBox video = iso.getMovieBox().getBoxes(TrackBox.class).get(0);
            BitRateBox btrt = video.getSampleTableBox().getSampleDescriptionBox().getSampleEntry().getBoxes(BitRateBox.class).get(0);
            assertEquals(200000, btrt.getAvgBitrate());
        }
    }
}
