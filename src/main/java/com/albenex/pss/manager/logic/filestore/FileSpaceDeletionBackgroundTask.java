/*
 * Runs as a background deletion task that removes the deletable objects in one file space, a
 * bounded batch per call. purge takes objects from the iterator and sends each, by its type
 * (export job, report job, backup or attachment), to the matching logic. Any object it cannot or
 * need not remove is marked excluded in the iterator. When the iterator yields null, or at once
 * for a footage file space, finished closes the iterator and tells evacuation logic whether
 * everything was deleted.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.report.action.ReportDeleter;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ExportJobRepository;
import com.albenex.pss.manager.repositories.ThemeResourceRepository;

import java.util.Collections;

public class FileSpaceDeletionBackgroundTask implements DeletionThread.BackgroundPurgeTask
{
    private final Logic logic;
    private final FileSpaceObjectIterator fsObjIterator;
    private final FileSpace fs;
    private final AuditSession as;
    private boolean everythingDeleted = true; // Are there any objects in the file space which were not or could not be deleted.
    private final ReportDeleter reportDeleter;
    private final EntityRepositoryFactory entityRepositoryFactory;

    public FileSpaceDeletionBackgroundTask(Logic logic,
                                           FileSpace fs,
                                           AuditSession as)
    {
        this.logic = logic;
        this.fs = fs;
        this.as = as;
        this.fsObjIterator = new FileSpaceObjectIterator(logic, fs);
        this.reportDeleter = logic.dependencyResolver().getInstanceOf(ReportDeleter.class);
        this.entityRepositoryFactory = logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
    }

    /**
     * Handles at most ten objects per call and returns false to be called again; timeLimit is not
     * used. For example, if getNext yields 23 objects before null, the third call handles three
     * and then finishes.
     */
    @Override
    public boolean purge(long timeLimit) throws InterruptedException
    {
        // Do not delete footage.
        if (fs.getCategory() == Filesystem.FileSpaceCategory.FOOTAGE)
            return finished();

        for (int i = 0; i < 10; ++i)
        {
            FileSpaceObject fsObj = fsObjIterator.getNext();
            if (fsObj == null)
                return finished();

            try
            {
                // Cases are tried in order, so the guarded ReportJob case must come before the
                // unguarded one.
                switch(fsObj)
                {
                    case  ExportJob exportJob:
                        tryDeleteExportJob(exportJob);
                        break;
                    // A failed report deletion throws and is recorded in the catch below. A report
                    // job that deletes successfully keeps its row, so it is excluded.
                    case ReportJob reportJob when
                            reportDeleter.deleteReportJobs(Collections.singletonList(reportJob), as) != 1:
                        throw new IllegalStateException ("Failed to delete report");
                    case ReportJob reportJob:
                        fsObjIterator.addExcludedObject(fsObj.getId());
                        break;
                    case BackupFile backupFile:
                        logic.backupsLogic().deleteBackup( backupFile);
                        break;
                    // unreserveSpaceForAttachment runs only if processAttachedFile returns
                    // normally.
                    case AttachedFile attachedFile:
                        processAttachedFile(attachedFile, fsObj);
                        logic.unreserveSpaceForAttachment(attachedFile);
                        break;
                    default:
                        // Object types this task does not know how to delete are left in place,
                        // so not everything was deleted.
                        everythingDeleted = false;
                        fsObjIterator.addExcludedObject(fsObj.getId());
                }
            }
            catch(Throwable e)
            {
                everythingDeleted = false;
                fsObjIterator.addExcludedObject(fsObj.getId());
            }
        }
        return false;
    }

    /**
     * Closes the iterator before reporting, then returns true so purge can return it directly.
     */
    private boolean finished()
    {
        fsObjIterator.close();
        logic.evacuationLogic().fileSpaceDeletionBackgroundTaskComplete(fs, as, everythingDeleted);
        return true;
    }

    /**
     * Reloads the job with its joins in a read-only repository that is closed before deletion. If
     * the job no longer exists, nothing is done and it is not excluded.
     */
    private void tryDeleteExportJob(ExportJob exportJob) throws LockException
    {
        ExportJob job;
        try (ExportJobRepository repo = entityRepositoryFactory.createReadOnly(ExportJobRepository.class))
        {
            job = repo.findWithJoins(exportJob.getId());
        }
        if (job != null)
        {
            logic.exportLogic().deleteExportJob(job, as);
        }
    }

    private void processAttachedFile(AttachedFile attachedFile, FileSpaceObject fsObj)
    {
        switch(attachedFile.getAttachmentType())
        {
            case THEMED_RESOURCE:
                deleteThemeResourceFromAttachedFile(attachedFile);
                break;
            case DEVICE_IMAGE:
                logic.deviceLogic().images().attachedFileDeleted(attachedFile);
                break;
            case HELP_FILE:
                logic.localeLogic().helpFileDeleted(attachedFile);
                break;
            // Attachment types with no handler are excluded and left in place. The caller keeps
            // their reserved space and records that not everything was deleted.
            default:
                fsObjIterator.addExcludedObject(fsObj.getId());
                throw new IllegalStateException("No handler for attachment type");
        }
    }

    /**
     * If no theme resource refers to the file, nothing is updated and the caller still releases
     * the attachment's reservation. The update runs under the system audit session rather than the
     * task's.
     */
    private void deleteThemeResourceFromAttachedFile(AttachedFile file)
    {
        ThemeResource themeResource;
        try(ThemeResourceRepository repo = entityRepositoryFactory.createReadOnly(ThemeResourceRepository.class))
        {
            themeResource = repo.find(file);
        }
        if (themeResource != null)
        {
            logic.themeResourceLogic().updateThemeResource(themeResource, AuditSession.SYSTEM, true);
        }
    }
}
