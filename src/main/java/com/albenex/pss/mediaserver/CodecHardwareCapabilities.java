package com.albenex.pss.mediaserver;

/**
 * What hardware video encoding the codec workers have: whether NVENC is usable, how many encode
 * sessions it allows (null for no limit), and the log of the check when it is not usable.
 */
public class CodecHardwareCapabilities {

    public final boolean nvencEnabled;
    public final Integer nvencEncodeLimit;
    public final String errorLog;

    public CodecHardwareCapabilities(boolean nvencEnabled, Integer nvencEncodeLimit, String errorLog) {
        this.nvencEnabled = nvencEnabled;
        this.nvencEncodeLimit = nvencEncodeLimit;
        this.errorLog = errorLog;
    }

    public static CodecHardwareCapabilities none(String reason) {
        return new CodecHardwareCapabilities(false, null, reason);
    }

    @Override
    public String toString() {
        return "CodecHardwareCapabilities{nvenc=" + nvencEnabled + ", limit=" + nvencEncodeLimit + (errorLog != null ? ", " + errorLog : "") + "}";
    }
}
