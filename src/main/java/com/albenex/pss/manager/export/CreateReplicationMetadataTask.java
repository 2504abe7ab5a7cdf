package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.VideoFileMetadata;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes replication metadata for another site to import: metadata.json, a JSON object with its
 * format version and the version a reader needs first, then a "videoFiles" array holding the
 * VideoFileMetadata of the videos the subclass iterates (the form the metadata upload of the
 * receiving site reads, with the same Gson set-up).
 */
public abstract class CreateReplicationMetadataTask extends ExportTask {

    /** The version of the format written, which is also the version a reader needs. */
    private static final int FORMAT_VERSION = 1;

    private final ExportTempFile output;

    protected CreateReplicationMetadataTask(ExportTaskHelper helper) {
        super(helper);
        this.output = new ExportTempFile(this, false, "replication metadata", 64 * 1024, true);
        addProgressStep("Creating replication metadata", 100, 500);
    }

    public ExportTempFile getOutput() {
        return output;
    }

    /** A reference to a temp file another task makes, which this task reads after it. */
    protected ExportTempFileLocalReference getLocalRef(ExportTempFile file) {
        addInput(file);
        return file.getLocalReference();
    }

    /** Gives the processor the metadata of each video to replicate. */
    protected abstract void iterateVideoFiles(MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor);

    @Override
    protected void doRun() throws Throwable {
        File file = output.getNamedTargetFile("metadata.json", true);
        Gson gson = MetadataGsonBuilder.createRefGson();
        MetadataBuilder builder = new MetadataBuilder();
        try (JsonWriter w = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            w.beginObject();
            w.name("version").value(FORMAT_VERSION);
            w.name("requiredVersion").value(FORMAT_VERSION);
            w.name("videoFiles");
            w.beginArray();
            iterateVideoFiles(builder, metadata -> gson.toJson(metadata, VideoFileMetadata.class, w));
            w.endArray();
            w.endObject();
        }
        advanceProgress();
    }
}
