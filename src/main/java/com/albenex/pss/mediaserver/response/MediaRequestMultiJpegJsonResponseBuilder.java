/*
 * Sends a JSON document in three stages. writeContentHeader opens the object, adds any subclass
 * header fields and opens the frames array. writeContentFrame then appends one object per video
 * frame, separated by commas. Finally writeContentTail closes the array and adds end, bof and eof.
 * Each piece goes to the raw response as UTF-8 as soon as it is built, so only one frame's text is
 * held at a time. A frame's sync flag is recorded in writeFrame and read by writeContentFrame
 * through a shared field.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayWriterFactory;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sends the video frames of a stretch of a recording as one JSON document for the web player:
 * {"frames":[{"t":time,"sync":bool,"data":base64 frame,"meta":overlay}...],"end":time,"bof":bool,"eof":bool}.
 * Here each frame is a JPEG image; the overlay is written only when asked for.
 */
public class MediaRequestMultiJpegJsonResponseBuilder extends MediaRequestBaseResponseBuilder {

    private final MetadataOverlayWriterFactory writerFactory;
    private final boolean includeMeta;
    private boolean firstFrame = true;

    public MediaRequestMultiJpegJsonResponseBuilder(MetadataOverlayWriterFactory writerFactory, boolean includeMeta) {
        this.writerFactory = writerFactory;
        this.includeMeta = includeMeta;
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.JPEG;
    }

    @Override
    public boolean getNeedFrameBurnin() {
        return includeMeta;
    }

    @Override
    public TimestampMode getFrameTimestampMode() {
        return TimestampMode.FROM_CLIP_START;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
        return PassthroughHelper.isJpegSuitableForPassthrough(videoMetadata, vcv);
    }

    @Override
    protected void writeHttpHeader() {
        raw.setHeader(200, "application/json", "UTF-8",
                raw.isGzipAllowed() ? MediaRequestRawResponse.GzipType.GZIP : MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }

    @Override
    protected void writeContentHeader() throws IOException {
        // With no subclass fields this writes {"frames":[ and the tail later closes both the array
        // and the object.
        writeString("{" + headerFields() + "\"frames\":[");
    }

    /**
     * JSON fields that go before the frames, each followed by a comma.
     */
    protected String headerFields() {
        return "";
    }

    private boolean lastFrameSync;

    @Override
    public void writeFrame(ByteBuffer processedFrame, double timestamp, MetadataOverlay metadataOverlay, FrameFlags frameFlags) {
        // The flag is kept as a field because writeContentFrame is not given the frame flags. The
        // value it reads is whatever the latest writeFrame call set.
        lastFrameSync = frameFlags.isDecodeSyncPoint();
        super.writeFrame(processedFrame, timestamp, metadataOverlay, frameFlags);
    }

    @Override
    protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer processedFrame, MetadataOverlay metadataOverlay)
            throws IOException {
        // Audio frames are dropped, as the document only carries video.
        if (isAudio) {
            return;
        }
        final byte[] data = new byte[processedFrame.remaining()];
        processedFrame.duplicate().get(data);
        // The buffer is sized for base64 growth of 4/3 plus room for the field names. For example,
        // a 3000-byte frame gets 4000 + 64 = 4064 chars.
        final StringWriter out = new StringWriter(data.length * 4 / 3 + 64);
        // firstFrame persists across calls, so every frame except the first is preceded by the
        // comma that separates array items.
        if (!firstFrame) {
            out.write(',');
        }
        firstFrame = false;
        final JsonWriter json = new JsonWriter(out);
        json.beginObject();
        json.name("t").value(timestamp);
        json.name("sync").value(lastFrameSync);
        json.name("data").value(Base64.getEncoder().encodeToString(data));
        if (includeMeta && metadataOverlay != null) {
            json.name("meta");
            json.beginObject();
            // The type name is written first, followed by the fields that the writer created for
            // that type adds.
            json.name("type").value(metadataOverlay.getType().name());
            writerFactory.create(metadataOverlay.getType()).write(metadataOverlay, json);
            json.endObject();
        }
        json.endObject();
        json.flush();
        writeString(out.toString());
    }

    @Override
    protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) throws IOException {
        // JSON has no NaN or infinity, so a non-finite last frame time is written as 0.
        writeString("],\"end\":" + (Double.isFinite(lastFrameTimeIncluded) ? lastFrameTimeIncluded : 0) + ",\"bof\":" + bof + ",\"eof\":" + eof + "}");
    }

    protected void writeString(String s) {
        // The text is encoded as UTF-8 to match the charset declared in writeHttpHeader.
        raw.writeBuffer(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
    }
}
