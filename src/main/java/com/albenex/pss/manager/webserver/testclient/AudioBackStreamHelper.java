package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;

import java.util.List;
import java.util.Objects;

/**
 * Checks of the audio streams a server sends back to a (simulated) device.
 */
final class AudioBackStreamHelper {

    private AudioBackStreamHelper() {
    }

    /**
     * True when every stream the server starts was advertised: a stream of that index with an
     * encoding of that index, codec and channel count that offers the sample rate.
     */
    static boolean validate(List<AlbenexStreamRxMessageDto.AudioBackStream> advertised, List<AudioBackStreamStartDto> started) {
        if (advertised == null) {
            return false;
        }
        for (AudioBackStreamStartDto s : started) {
            boolean found = false;
            for (AlbenexStreamRxMessageDto.AudioBackStream a : advertised) {
                if (a.idx == null || a.idx != s.idx || a.encodings == null) {
                    continue;
                }
                for (AlbenexStreamRxMessageDto.AudioBackStream.Encoding e : a.encodings) {
                    if (e.encodingIdx != null && e.encodingIdx == s.encodingIdx
                            && Objects.equals(e.codec, s.codec)
                            && (e.channels == null || e.channels == s.channels)
                            && (e.sampleRates == null || e.sampleRates.contains(s.sampleRate))) {
                        found = true;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
