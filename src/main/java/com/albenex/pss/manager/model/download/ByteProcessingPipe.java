/*
 * Moves byte chunks from a producer at index 0 through a list of PipeProcessor stages to a
 * consumer at the end. Each stage accepts chunks through offer and hands its output back through
 * poll. process pumps the list by walking back to the earliest stage that has output and pushing
 * each polled chunk one stage forward. bytesExhausted then drains each stage in turn through
 * endOfChunks, tidies every stage via shutdown and runs post processing. A stage may throw
 * ReconfiguredPipeException from offer to replace itself in the shared list with a new chain
 * mid-run. The list must be modifiable, the first stage must produce data and the last must be a
 * StorageWritingPipeProcessor for byte totals.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadPipeOutputFile;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;
import com.albenex.pss.util.Utf8LineBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * A read/process pipe
 *
 * A pipe has an input producer, zero to many pipe processors and an output consumer. This class provides general support
 * for 'pumping' the first pipe processor to run the pipe. This class also provides the concept of 'reconfiguring' the
 * pipe processors. This allows a processor to be replaced by a new chain of processors while the pipe is in progress.
 *
 */
public class ByteProcessingPipe {
    private static final Log LOG = Log.makeLog();

    /**
     * process relies on this contract: chunks offered to stage i are collected later by polling
     * stage i, and a null from poll means the stage has nothing ready now, not that it is
     * finished.
     */
    public interface PipeProcessor {
        /**
         * Accept a chunk of data for processing.
         *
         * Potentially throws ReconfiguredPipeException. This means that this 'Pipe' has retired in favour of a new chain
         * of PipeProcessors specified in the exception.
         */
        boolean offer(DataChunk chunk) throws IOException, ReconfiguredPipeException;

        /**
         * Gets the completed chunk.
         */
        DataChunk poll() throws IOException;

        /**
         * Signals the end of all chunks. This does not call tidyUp.
         */
        void endOfChunks() throws IOException;

        /**
         * Tidies outside the stream (e.g. the input stream)
         */
        void tidyUp() throws IOException;

        /**
         * Resource (e.g. file) specific post processing
         */
        long doPostProcessing(Consumer<Long> storageWriteListener);
    }
    /**
     * Receives the running total of bytes polled from the producer after every chunk, not the
     * increment.
     */
    private Consumer<Long> progress;
    /**
     * Handed to each processor's doPostProcessing, and only once all expected bytes have arrived.
     */
    private Consumer<Long> storageWriteListener;

    /**
     * Wraps a chunk of data so it can be processed by various PipeProcessor's
     */
    public static class DataChunk {
        private byte[] data;

        public DataChunk(byte[] data) {
            // The array is held as given, so a stage that changes it changes what every later
            // stage and any tee file see.
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * @return size of the data chunk
         */
        public int getSize() {
            return data.length;
        }
    }

    public static class ProducerFromBytes extends AbstractPipeProcessor {
        /**
         * Overload rather than override: callers push raw byte arrays here before calling process,
         * which then polls them back out in arrival order.
         */
        public boolean offer(byte[] bytes) {
            chunks.add(new DataChunk(bytes));
            return true;
        }

        @Override
        public DataChunk poll() {
            return chunks.poll();
        }

    }

    public static class ProducerFromStream extends AbstractPipeProcessor {
        private InputStream is;
        /**
         * Reused on every read; poll copies out only the bytes actually read, so each chunk owns
         * its own array.
         */
        private byte[] buffer = new byte[32 * 1024];

        public ProducerFromStream(InputStream is) {
            this.is = is;
        }

        public void setInputStream(InputStream is) {
            this.is = is;
        }

        @Override
        public boolean offer(DataChunk chunk) {
            // process only offers to stages after index 0, so a producer placed first never
            // receives this call.
            throw new UnsupportedOperationException("The ProducerFromStream doesn't accept DataChunks");
        }

        @Override
        public DataChunk poll() throws IOException {
            if (is == null) {
                return null;
            }
            int nRead = is.read(buffer);
            // -1 means end of stream, and a 0-byte read is also treated as nothing ready, so
            // process sees this stage as empty for now.
            if (nRead <= 0) {
                return null;
            }
            byte[] data = new byte[nRead];
            System.arraycopy(buffer, 0, data, 0, nRead);
            return new DataChunk(data);
        }

        @Override
        public void tidyUp() throws IOException {
            super.tidyUp();
            // Nulling the stream after close makes any later poll return null instead of reading a
            // closed stream.
            IoUtil.close(is);
            is = null;
        }
    }

