package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.CodecHardwareCapabilities;
import com.albenex.pss.mediaserver.DesiredCodecHardwareCapabilities;
import com.albenex.pss.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Holds the codec worker configuration of this server (the codec server executable, how many
 * workers, the redaction font directory, the hardware encoding wanted, playback bit rate options)
 * and keeps the codec contexts that pipelines open on the workers, so idle ones can be freed and
 * their state reported.
 */
public class CodecManager implements AutoCloseable {

    private static final Log LOG = Log.makeLog();

    /**
     * A decoder, encoder or filter context open on a codec worker.
     */
    public interface CodecContext {
        boolean isDecoder();

        boolean isEncoder();

        /**
         * Not used by any pipeline at the moment.
         */
        boolean isIdle();

        /**
         * Releases the context on its worker.
         */
        void free();

        String describe();
    }

    private final int codecServerCount;
    private final String codecServerExe;
    private final String fontDir;
    private final DesiredCodecHardwareCapabilities desiredHardwareCapabilities;
    private final boolean verboseLogging;
    private final PlaybackSourceBitrateOptions sourceBitrateOptions;
    private final AgcFilterGenerator agcFilterGenerator;
    private final boolean useSourceDimension;
    private final List<CodecContext> contexts = new ArrayList<>();
    private boolean closed;

    public CodecManager(int codecServerCount, String codecServerExe, String fontDir, DesiredCodecHardwareCapabilities desiredHardwareCapabilities,
            boolean verboseLogging) {
        this(codecServerCount, codecServerExe, fontDir, desiredHardwareCapabilities, verboseLogging, null, null, false);
    }

    public CodecManager(int codecServerCount, String codecServerExe, String fontDir, DesiredCodecHardwareCapabilities desiredHardwareCapabilities,
            boolean verboseLogging, PlaybackSourceBitrateOptions sourceBitrateOptions, AgcFilterGenerator agcFilterGenerator, boolean useSourceDimension) {
        this.codecServerCount = codecServerCount;
        this.codecServerExe = codecServerExe;
        this.fontDir = fontDir;
        this.desiredHardwareCapabilities = desiredHardwareCapabilities;
        this.verboseLogging = verboseLogging;
        this.sourceBitrateOptions = sourceBitrateOptions != null ? sourceBitrateOptions : new PlaybackSourceBitrateOptions(false, 0);
        this.agcFilterGenerator = agcFilterGenerator != null ? agcFilterGenerator : new AgcFilterGenerator(null);
        this.useSourceDimension = useSourceDimension;
        LOG.info("Codec manager: %s workers, codec server %s, fonts %s, %s", codecServerCount, codecServerExe, fontDir, desiredHardwareCapabilities);
    }

    /**
     * Whether this server has codec workers: at least one is configured and the codec server
     * executable is present.
     */
    public boolean hasWorkers() {
        return codecServerCount > 0 && codecServerExe != null && new File(codecServerExe).canExecute();
    }

    public boolean isUseSourceDimension() {
        return useSourceDimension;
    }

    public PlaybackSourceBitrateOptions getSourceBitrateOptions() {
        return sourceBitrateOptions;
    }

    /**
     * The hardware encoding available. No codec worker reports hardware encoding to this server,
     * so NVENC counts as unavailable, with the reason.
     */
    public CodecHardwareCapabilities getCodecHardwareCapabilities() {
        if (!hasWorkers()) {
            return CodecHardwareCapabilities.none("No codec workers available");
        }
        return CodecHardwareCapabilities.none("Hardware encoding not reported by the codec workers");
    }

    public synchronized void addContext(CodecContext context) {
        if (closed) {
            context.free();
            return;
        }
        contexts.add(context);
    }

    public synchronized void removeContext(CodecContext context) {
        contexts.remove(context);
    }

    /**
     * Frees the idle contexts that the filter selects.
     */
    public void freeIdleContexts(Predicate<CodecContext> filter) {
        List<CodecContext> toFree = new ArrayList<>();
        synchronized (this) {
            for (CodecContext c : contexts) {
                if (c.isIdle() && filter.test(c)) {
                    toFree.add(c);
                }
            }
            contexts.removeAll(toFree);
        }
        for (CodecContext c : toFree) {
            LOG.info("Freeing idle codec context %s", c.describe());
            c.free();
        }
    }

    /**
     * One line for the configuration, then one per open context.
     */
    public synchronized List<String> getStatusString() {
        List<String> lines = new ArrayList<>();
        lines.add(String.format("workers=%d exe=%s available=%s contexts=%d%s", codecServerCount, codecServerExe, hasWorkers(), contexts.size(),
                closed ? " (closed)" : ""));
        for (CodecContext c : contexts) {
            lines.add((c.isDecoder() ? "decoder " : c.isEncoder() ? "encoder " : "filter ") + (c.isIdle() ? "idle " : "busy ") + c.describe());
        }
        return lines;
    }

    @Override
    public void close() {
        List<CodecContext> toFree;
        synchronized (this) {
            closed = true;
            toFree = new ArrayList<>(contexts);
            contexts.clear();
        }
        for (CodecContext c : toFree) {
            c.free();
        }
    }
}
