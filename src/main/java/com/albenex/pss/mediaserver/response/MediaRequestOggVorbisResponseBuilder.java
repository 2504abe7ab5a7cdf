/*
 * Streams Vorbis audio as an Ogg HTTP response. writeHttpHeader sets the audio/ogg content type,
 * and writeContentHeader wraps the raw response in an OggOutputStream. Each frame becomes an Ogg
 * packet, and the tail ends the stream with an end-of-stream page. Encoder metadata given through
 * setEncoderMeta is held back until the first frame and written just ahead of it.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestOggVorbisResponseBuilder extends MediaRequestBaseResponseBuilder {
    private OggOutputStream oggOutputStream;
    private ByteBuffer audioEncoderMetadata;

    @Override
    public Codec getAudioCodec() {
        return Codec.VORBIS;
    }

    public void setEncoderMeta(ByteBuffer eMeta, boolean audio) {
        // Metadata arriving once headers have gone out is ignored, and the audio flag is not
        // consulted.
        if (isBeforeHeaders()) {
            this.audioEncoderMetadata = eMeta;
        }
    }

    @Override
    protected void writeHttpHeader() {
        raw.setHeader(200, "audio/ogg; codecs=vorbis", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }

    @Override
    protected void writeContentHeader() {
        oggOutputStream = new OggOutputStream(raw);
    }

    @Override
    protected void writeContentFrame(double timestamp, boolean audio, ByteBuffer nal, MetadataOverlay metadataOverlay) throws IOException {
        // Nulling the field after writing means the Vorbis headers go out before the first frame
        // only, not before every frame.
        if (this.audioEncoderMetadata != null) {
            oggOutputStream.writeMeta(audioEncoderMetadata); // has to be written ONCE only
            this.audioEncoderMetadata = null;
        }

        oggOutputStream.writeFrame(nal);
    }

    @Override
    protected void writeContentTail(boolean hadCompleteFrame, double lastCompleteFrameTimestamp, boolean firstActionIsSave, boolean lastActionIsSave) throws IOException {
        oggOutputStream.writeEndOfStream();
    }
}