    /**
     * A slightly more formal definition of the capability of processing that storage writes
     */
    public interface StorageWritingPipeProcessor extends PipeProcessor {

        /**
         * @return total number of written to storage. Normally this will be the total bytes accepted and written to a file.
         */
        long getBytesWrittenToStorage();
    }

    /**
     * Terminal stage: writes every offered chunk to the stream and never queues anything, so its
     * poll always yields null, which lets process finish at the end of the list.
     */
    public static class ConsumerToStream extends AbstractPipeProcessor implements StorageWritingPipeProcessor {
        private final OutputStream os;
        private final OutputStreamWithCommitControl commitControl;
        private DownloadPipeOutputFile file;
        private Consumer<Long> storageWriteListener;
        private long bytesWritten;

        /**
         * Contructor for resource type file
         */
        public ConsumerToStream(DownloadPipeOutputFile file, Consumer<Long> storageWriteListener, boolean readOnly) throws IOException {
            // special case when "commit" is not required 
            this(readOnly ? OutputStream.nullOutputStream() : file.write());

            // In read-only mode the null stream discards the data, yet offer still counts the
            // bytes and notifies the listener, so storage totals read as if the data were written.
            this.file = file;
            this.storageWriteListener = storageWriteListener;
        }

        /**
         * @param os - required receiver of the output stream. This is normally constructed by the calling method, i.e it
         *            can be in-memory or any other type of consumer.
         *
         */
        public ConsumerToStream(OutputStream os) {
            this.os = os;
            this.commitControl = os instanceof OutputStreamWithCommitControl
                    ? (OutputStreamWithCommitControl) os : null;
            // Commit is switched off at construction so that a close from tidyUp after an error
            // does not commit partial output; endOfChunks turns it back on just before its own
            // close.
            if (commitControl != null) {
                commitControl.setCommitOnClose(false);
            }
        }

        @Override
        public boolean offer(DataChunk chunk) throws IOException {
            // file is null when the stage was built from a bare stream, so the trace then names
            // null.
            LOG.trace("Writing %d bytes to %s", chunk.getSize(), file);
            os.write(chunk.getData());
            // Counts bytes offered whether or not os discards them; this is the figure
            // getBytesWrittenToStorage reports.
            bytesWritten += chunk.getSize();
            if (storageWriteListener != null) {
                storageWriteListener.accept((long) chunk.getSize());
            }
            return true;
        }

        @Override
        public void endOfChunks() throws IOException {
            if (commitControl != null) {
                commitControl.setCommitOnClose(true);
            }
            os.close();
        }

        @Override
        public void tidyUp() throws IOException {
            // Runs from shutdown even after endOfChunks has closed os, and also closes the output
            // file that the first constructor opened.
            IoUtil.close(os);
            IoUtil.close(file);
        }

        @Override
        public long getBytesWrittenToStorage() {
            return bytesWritten;
        }
    }

    /**
     * Writes each chunk to a side file and also queues it, so the next stage receives the same
     * bytes; for that reason it must not be the last stage.
     */
    public static class TeePipeProcessor extends ConsumerToStream {

        public TeePipeProcessor(File file) throws IOException {
            // commitControl stays null here because the instanceof check sees the
            // BufferedOutputStream wrapper, so endOfChunks just closes the stream.
            super(new BufferedOutputStream(new FileOutputStream(file), 8192));
        }

        @Override
        public boolean offer(DataChunk chunk) throws IOException {
            super.offer(chunk);
            chunks.add(chunk);
            return true;
        }

    }

    /**
     * Shared and mutable: reconfiguration edits this list in place through a subList view, so it
     * must support remove and addAll.
     */
    private List<PipeProcessor> processors;
    /**
     * Index of the earliest stage that may still yield data; stages before it are fully drained.
     * It is reset to 0 when process returns.
     */
    private int drainingIndex;
    /**
     * Set after a stage first returns null at the draining index, so that stage is polled once
     * more (after endOfChunks when exhausted) before the pipe moves past it.
     */
    private boolean eofNotified;
    private boolean bytesExhausted;
    private long bytesRead;
    private long bytesExpected;
    
    /**
     * Sum of the doPostProcessing results, added to the last stage's count in
     * getBytesWrittenToStorage.
     */
    private long extraBytesHackedIntoFileInPostProcessing;

