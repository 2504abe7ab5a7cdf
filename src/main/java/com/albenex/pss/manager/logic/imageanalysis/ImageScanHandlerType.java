/*
 * Maps a configured handler name to an upload type, matching "ftp" and "sftp" in any case and
 * falling back to log for null or any other name.
 */
package com.albenex.pss.manager.logic.imageanalysis;

public enum ImageScanHandlerType {
    ftp,
    sftp,
    log;

    public static ImageScanHandlerType forName(String name) {
        return switch (name != null ? name.toLowerCase() : "") {
            case "ftp" -> ftp;
            case "sftp" -> sftp;
            default -> log;
        };
    }
}
