/*
 * Builds recorder-format test recordings. recorderMp4 has ffmpeg encode a clip into a temporary
 * MP4 and reads each track's codec configuration and samples with mp4parser. It then replays all
 * samples in timestamp order through Mp4IncrementalBuilderWithQboxes, collecting the builder's
 * output after every sample. pssFile puts a PSS header from a camera type's template in front of
 * the qboxes that PssQBoxProcessor extracts from a complete recorderMp4 result. The track loop
 * sets both tracks' metadata on the builder before the first index entry is added.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.PssQBoxProcessor;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.mp4.ChunkingMdatAllocator;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilderWithQboxes;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.util.Path;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Recordings as the program's own writers make them, of a clip that ffmpeg encodes (testsrc and a tone: 4 s of
 * 160x120 H.264 at 25 fps with a key frame each second, and 16 kHz mono AAC): what the in-vehicle recorder's
 * builder writes (Mp4IncrementalBuilderWithQboxes: an MP4 whose media data is qboxes), and a PSS recording (the
 * PSS header of a camera type's Mp4Repair template, then the recorder's qboxes).
 */
public final class RecorderFiles {

    /**
     * Length of the clip in seconds, used as the duration of both ffmpeg lavfi inputs.
     */
    public static final int SECONDS = 4;

    private RecorderFiles() {
    }

    /**
     * One sample of the clip. cts is already in the builder's 90 kHz timescale, sync marks a video
     * key frame and is set for every audio sample, and data holds the sample's bytes.
     */
    private record Sample(long cts, boolean video, boolean sync, byte[] data) {
    }