    /**
     * Create a pipe given the stages required
     *
     * @param processors - the full set of pipe processors to process through
     * @param expected - the number of bytes expected. This is used to fire the progress listener so externals users know
     *            how far through the this pipe is.
     */
    public ByteProcessingPipe(Consumer<Long> progress, Consumer<Long> storageWriteListener, List<PipeProcessor> processors, long expected) {
        this.progress = progress;
        this.storageWriteListener=storageWriteListener;
        this.processors = processors;
        this.bytesExpected = expected;
    }

    /**
     * Record the progress for external display
     */
    private void progress(long increment) {
        bytesRead += increment;
        progress.accept(bytesRead);
    }

    /**
     * @return the bytes read by this pipe and pushed to the producer side of the pipe
     */
    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * @return the bytes expected to be read as provided on constructing this pipe
     */
    public long getBytesExpected() {
        return bytesExpected;
    }

    /**
     * Processes until no bytes are ready on the producer side of the pipe. Each set of bytes read are progressively
     * filtered/transformed through the chain of pipe processors. Each progressive stage is only executed to a point as
     * long as bytes are being produced otherwise the process jumps back to the previous stage. When a pipe processor
     * reconfigures, its replacement chain is inserted into the processor chain in its place and the chunk to reinsert
     * is offered to the new chain.
     *
     * This method does not need to be called if the bytesExhausted method is called to complete processing.
     */
    public void process() throws IOException {
        // Local count kept in step with the list size as reconfiguration adds or removes stages.
        int numProcessors = processors.size();
        // Starting at the last stage lets the loop walk back until it finds the first stage with
        // output.
        int processorIndex = processors.size() - 1;
        while (drainingIndex < numProcessors) {
            PipeProcessor process = processors.get(processorIndex);
            DataChunk chunk = process.poll();
            if (chunk == null) {
                // no data from this stage
                if (drainingIndex < processorIndex) {
                    // go back one in the chain
                    processorIndex--;
                } else {
                    // Example with three stages and bytesExhausted set: the producer returns null,
                    // so it gets endOfChunks and one more poll. A second null moves drainingIndex
                    // and processorIndex to 1, and stage 1 is flushed the same way, until
                    // drainingIndex reaches 3 and the loop ends.
                    if (!eofNotified) {
                        if (bytesExhausted) {
                            // Without bytesExhausted no stage is told to finish, so process only
                            // moves data that is already available and then returns.
                            process.endOfChunks();
                        }
                        eofNotified = true;
                    } else {
                        eofNotified = false;
                        drainingIndex++;
                        processorIndex++;
                    }
                }
            } else {
                // Progress counts only bytes leaving the producer, so it tracks input and not
                // transformed output.
                if (processorIndex == 0) {
                    progress(chunk.getSize());
                }
                // The next iteration polls the stage that just received the chunk, so data flows
                // as far downstream as it can before the loop backs up.
                processorIndex++;
                boolean offeredSuccessfully = false;
                while (!offeredSuccessfully) {
                    try {
                        processors.get(processorIndex).offer(chunk);
                        offeredSuccessfully = true;
                    } catch (ReconfiguredPipeException e) {
                        // replace the reconfigured processor with its new chain and offer the reinserted chunk again
                        List<PipeProcessor> processorsToReplace = processors.subList(processorIndex, processorIndex + 1);
                        // Removing through the subList deletes the stage from processors itself,
                        // and addAll inserts the new chain at the same position. Example: [P, X,
                        // C] with X reconfiguring to [A, B] becomes [P, A, B, C], and
                        // numProcessors goes from 3 to 4. The removed stage is no longer listed,
                        // so shutdown will not tidy it.
                        processorsToReplace.remove(0);
                        processorsToReplace.addAll(e.getNewPipeProcessors());
                        // The retry offers this chunk to the first stage of the new chain, which
                        // now sits at processorIndex.
                        chunk = e.getChunkToReinsert();
                        numProcessors += processorsToReplace.size() - 1;
                    }
                }
            }
        }
        // eofNotified is already false here, because only the branch that resets it can end the
        // loop.
        drainingIndex = 0;
    }

    /**
     * Notify the pipe that all byte have been read. The final 'flush-through' of any extra data from the pipe is
     * processed.
     */
    public void bytesExhausted() throws IOException {
        this.bytesExhausted = true;
        // Draining runs before shutdown so every stage can flush through endOfChunks while its
        // resources are still open.
        process();
        shutdown();
        
        // post processing only runs when all expected bytes have been read
        if (bytesRead >= bytesExpected) {
            for(PipeProcessor processor: processors) {
                // need to sum the extra bytes written in postprocessing to the total bytes written
                extraBytesHackedIntoFileInPostProcessing += processor.doPostProcessing(storageWriteListener);
            }
        }
    }

