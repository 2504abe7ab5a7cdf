package com.albenex.pss.mediaserver;

/**
 * The hardware encoding the server wants from its codec workers: whether exports are to be
 * hardware accelerated, and by how many export runners at once.
 */
public class DesiredCodecHardwareCapabilities {

    public final boolean exportHardwareAccelerate;
    public final int exportRunnerCount;

    private DesiredCodecHardwareCapabilities(boolean exportHardwareAccelerate, int exportRunnerCount) {
        this.exportHardwareAccelerate = exportHardwareAccelerate;
        this.exportRunnerCount = exportRunnerCount;
    }

    public static DesiredCodecHardwareCapabilities create(boolean exportHardwareAccelerate, int exportRunnerCount) {
        return new DesiredCodecHardwareCapabilities(exportHardwareAccelerate, exportRunnerCount);
    }

    @Override
    public String toString() {
        return "DesiredCodecHardwareCapabilities{accelerate=" + exportHardwareAccelerate + ", runners=" + exportRunnerCount + "}";
    }
}
