package com.albenex.pss.manager.model.download;

import java.util.List;

/**
 * Thrown by a pipe processor that has replaced itself with a new chain of processors: the pipe
 * puts the new chain in its place and offers it the chunk to reinsert.
 */
public class ReconfiguredPipeException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient List<ByteProcessingPipe.PipeProcessor> newPipeProcessors;
    private final transient ByteProcessingPipe.DataChunk chunkToReinsert;

    public ReconfiguredPipeException(List<ByteProcessingPipe.PipeProcessor> newPipeProcessors,
            ByteProcessingPipe.DataChunk chunkToReinsert) {
        super("Pipe reconfigured");
        this.newPipeProcessors = newPipeProcessors;
        this.chunkToReinsert = chunkToReinsert;
    }

    public List<ByteProcessingPipe.PipeProcessor> getNewPipeProcessors() {
        return newPipeProcessors;
    }

    public ByteProcessingPipe.DataChunk getChunkToReinsert() {
        return chunkToReinsert;
    }
}
