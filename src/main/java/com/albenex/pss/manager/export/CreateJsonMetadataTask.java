/*
 * Serialises the incident's metadata, built with a new MetadataBuilder, as pretty-printed JSON
 * through the web API Gson set-up.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Incident;

/**
 * The default export metadata file: the incident's metadata (clips, videos, custom fields ...) as
 * JSON.
 */
public class CreateJsonMetadataTask extends CreateTextFileTask {

    private final Incident incident;

    public CreateJsonMetadataTask(ExportTaskHelper helper, Incident incident, EvidenceExportFileNamer fileNamer) {
        super(helper, "Creating export metadata", ".json");
        this.incident = incident;
    }

    @Override
    protected String createContent() {
        return MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(new IncidentMetadata(incident, new MetadataBuilder()));
    }
}
