/*
 * Static routines that reorganise an existing file space on disk into the current layout and
 * re-register what remains through Logic recovery calls. There is a routine for each kind of
 * content: footage, exports, reports and backups. Each one walks folders under the file space
 * path, moves or deletes files, and reports sizes back through logic, so any database record it
 * creates depends on what survives on disk. Failed moves or deletes in the footage and backup
 * routines raise IOException and stop the upgrade partway.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used to perform upgrades of {@link FileSpace} implementations involving file re-organisation.
 */
public class FileSystemUpgrader {
    private static final Log LOG = Log.makeLog();

    /**
     * Runs device by device and then handles attachments. A device directory is first flattened
     * from the old sub-folders into a single folder, and every regular file left in it is then
     * recovered or deleted.
     */
    public static void upgradeFootageFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        for (DeviceController deviceController : logic.deviceLogic().getAllDevices()) {
            // Devices not stored in the database are skipped, so their folders stay untouched.
            if (!deviceController.isInDatabase()) continue;

            Device device = deviceController.getDevice();
            String dirName = FileStorageLogic.getDeviceDirName(device);
            File deviceDir = new File(fileSpace.getPath(), dirName);
            if (deviceDir.exists()) {
                //old sub-folders
                File downloading = new File(deviceDir, "uploading");
                File downloaded = new File(deviceDir, "uploaded");
                File unindexed = new File(deviceDir, "unindexed");
                File processing = new File(deviceDir, "processing");
                File archive = new File(deviceDir, "archive");
                File lostAndFound = new File(deviceDir, "lost_and_found");

                //we can just delete these
                if (downloading.exists() && downloading.isDirectory() && !IoUtil.deleteDir(downloading)) {
                    throw new IOException("Failed to delete directory " + downloading);
                }

                //move files from archive directly into the device directory, then delete archive directory
                if (archive.exists() && archive.isDirectory()) {
                    for (File srcFile : IoUtil.listDir(archive)) {
                        File targetFile = new File(deviceDir, srcFile.getName());
                        if (!IoUtil.moveFile(srcFile, targetFile, false)) {
                            throw new IOException("Failed to move file " + srcFile + " to " + targetFile);
                        }
                    }
                    if (!IoUtil.deleteDir(archive)) {
                        throw new IOException("Failed to delete directory " + archive);
                    }
                }

                //move files from processing, unindexed, downloaded, and lost_and_found into the device directory and delete original directory
                for (File srcDir : new File[]{processing, unindexed, downloaded, lostAndFound}) {
                    if (srcDir.exists() && srcDir.isDirectory()) {
                        //move all files to device directory
                        for (File srcFile : IoUtil.listDir(srcDir)) {
                            // Only files that PssFileType recognises as video are rescued. All
                            // other files are removed when their folder is deleted below.
                            if (!canRescuePartiallyIndexedFile(srcFile.getName())) continue;
                            File targetFile = new File(deviceDir, srcFile.getName());
                            // A skipped file is still lost, because its source folder is deleted
                            // right after this loop.
                            if (targetFile.exists()) continue; //destination might have another copy already
                            if (!IoUtil.moveFile(srcFile, targetFile, false)) {
                                throw new IOException("Failed to move file " + srcFile + " to " + targetFile);
                            }
                        }

                        //then delete original directory
                        if (!IoUtil.deleteDir(srcDir)) {
                            throw new IOException("Failed to delete directory " + srcDir);
                        }
                    }
                }

                //register all files we now have for this device
                long totalSize = 0;
                for (File deviceFile : IoUtil.listDir(deviceDir)) {
                    // Sub-directories are ignored. totalSize counts only files that
                    // recoverDeviceFile accepted, so deleted files add nothing to the logged
                    // figure.
                    if (deviceFile.isFile()) {
                        long size = deviceFile.length();
                        DeviceFile dbFile = logic.recoverDeviceFile(fileSpace, device, deviceFile.getName(), new Date(deviceFile.lastModified()), size);
                        if (dbFile == null) {
                            //we have a bogus / unrecognized file in here - delete it
                            LOG.info("Failed to recover file %s; deleting", deviceFile);
                            if (!IoUtil.deleteFile(deviceFile)) {
                                throw new IOException("Failed to delete file " + deviceFile);
                            }
                        } else {
                            //looks good
                            totalSize += size;
                        }
                    }
                }
                LOG.info("Recovered folder %s: %s bytes", deviceDir, totalSize);
            }
        }

