/*
 * Abstraction for converting one media file into an output directory, driven by a
 * MediaFileConversionInfo plus optional extra input-stage and output-stage options. Callers
 * receive the process exit value and must handle interruption and I/O failure themselves.
 */
package com.albenex.pss.manager.logic.download;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface MediaConverter {
    /**
     * Run a conversion on the file specified
     * @param conversionInfo specifics of the actual conversions to undertake on this file
     * @param shortFileName this is just used to describe the operation in logs and such
     * @param maxCpu number of cpu hyperthreads to use
     * @param inputOpts map of additional (non-file) args to pass at input stage (e.g. "r"->"30" would give "-r 30").
     *         Can be null for none
     * @param outputOpts same but for output stage
     * @return exit value
     */
    int convert(MediaFileConversionInfo conversionInfo, String shortFileName, String inputFile, File outputDir,
        int maxCpu, Map<String, String> inputOpts, Map<String, String> outputOpts) throws InterruptedException, IOException;
}
