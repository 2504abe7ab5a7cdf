package com.albenex.pss.manager.logic;

/**
 * Names of downloaded device files: the name a file has on the device, taken from its path, and
 * the local name it is stored under (and its video file URN is built from). The code shows no
 * other rule, so both are the plain last path component (after the last '/' or '\').
 */
public final class DownloadFileName {

    private DownloadFileName() {
    }

    /** The local name for a file of the device; null stays null. */
    public static String fromDeviceFileName(String deviceFileName) {
        return lastComponent(deviceFileName);
    }

    /** The file's name on the device, from its path there; null stays null. */
    public static String remoteNameFromPath(String path) {
        return lastComponent(path);
    }

    private static String lastComponent(String path) {
        if (path == null) {
            return null;
        }
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i >= 0 ? path.substring(i + 1) : path;
    }
}