        //now for attachments
        File newAttachmentDir = new File(fileSpace.getPath(), "attachments");
        // The attachments folder is created before the loop, so moving into it cannot fail for a
        // missing parent.
        Filesystem.mkdirs(newAttachmentDir);
        // The read-only context is opened with try-with-resources, so it is closed even when a
        // failed move throws.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (AttachedFile af : ctxt.db.attachedFiles.findAll()) {
                // Only uploaded attachments that belong to this file space are moved. An
                // attachment whose old file is missing is silently skipped.
                if (!af.isUploaded() || !ObjectUtil.areEqual(fileSpace, af.getFileSpace())) continue;
                //handle the attached file
                File oldFile = new File(fileSpace.getPath(), af.getIdentifier());
                File newFile = new File(newAttachmentDir, af.getIdentifier());
                if (oldFile.exists() && !IoUtil.moveFile(oldFile, newFile, true)) {  //make sure to overwrite any files with same name
                    //failed to move file across
                    throw new IOException("Failed to move file " + oldFile + " to " + newFile);
                }
            }
        }
    }

    /**
     * Decides by file name alone, using PssFileType, whether a file is worth moving.
     */
    private static boolean canRescuePartiallyIndexedFile(String fileName) {
        return PssFileType.fromFileName(fileName).isVideoFile();
    }

    /**
     * NOTE: this completely rescans the export directories every time it runs which might be pretty intensive.
     */
    public static void upgradeExportFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        // A default filter is passed, and every export job it returns is re-registered here,
        // whether or not its folder exists.
        ExportJobFilter filter = new ExportJobFilter();
        for (ExportJob export : logic.exportLogic().findExportJobs(filter)) {
            File dir = new File(fileSpace.getPath(), export.getSignature());
            // size stays null when the folder is missing or was just removed. recoverExportDir
            // therefore gets null for failed, unfinished or absent exports, and a byte total only
            // for a SUCCEEDED job with a folder.
            Long size = null;
            if (dir.exists() && dir.isDirectory()) {
                if (export.getState() == ExportJob.ExportJobState.SUCCEEDED) {
                    size = countDirSpaceConsumed(dir, fileSpace);
                } else {
                    IoUtil.deleteDir(dir);
                }
            }
            logic.recoverExportDir(fileSpace, export, size);
        }
    }

    /**
     * Loads all report jobs, re-registers their signature folders, and then removes top-level zip
     * files from the file space.
     */
    public static void upgradeReportFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        DependencyResolver dependencyResolver = logic.dependencyResolver();
        EntityRepositoryFactory repoFactory = dependencyResolver.getInstanceOf(EntityRepositoryFactory.class);

        List<ReportJob> reportJobs;
        try (ReportRepository reportRepo = repoFactory.createReadOnly(ReportRepository.class)) {
            // The results are copied into a new list inside the try block so they are still usable
            // after the repository is closed.
            reportJobs = new ArrayList<>(reportRepo.find());
        }

        if (!CollectionUtil.isEmpty(reportJobs)) {
            updateFileSpaceAllocation(logic, fileSpace, reportJobs);
        }

        //delete zip files in storage
        for (File file : IoUtil.listDir(new File(fileSpace.getPath()))) {
            // The check ignores letter case, so both a.zip and B.ZIP are deleted. Only the top
            // level is scanned, and folders ending in .zip are kept.
            if (file.getName().toLowerCase().endsWith(".zip") && file.isFile()) {
                IoUtil.deleteFile(file);
            }
        }
    }

    /**
     * Registers each backup file in the folder through recoverBackupFile, deletes any file it
     * rejects, and logs the total size of accepted files. A missing folder is left alone.
     */
    public static void upgradeBackupsFileSpace(Logic logic, FileSpace fileSpace) throws IOException {
        long totalSize = 0;
        File backupDir = new File(fileSpace.getPath());
        if (backupDir.exists()) {
            for (File backupFile : IoUtil.listDir(backupDir)) {
                // A file named _PSS_filesystem, in any letter case, is neither recovered nor
                // deleted.
                if (backupFile.isFile() && !backupFile.getName().equalsIgnoreCase("_PSS_filesystem")) {
                    long size = backupFile.length();
                    BackupFile dbFile = logic.recoverBackupFile(fileSpace, backupFile.getName(), new Date(backupFile.lastModified()), size);
                    if (dbFile == null) {
                        //we have a bogus / unrecognized file in here - delete it
                        LOG.info("Failed to recover backup %s; deleting", backupFile);
                        if (!IoUtil.deleteFile(backupFile)) {
                            throw new IOException("Failed to delete backup file " + backupFile);
                        }
                    } else {
                        //looks good
                        totalSize += size;
                    }
                }
            }
            LOG.info("Recovered folder %s: %s bytes", backupDir, totalSize);
        }
    }

    /**
     * @return the total number of space consumed (bytes) for all files in the specified folder
     */
    private static long countDirSpaceConsumed(File dir, FileSpace fileSpace) {
        long total = 0;
        for (File srcFile : IoUtil.listDir(dir)) {
            if (srcFile.isDirectory()) {
                total += countDirSpaceConsumed(srcFile, fileSpace);
            } else {
                total += fileSpace.getSpaceConsumedByFile(srcFile.length());
            }
        }
        return total;
    }

    /**
     * Does for reports what upgradeExportFileSpace does for exports. Each report's signature
     * folder is measured or removed, and recoverReportDir is called for every report.
     */
    private static void updateFileSpaceAllocation(Logic logic, FileSpace fileSpace, List<ReportJob> reportJobs) {
        for (ReportJob report : reportJobs) {
            //check whether this report's signature folder exists
            File dir = new File(fileSpace.getPath(),report.getSignature());
            Long size = null;
            if (dir.exists() && dir.isDirectory()) {
                // A folder is kept and measured only when its report is not deleted, is ready to
                // view and has not failed. Any other state deletes the folder and passes a null
                // size.
                if (!report.isDeleted() && report.isReadyToView() && ! report.isFailed()) {
                    size = countDirSpaceConsumed(dir, fileSpace);
                } else {
                    IoUtil.deleteDir(dir);
                }
            }
            logic.recoverReportDir(fileSpace, report, size);
        }
    }
}