    /**
     * Tidies up the stage so all open resources are closed. This method should still be called regardless
     */
    public void shutdown() {
        // An error from one stage is logged and the loop continues, so every stage still gets its
        // tidyUp call.
        for (PipeProcessor processor : processors) {
            try {
                processor.tidyUp();
            } catch (Throwable t) {
                LOG.error(t, "Error tidying up %s", processor);
            }
        }
    }

    /**
     * Totals the bytes written to storage by the last processor, plus any bytes added in post processing.
     */
    public long getBytesWrittenToStorage() {
        // Throws ClassCastException unless the final stage implements StorageWritingPipeProcessor.
        PipeProcessor lastProcessor = processors.get(processors.size() - 1);
        StorageWritingPipeProcessor writer = (StorageWritingPipeProcessor) lastProcessor;
        return writer.getBytesWrittenToStorage() + extraBytesHackedIntoFileInPostProcessing;
    }

    /**
     * Feeds offered bytes into a UTF-8 line buffer and calls processLine for each complete line,
     * while still queuing every chunk unchanged for the next stage.
     */
    public static abstract class AbstractPipeLineProcessor extends AbstractPipeProcessor implements PipeProcessor {
        private final static int MAX_LINE_LENGTH = 4096;
        /**
         * Caps how many bytes are parsed into lines, not how many pass through the stage.
         */
        private final static int MAX_FILE_SIZE = 100_000_000;

        private Utf8LineBuffer lineBuffer;
        private int bytesLeft = MAX_FILE_SIZE;
        private boolean lengthWarn;
        private boolean lineWarn;

        private Utf8LineBuffer lineBuffer() {
            if (lineBuffer == null) {
                // Created lazily on first use; the callback reads the lineBuffer field, which is
                // already assigned by the time feed triggers it.
                lineBuffer = new Utf8LineBuffer(MAX_LINE_LENGTH, (b, line)
                        -> {
                    // This ensures we only warn once per file if we hit the line length limit
                    if (lineBuffer.getCurrentLineTruncated() && !lineWarn) {
                        lineWarn = true;
                        LOG.warn("Truncated line in %s after %s bytes", getFileDescription(), MAX_LINE_LENGTH);
                    }
                    processLine(line);
                });
            }
            return lineBuffer;
        }

        @Override
        public boolean offer(DataChunk chunk) throws IOException {

            // This ensures we only warn once per file if we hit the file length limit
            if (bytesLeft <= 0) {
                if (!lengthWarn) {
                    lengthWarn = true;
                    LOG.warn("Truncated %s after %s bytes", getFileDescription(), MAX_FILE_SIZE);
                }
            } else {
                byte[] data = chunk.getData();
                // A chunk that crosses the limit is still fed whole. Example: with 10 bytes left,
                // a 32768-byte chunk is parsed entirely and bytesLeft becomes 0, so only later
                // chunks are skipped.
                bytesLeft = Math.max(0, bytesLeft - data.length);
                lineBuffer().feed(data);
            }
            // Data is passed downstream even after the limit, so only line parsing stops.
            return super.offer(chunk);
        }

        protected abstract void processLine(String line);

        protected abstract String getFileDescription();

        @Override
        public void endOfChunks() throws IOException {
            super.endOfChunks();
            // Flushing at the end lets a last line with no terminator still reach processLine.
            lineBuffer().flush();
        }
    }

    public abstract static class AbstractPipeProcessor implements PipeProcessor {
        /**
         * Default pass-through queue: offer appends and poll removes in FIFO order, and the deque
         * grows past its initial capacity of 2 as needed.
         */
        Queue<DataChunk> chunks = new ArrayDeque<>(2);

        @Override
        public boolean offer(DataChunk chunk) throws IOException {
            chunks.add(chunk);
            return true;
        }

        @Override
        public void endOfChunks() throws IOException {
        }

        @Override
        public DataChunk poll() throws IOException {
            return chunks.poll();
        }

        @Override
        public void tidyUp() throws IOException {
            // Drops chunks that were not yet polled, so data still queued at tidy time never
            // reaches later stages.
            chunks.clear();
        }
        
        @Override
        public long doPostProcessing(Consumer<Long> storageWriteListener) {
            // Zero means post processing added no bytes to storage.
            return 0;
        }
    }
}
