/*
 * Runs one transcription of an audio file through the Deepgram service and turns the reply into an
 * AutomatedTranscriptionResult. Each call builds a fresh DeepgramTranscriptionService from the
 * record's hostname, model, key and debug flag. A reply counts as a success only if it is flagged
 * as successful and has a non-empty body. That body is then converted from JSON; anything else is
 * passed to the failure factory, which keeps the error and status code.
 */
package com.albenex.pss.manager.transcription;

import com.albenex.pss.manager.transcription.model.AutomatedTranscriptionResult;
import com.albenex.pss.manager.transcription.model.DeepgramModel;
import com.albenex.pss.manager.transcription.model.json.JsonToResultConvertor;
import com.albenex.pss.manager.transcription.service.DeepgramRequestConfig;
import com.albenex.pss.manager.transcription.service.DeepgramTranscriptionService;
import com.albenex.pss.manager.transcription.service.DownstreamTranscriptionResult;
import com.albenex.pss.util.StringUtil;

import java.io.File;

public record AutomatedTranscriptionService(String deepgramHostname, String apiKey, DeepgramModel model, boolean debug) {

    public AutomatedTranscriptionResult doTranscribe(DeepgramRequestConfig requestConfig, File audioFile) {
        var transcription = service().requestTranscriptionForFileSource(requestConfig, audioFile);
        if (succeeded(transcription)) {
            // The orElse("") cannot be reached here, because succeeded has already required a
            // non-empty body.
            var transcriptionResult = new JsonToResultConvertor(debug).convertResponse(transcription.body().orElse(""));
            return AutomatedTranscriptionResult.success(transcriptionResult);
        }
        return AutomatedTranscriptionResult.failed(transcription);
    }

    private DeepgramTranscriptionService service() {
        return new DeepgramTranscriptionService(deepgramHostname, model, apiKey, debug);
    }

    private static boolean succeeded(DownstreamTranscriptionResult transcription){
        // A reply flagged as successful but with an absent or empty body still counts as a
        // failure.
        return transcription.success() && !StringUtil.isEmpty(transcription.body().orElse(""));
    }
}
