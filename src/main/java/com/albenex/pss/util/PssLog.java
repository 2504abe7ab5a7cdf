/*
 * Gives static access to log setup, shutdown, the retrieval of log entries and the handling of log
 * files as service resources. Every call is passed straight to one shared PssLogDelegate made when
 * the class loads, so all callers share its state. initialiseLogging is the entry point and
 * shutdown the counterpart; the resource calls work on ServiceLogResource objects made by
 * createServiceResource.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.service.PssServiceResourceFetchRemote;

import java.io.File;
import java.util.List;

public class PssLog {

    /**
     * Package-private, so only code in this package can reach the folder name.
     */
    final static String USER_IMPORT_FOLDER = "user-import-data";
    public final static String USER_IMPORT_SERVICE_RESOURCE = "user-import-logs";
    public final static String SD_CARDS_INFO_FILE_NAME = "sd-cards.csv";

    /**
     * Chosen by the caller of createServiceResource to say which kind of log the resource stands
     * for.
     */
    public enum LogType {
        PSS_LOG,
        USER_IMPORT_LOG,
        SD_CARDS_INFO;
    }

    /**
     * Fixed at class load and never replaced, so every static method works on the same instance.
     */
    private static PssLogDelegate  delegate = new PssLogDelegate();

    public static void initialiseLogging() {
        delegate.initialiseLogging();
    }

    public static void shutdown() {
        delegate.shutdown();
    }

    public static String getLogEntries(PssServiceResourceFetchRemote remote) {
        return delegate.getLogEntries(remote);
    }

    public static ServiceResource.ServiceLogResource createServiceResource(String name, LogType logType) {
        return delegate.createServiceResource(name, logType);
    }

    public static ServiceResource findServiceLogResource(String signature) {
        return delegate.findServiceLogResource(signature);
    }

    public static ServiceResource.ServiceResourceChunk getServiceLogChunk(ServiceResource.ServiceLogResource resource, int length) {
        return delegate.getServiceLogChunk(resource, length);
    }

    public static void deleteServiceResource(ServiceResource.ServiceLogResource resource) {
        delegate.deleteServiceResource(resource);
    }

    public static void addLegacyLoggingDir(File legacyLoggingDir) {
        delegate.addLegacyLoggingDir(legacyLoggingDir);
    }

    public static File getUserImportLogFolder() {
        return delegate.getUserImportLogFolder();
    }
    
    public static void recordSdCardInfo(String serialNumber, List<?> storageInfo) {
    	delegate.recordSdCardInfo(serialNumber, storageInfo);
    }
}