    /**
     * The recorder's file; cut short (as when the recorder stops dead) it ends inside its last qbox and has no movie
     * box.
     */
    public static byte[] recorderMp4(boolean cutShort) throws Exception {
        // Holds ffmpeg's output only until the tracks are read; the finally block deletes it.
        File clip = File.createTempFile("clip", ".mp4");
        // -bf 0 turns off B-frames, so each sample's start time is the sum of the durations before
        // it. -g 25 at 25 fps asks for a key frame each second. inheritIO passes ffmpeg's messages
        // to the test's console.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x120:r=25:d=" + SECONDS,
                "-f", "lavfi", "-i", "sine=f=440:r=16000:d=" + SECONDS, "-c:v", "libx264", "-bf", "0", "-g", "25",
                "-c:a", "aac", "-ac", "1", clip.getPath()).inheritIO().start();
        // A non-zero exit code stops here, before the output file is parsed.
        if (ffmpeg.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
        // 90000 is the timescale into which every sample time is rescaled below.
        Mp4IncrementalBuilderWithQboxes builder = new Mp4IncrementalBuilderWithQboxes(Mp4Builder.FileType.MP4,
                new FixupMdatAllocator(new ChunkingMdatAllocator()), 90000);
        builder.setStartTime(new java.util.Date());
        List<Sample> samples = new ArrayList<>();
        try (IsoFile iso = new IsoFile(new FileDataSourceImpl(clip))) {
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                Mp4TrackImpl t = new Mp4TrackImpl("clip", track);
                // The handler type picks the video track; any other track is read as the mp4a
                // audio track.
                boolean video = "vide".equals(t.getHandler());
                if (video) {
                    // The SPS NAL units, then the PPS NAL units, from the avcC box become the
                    // H.264 extra data given to the builder.
                    AvcConfigurationBox avcC = Path.getPath(track, "mdia/minf/stbl/stsd/avc1/avcC");
                    List<ByteBuffer> nals = new ArrayList<>();
                    avcC.getSequenceParameterSets().forEach(b -> nals.add(ByteBuffer.wrap(b)));
                    avcC.getPictureParameterSets().forEach(b -> nals.add(ByteBuffer.wrap(b)));
                    builder.setVideoMeta(new VideoStreamMetadata(Codec.H264, new Dimension(160, 120), null, 25.0,
                            H264ExtraData.fromNals(nals).toExtraData()), 3600);
                } else {
                    AudioSampleEntry entry = Path.getPath(track, "mdia/minf/stbl/stsd/mp4a");
                    // The AudioSpecificConfig bytes come from the first ES descriptor box of the
                    // mp4a entry; get(0) throws if the entry has none.
                    byte[] asc = entry.getBoxes(ESDescriptorBox.class).get(0).getEsDescriptor().getDecoderConfigDescriptor()
                            .getAudioSpecificInfo().getConfigBytes();
                    // 16000 Hz and one channel match the sine input's rate and -ac 1.
                    builder.setAudioMeta(new AudioStreamMetadata(Codec.AAC, 16000, 16, 1, asc, null));
                }
                long[] durations = t.getSampleDurations();
                // Sync sample numbers are 1-based and ascending, so sample i is searched for as i
                // + 1. A null array means every sample is a sync sample.
                long[] syncs = t.getSyncSamples();
                long time = 0;
                for (int i = 0; i < durations.length; i++) {
                    ByteBuffer b = t.getSamples().get(i).asByteBuffer();
                    byte[] data = new byte[b.remaining()];
                    b.get(data);
                    // For example, if syncs holds 1 and 26, index 25 finds 26 and is sync, and
                    // index 24 is not.
                    boolean sync = !video || syncs == null || Arrays.binarySearch(syncs, i + 1) >= 0;
                    // Rescales from the track's timescale, multiplying before dividing to keep
                    // precision. With a timescale of 16000, a start of 1024 becomes 1024 * 90000 /
                    // 16000 = 5760.
                    samples.add(new Sample(time * 90000 / t.getTrackMetaData().getTimescale(), video, sync, data));
                    time += durations[i];
                }
            }
        } finally {
            clip.delete();
        }
        // Sorting by cts interleaves audio and video. List.sort is stable, so samples with equal
        // times keep the order in which their tracks were read.
        samples.sort(Comparator.comparingLong(Sample::cts));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Sample s : samples) {
            if (s.video) {
                // The sample's length is passed twice, with 0 between them. Its bytes follow at
                // once through addMdatData, so index entries and data stay paired in the same
                // order.
                builder.addVideoIndexEntry(s.cts, s.data.length, 0, s.data.length, s.sync);
            } else {
                builder.addAudioIndexEntry(s.cts, s.data.length, 0, s.data.length);
            }
            builder.addMdatData(ByteBuffer.wrap(s.data));
            // Draining after each sample appends whatever the builder has ready, so out holds the
            // bytes in the order the builder produces them.
            drain(builder, out);
        }
        // A cut-short file skips mdatComplete and the last drain, and it drops the final 100 bytes
        // of what was already written. copyOf throws if fewer than 100 bytes were written.
        if (cutShort) {
            byte[] written = out.toByteArray();
            return Arrays.copyOf(written, written.length - 100);
        }
        // Completes the media data; the following drain collects whatever the builder produces
        // after that.
        builder.mdatComplete();
        drain(builder, out);
        return out.toByteArray();
    }

    /**
     * Copies the remaining bytes of each buffer the builder has queued into out, until poll
     * returns null.
     */
    private static void drain(Mp4IncrementalBuilderWithQboxes builder, ByteArrayOutputStream out) {
        for (ByteBuffer b; (b = builder.poll()) != null; ) {
            byte[] data = new byte[b.remaining()];
            b.get(data);
            out.write(data, 0, data.length);
        }
    }

    /**
     * A PSS recording that starts at the time given: the PSS header of the camera type's template, with the
     * recording's times, then the qboxes of the recorder's file (as the qbox parser finds them).
     */
    public static byte[] pssFile(String cameraType, long startMillis) throws Exception {
        // The camera type must be a key of Mp4Repair.nameToTemplate. Its template is stored as
        // base64 and read as a qbox container.
        byte[] template = StringUtil.base64toByteArray(Mp4Repair.nameToTemplate.get(cameraType));
        QBox header = QBoxReader.readQBoxContainer(template);
        // The recording and file start times are both set to the same instant. rebuildData runs
        // before getData, so the bytes written below come after these changes.
        header.getPssHeader().setRecordingStartTimeMillis(startMillis);
        header.getPssHeader().setFileStartTimeMillis(startMillis);
        header.rebuildData();
        ByteArrayOutputStream pss = new ByteArrayOutputStream();
        pss.write(header.getData());
        PssQBoxProcessor qboxes = new PssQBoxProcessor();
        // Recovery mode is set before offer. The processor gets the whole complete recorder file
        // as one chunk.
        qboxes.setRecoveryMode(true);
        qboxes.offer(new ByteProcessingPipe.DataChunk(recorderMp4(false)));
        // Polls until null, so every chunk the processor yields is appended after the header.
        for (ByteProcessingPipe.DataChunk c; (c = qboxes.poll()) != null; ) {
            pss.write(c.getData());
        }
        return pss.toByteArray();
    }

    /** Writes the bytes to a new file of the suffix. */
    public static java.nio.file.Path write(byte[] data, String suffix) throws Exception {
        // The file is left in place; deleting it is up to the caller.
        java.nio.file.Path file = Files.createTempFile("recording", suffix);
        Files.write(file, data);
        return file;
    }
}
