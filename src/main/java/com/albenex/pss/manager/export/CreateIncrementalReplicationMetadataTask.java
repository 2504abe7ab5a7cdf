package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.videos.VideoFileMetadataManager;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.ReplicationState;
import com.albenex.pss.manager.metadata.VideoFileMetadata;

/**
 * The replication metadata of a metadata upload: the metadata of every video whose metadata
 * version is at or after the start version (0, all videos, as the job records no version window).
 * It covers the metadata changes recorded before it read the metadata, its job's own records among
 * them: once it is written, they are taken.
 */
public class CreateIncrementalReplicationMetadataTask extends CreateReplicationMetadataTask {

    private final long startVersionNumber;

    public CreateIncrementalReplicationMetadataTask(ExportTaskHelper helper) {
        this(helper, 0L);
    }

    public CreateIncrementalReplicationMetadataTask(ExportTaskHelper helper, long startVersionNumber) {
        super(helper);
        this.startVersionNumber = startVersionNumber;
    }

    @Override
    protected void doRun() throws Throwable {
        ReplicationState replication = helper.getLogic().replicationLogic().getReplicationState();
        long change = replication.getChangeNumber();
        super.doRun();
        synchronized (replication.getMutex()) {
            if (change == replication.getChangeNumber()) {
                replication.changeTaken();
            }
        }
    }

    @Override
    protected void iterateVideoFiles(MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor) {
        helper.getLogic().dependencyResolver().getInstanceOf(VideoFileMetadataManager.class)
                .processAllVideoMetadata(startVersionNumber, metadataBuilder, processor);
    }
}
