/*
 * Builds the set of selectable transcription models by joining the default supported models with
 * the extra ones from the init settings, after removing duplicates. It answers lookups by
 * parameter name and builds a name-to-label map. A model name counts as valid only if it is a key
 * in that map.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.transcription.model.DeepgramModel;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TranscriptionModels {

    private final InitSettings settings;

    private TranscriptionModels(InitSettings settings) {
        this.settings = settings;
    }

    public static TranscriptionModels from(Logic logic) {
        return new TranscriptionModels(logic.getInitSettings());
    }

    Optional<DeepgramModel> getModelFor(String name) {
        return allModels().filter(m -> m.nameForParam().equals(name)).findFirst();
    }

    public Map<String, String> getModelsAndLabels() {
        // If two distinct models share a parameter name, the first one met is kept, so default
        // models win over configured additions and toMap does not throw on the duplicate key.
        return allModels().collect(Collectors.toMap(DeepgramModel::nameForParam, DeepgramModel::labelForUi,
                (existing, newValue) -> existing));
    }

    private Stream<DeepgramModel> allModels() {
        return Stream.concat(DeepgramModel.getDefaultSupported().stream(), settings.getTranscriptionSettings()
                .getAdditionalDeepgramModels().stream()).distinct();
    }

    public boolean isValidModel(String modelName) {
        return getModelsAndLabels().containsKey(modelName);
    }
}
