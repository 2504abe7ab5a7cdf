/*
 * Imports a file that arrives as an InputStream by running it as a one-off DownloadImpl on the
 * calling thread, without handing it to a download manager. importFile builds the download, whose
 * fetch side is an ImportedFileUploadInitiator reading the caller's stream. It then pumps the
 * download's queued tasks until the completion callback has been processed. The audit components
 * for the import either reuse those passed in or build an IMPORT_FILE_IMPORTED entry.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Progress;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class ImportFileUtil {

    /**
     * Blocks until the download reports completion, so the returned download has already finished.
     * An interrupt while waiting for tasks surfaces as InterruptedException, and an exception
     * thrown by any task propagates out of this call.
     */
    public static DownloadImpl importFile(DeviceController device, String sourceFileName,
            long explicitExpectedLength, InputStream caller, GeoLocation startingLocation, AuditSession auditSession,
            LogAuditComponents logAuditComponents) throws InterruptedException {

        DownloadImpl download = createImportFileDownload(device, sourceFileName, explicitExpectedLength, caller,
                startingLocation, auditSession, logAuditComponents);
        runOutsideDownloadManager(download);
        return download;
    }

    private static DownloadImpl createImportFileDownload(DeviceController deviceController, String videoFileName,
            long explicitExpectedLength, InputStream caller, GeoLocation startingLocation, AuditSession auditSession,
            LogAuditComponents logAuditComponents) {
        Logic logic = deviceController.getLogic();

        // Both filenames are videoFileName, and the starting location is tagged with the IMPORT
        // source rather than one reported by a device.
        return new DownloadImpl(
                logic, deviceController,
                false, null,
                videoFileName /* local and remote filenames are the same */,
                videoFileName, null,
                explicitExpectedLength, null, new Progress(), null, null,
                new ImportedFileUploadInitiator(logic, videoFileName, caller), null, null, startingLocation,
                GeoFixEntry.GeoLocationSource.IMPORT, auditSession, false, null, false, null) {

            @Override
            protected LogAuditComponents getLogAuditComponents(long bytesWrittenToStorage) {
                // Caller-supplied components have their builder changed in place to add the
                // affected video, so every call returns that same object. Otherwise a fresh entry
                // is built each time, recording the device, the remote filename and the bytes
                // written.
                if (logAuditComponents != null) {
                    logAuditComponents.builder().withAffectedVideo(getMediaFile());
                    return logAuditComponents;
                } else {
                    return new LogAuditComponents(
                            AuditEntryBuilder.create(auditSession)
                            .withAffectedVideo(getMediaFile())
                            .withSafeAffectedDevice(getDevice()),
                            AuditTemplateType.IMPORT_FILE_IMPORTED, getRemoteFilename(), bytesWrittenToStorage);
                }
            }
        };
    }

    private static void runOutsideDownloadManager(DownloadImpl download) throws InterruptedException {
        /*
         * The download is not handed to the download manager. Instead its tasks are
         * queued by a local executor and run on the calling thread until the download
         * reports that it has finished.
         */

        Queue<Runnable> queue = new LinkedList<Runnable>();

        // Only a task run on this thread sets the flag, so the loop can read it without the lock.
        // A MutableBoolean is used because a lambda can only capture effectively final locals.
        MutableBoolean done = new MutableBoolean(false);

        // The same executor fills both executor slots of setup, so every task, analysis included,
        // runs on the caller's thread in strict submission order.
        Executor executor = t -> {
            synchronized (queue) {
                queue.add(t);
                queue.notifyAll();
            }
        };

        // The completion listener does not set the flag directly. It enqueues a task that does, so
        // completion is seen only after all tasks queued before it have run.
        download.setup(executor, executor, (d, r) -> {
            synchronized (queue) {
                queue.add(() -> done.setValue(true));
                queue.notifyAll();
            }
        }, null, null);

        download.startAsync(false);

        // Tasks queued after the flag-setting task are never run.
        while (!done.get()) {
            Runnable task;
            synchronized (queue) {
                // Waiting in a loop guards against spurious wakeups and against notifications that
                // arrive before this thread waits.
                while (queue.isEmpty()) {
                    queue.wait();
                }
                task = queue.poll();
            }
            // The task runs outside the lock so other threads can keep enqueuing while it
            // executes.
            task.run();
        }
    }
}
