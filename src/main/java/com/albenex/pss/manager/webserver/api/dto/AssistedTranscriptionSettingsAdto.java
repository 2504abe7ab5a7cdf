/*
 * Builds the assisted transcription settings view from stored settings and the model names on
 * offer. It masks the API key and keeps any non-empty selected model within the offered map.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AssistedTranscriptionSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class AssistedTranscriptionSettingsAdto extends BaseSettingsAdto {
    public String deepgramUrl;
    public String apiKey;
    public String modelSelection;
    public Map<String, String> availableModels;

    public AssistedTranscriptionSettingsAdto( Settings settings, boolean readOnly,
        AssistedTranscriptionSettings assistedTranscriptionSettings, Map<String, String> availableModelNames ) {
        super( settings, readOnly );
        this.deepgramUrl = assistedTranscriptionSettings.deepgramUrl;
        // The key itself is not returned: a set key becomes the "-(noChange)-" marker and an unset
        // key stays null.
        if ( assistedTranscriptionSettings.apiKey != null ) {
            this.apiKey = "-(noChange)-";
        }
        this.availableModels = Optional.ofNullable( availableModelNames ).orElse( Collections.emptyMap() );
        this.modelSelection = assistedTranscriptionSettings.modelSelection;
        // A stale selection, e.g. "m1" when the map holds only "m2" and "m3", is replaced by the
        // first key in the map's iteration order. It becomes null if no models are known. An empty
        // selection is left as is.
        if ( StringUtil.isNotEmpty( this.modelSelection ) && !this.availableModels.containsKey( this.modelSelection ) ) {
            this.modelSelection = this.availableModels.isEmpty() ? null
                : this.availableModels.keySet()
                    .iterator()
                    .next();
        }
    }
}
