package com.albenex.pss.importer;

/**
 * The result of running ffprobe: the parsed output, or an error message when ffprobe failed or
 * printed nothing usable.
 */
public class FfProbeResponse {

    public final FfProbeJsonOutput output;
    public final String error;

    public FfProbeResponse(FfProbeJsonOutput output, String error) {
        this.output = output;
        this.error = error;
    }

    public static FfProbeResponse success(FfProbeJsonOutput output) {
        return new FfProbeResponse(output, null);
    }

    public static FfProbeResponse failure(String error) {
        return new FfProbeResponse(null, error);
    }
}
