/*
 * Moves a stored object, either a single file or a directory of files, from its current file space
 * to another and reports the outcome as a result code with a message. relocateFile locks the
 * source, then commits a moving-object reservation at the destination. It locks the destination
 * and clears any pending deletion there, then copies the data, checking lengths and subfiles
 * against the database. Finally it swaps the allocations and marks the source for eventual
 * deletion. On an early return after the reservation, the finally block releases the reservation,
 * marks any partial copy for deletion and closes both locks; cleanupPreviousRelocation applies the
 * same cleanup to reservations left in the database.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FileSpaceObjectSubFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;

public class FileRelocator
{
    /**
     * Outcome of one relocation attempt. The three OK codes mean the object now lives at the
     * destination, even when a missing source or wrong length was let through because the caller's
     * predicate accepted it.
     */
    public enum FileRelocationResultCode
    {
        OK,
        OK_WRONG_LENGTH,
        OK_MISSING,
        GONE,   // empty; deleted; move completed elsewhere
        ERR_SRC_MISSING,
        ERR_SRC_LOCK,
        ERR_NO_SPACE,
        ERR_FS_UNAVAILABLE,
        ERR_DEST_LOCK,
        ERR_DEST_BLOCKED, // unable to delete another object at the destination
        ERR_WRONG_LENGTH,
        ERR_IO_ERROR,
        ERR_UNEXPECTED_SUBFILE,
        ERR_TEMP_IN_USE;

        /**
         * True for every code except the three moved codes and GONE. For example, ERR_DEST_LOCK
         * gives true and OK_MISSING gives false.
         */
        boolean isFileStillInFilespace()
        {
            return (!wasFileMoved() && (this != GONE));
        }

        /**
         * Only ERR_NO_SPACE, ERR_FS_UNAVAILABLE and ERR_TEMP_IN_USE return true; per-object
         * failures such as ERR_SRC_LOCK or ERR_IO_ERROR return false.
         */
        boolean isFatalToRun()
        {
            return ((this == ERR_NO_SPACE) ||
                    (this == ERR_FS_UNAVAILABLE) ||
                    (this == ERR_TEMP_IN_USE));
        }
        
        /**
         * Every code except ERR_SRC_MISSING and ERR_WRONG_LENGTH returns true, including OK and
         * GONE. Those two are the only codes relocateFile passes to its predicate.
         */
        public boolean shouldRetryIndefinitely()
        {
            return ((this != ERR_SRC_MISSING) &&
                    (this != ERR_WRONG_LENGTH));
        }

        public boolean wasFileMoved()
        {
            return ((this == OK) ||
                    (this == OK_WRONG_LENGTH) ||
                    (this == OK_MISSING));
        }

        /**
         * Returns a phrase written to follow a plural subject, as in "were in use". Every constant
         * has a case, so null comes back only for a constant added later without one.
         */
        public String getDescription()
        {
            String desc = null;
            switch(this)
            {
                case OK:
                    desc = "ok";
                    break;
                case OK_WRONG_LENGTH:
                    desc = "were possibly the wrong length";
                    break;
                case OK_MISSING:
                    desc = "were possibly missing";
                    break;
                case GONE:
                    desc = "were already deleted";
                    break;
                case ERR_SRC_MISSING:
                    desc = "were missing on disk";
                    break;
                case ERR_SRC_LOCK:
                    desc = "were in use";
                    break;
                case ERR_NO_SPACE:
                    desc = "could not be moved as there was no space available";
                    break;
                case ERR_FS_UNAVAILABLE:
                    desc = "could not be moved as the file space was unavailable";
                    break;
                case ERR_DEST_LOCK:
                    desc = "could not be moved as the destination was in use";
                    break;
                case ERR_DEST_BLOCKED:
                    desc = "could not be moved as the destination file could not be deleted";
                    break;
                case ERR_WRONG_LENGTH:
                    desc = "were the wrong length on disk";
                    break;
                case ERR_IO_ERROR:
                    desc = "encountered an error while copying";
                    break;
                case ERR_UNEXPECTED_SUBFILE:
                    desc = "contained files not recorded in the database";
                    break;
                case ERR_TEMP_IN_USE:
                    desc = "import temp in use";
                    break;
            }

            return desc;
        }
    }

    /**
     * Pairs a code with a human-readable detail. The shared OK instance has a null message, so its
     * toString gives "OK null".
     */
    public static class FileRelocationResult
    {
        public final static FileRelocationResult OK = new FileRelocationResult(FileRelocationResultCode.OK, null);
        public final FileRelocationResultCode result;
        public final String message;

        public FileRelocationResult(final FileRelocationResultCode result, final String message)
        {
            this.result = result;
            this.message = message;
        }

        @Override
        public String toString()
        {
            return result + " " + message;
        }
    }

    private static final Log LOG = Log.makeLog();
    private Logic logic;

    public FileRelocator(Logic logic)
    {
        this.logic = logic;
    }

    /**
     * Commits an emptied object id list table first. It then reads every moving-object reservation
     * in a read-only context and, for each one, locks its directory or file and passes it to
     * cleanupRelocation, so the copy is marked for deletion and the reservation released.
     */
    public void cleanupPreviousRelocation()
    {
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            ctxt.db.objectLists.clearObjectIdListTable();
            ctxt.commit();
        }

        // The whole list is read and the context closed before the loop, so each lock and cleanup
        // runs outside that context.
        List<MovingFileSpaceObject> allocatedMovingObjects;
        try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            allocatedMovingObjects = ctxt.db.movingFileSpaceObjects.getAll();
        }
        for (MovingFileSpaceObject mfso : allocatedMovingObjects)
        {
            // A reservation may have no file space, so the log message guards against
            // dereferencing null.
            LOG.info("Removing allocated moving object at %s for %s filespace", 
                mfso.getPath(), 
                (mfso.getFileSpace() == null) ? "null" : mfso.getFileSpace().getName());

            try(LockedFileStoreNode node = mfso.isDirectory()
                ? logic.getLockedFileStoreDir(mfso)
                : logic.getLockedFileStoreFile(mfso))
            {
                cleanupRelocation(mfso, node);
            }
            catch (FileStoreLockException e)
            {
                // If one lock cannot be taken, the Error ends the loop and the reservations after
                // it in the list are not processed.
                throw new Error("Cannot clean moving file space object", e);
            }
        }
    }

    /**
     * Maps lock, space and copy failures to result codes instead of throwing them. applyOnError is
     * consulted only for ERR_SRC_MISSING and ERR_WRONG_LENGTH: accepting turns the move into
     * OK_MISSING or OK_WRONG_LENGTH, and rejecting aborts it. A null destFileSpace skips the
     * same-file-space check and is passed on unchanged to reserveSpaceForMovingFile.
     */
    public FileRelocationResult relocateFile(FileSpaceObject srcObj, 
                                             FileSpace destFileSpace,
                                             Predicate<FileRelocationResultCode> applyOnError)
    {
        LockedFileStoreNode srcNode = null;
        LockedFileStoreNode destNode = null;
        // Starts as a new object and is replaced by the one reserveSpaceForMovingFile returns.
        // cleanupRelocation skips releasing it while it is still transient.
        MovingFileSpaceObject destAlloc = new MovingFileSpaceObject();
        // cleanupAllocation is true from the committed reservation until the swap, and
        // cleanupDestinationObject from the first destination write until the swap. Together they
        // tell the finally block what to undo.
        boolean cleanupAllocation = false;
        boolean cleanupDestinationObject = false;
        FileRelocationResult result = null;

        try
        {
            FileSpace oldFileSpace = srcObj.getFileSpace();
            // No file space means the object was deleted, so there is nothing to move and nothing
            // to clean up.
            if (oldFileSpace == null)
            {
                return new FileRelocationResult(FileRelocationResultCode.GONE, "Object has been deleted");
            }

            // Read before locking so that a file space change seen by the lock can be detected
            // below.
            long oldId = oldFileSpace.getId();
            if ((destFileSpace != null) &&
                    ObjectUtil.areEqual(oldFileSpace, destFileSpace))
            {
                return new FileRelocationResult(FileRelocationResultCode.GONE, "Object is already in the destination filespace");
            }

            // lock the source
            try
            {
                if (srcObj.isStoredAsDirectory())
                {
                    srcNode = logic.getLockedFileStoreDir(srcObj);
                }
                else
                {
                    srcNode = logic.getLockedFileStoreFile(srcObj);
                }
            }
            catch (FileStoreLockException e)
            {
                // Nothing has been reserved yet and srcNode is still null, so the finally block
                // only closes null nodes.
                return new FileRelocationResult(
                    FileRelocationResultCode.ERR_SRC_LOCK, 
                    "Source " + ((srcObj.isStoredAsDirectory()) ? "directory" : "file") + " is in use");
            }
            // The lock reports where the object is now. If that differs from the file space read
            // before locking, another relocation finished first.
            if (srcNode.getFileSpaceId() != oldId)
            {
                return new FileRelocationResult(FileRelocationResultCode.GONE, "Object has already been moved");
            }

            final boolean isDirectory = srcObj.isStoredAsDirectory();
            assert((srcNode instanceof FileStoreDir) == isDirectory);

            // The reservation is committed in its own outer context before any copying.
            // cleanupAllocation is set only after the commit, so a failure in reserve or commit
            // leaves nothing for the finally block to release.
            try (PssHibernateThreadContext ctxt = logic.getOuterContext(true))
            {
                // check destination file space and allocate the space
                //
                srcNode.checkFileSpaceAvailable();

                // The reservation copies the source's kind, path and category, so the copy is
                // placed at the same path in the new file space.
                destAlloc.setDirectory(isDirectory);
                destAlloc.setPath(srcObj.getPath());
                destAlloc.setFileSpaceCategory(srcObj.getFileSpaceCategory());

                destAlloc = logic.reserveSpaceForMovingFile(
                    destAlloc, srcObj.getSize(),
                    srcObj.getFileSpace(), 
                    destFileSpace);
                ctxt.commit();
                cleanupAllocation = true;
            }
            catch(FileStoreUnavailableException e)
            {
                return new FileRelocationResult(FileRelocationResultCode.ERR_FS_UNAVAILABLE, e.getMessage());
            }
            catch (FilesystemFull e)
            {
                return new FileRelocationResult(FileRelocationResultCode.ERR_NO_SPACE, "No space available");
            }
            catch (MovingObjectAllocatedInOwnFilespaceException e)
            {
                // Reported as ERR_FS_UNAVAILABLE, which isFatalToRun treats as fatal.
                return new FileRelocationResult(FileRelocationResultCode.ERR_FS_UNAVAILABLE, "Evacuation disable just prior to relocation");
            }

            // Stays null for a single file. For a directory it becomes the summed on-disk size of
            // the copied subfiles and is passed to swapAllocations.
            Long revisedDestAllocationSize = null;
            if (isDirectory)
            {
                LockedFileStoreDir srcDir = (LockedFileStoreDir)srcNode;

                // lock the destination
                //
                ExclusiveFileStoreDir destDir;
                try
                {
                    destDir = logic.getExclusiveFileStoreDir(destAlloc);
                }
                catch (FileStoreLockException e)
                {
                    return new FileRelocationResult(FileRelocationResultCode.ERR_DEST_LOCK, "Could not lock destination directory");
                }
                destNode = destDir;

                // If an entry pending deletion at the destination path cannot be removed, the move
                // is abandoned with ERR_DEST_BLOCKED before anything is written.
                if (!logic.fileStorageLogic().tryPerformPendingDeletionIfAny(destAlloc.getFileSpace(), destAlloc.getPath()))
                {
                    return new FileRelocationResult(FileRelocationResultCode.ERR_DEST_BLOCKED, "Existing directory "+destAlloc.getPath()+" at destination cannot be deleted");
                }
                
                //
                // Copy the files from the source to destination
                //
                final MutableLong totalConsumedDestSize = new MutableLong(0);

                destNode = destDir;
                try
                {
                    destNode.checkFileSpaceAvailable();
                    // Set before the first write, so any failure from here on marks the partial
                    // destination directory for deletion.
                    cleanupDestinationObject = true;

                    // Keys are the directory name with slash plus each recorded subfile name, so
                    // they can be matched against srcFile.name. Null means there are no records
                    // and the per-file checks are skipped.
                    HashMap<String, FileSpaceObjectSubFile> directoryEntryMap = getDirectoryMap(srcObj, srcDir.nameWithSlash());
                    MutableObject<FileRelocationResult> error = new MutableObject<>(null);
                    MutableBoolean isEmpty = new MutableBoolean(true);
                    // Runs once per file found under the source directory, and returning false
                    // stops the walk. Each matched record is removed from the map, so whatever
                    // remains afterwards was recorded but never seen on disk.
                    srcDir.walkTree(srcFile ->
                    {
                        try
                        {
                            isEmpty.setValue(false);
                            Long expectedLength = null;
                            if (directoryEntryMap != null)
                            {
                                // A file on disk with no record aborts the move. A record whose
                                // content is not marked okay is still consumed, but its length
                                // goes unchecked.
                                FileSpaceObjectSubFile expectedEntry = directoryEntryMap.remove(srcFile.name);
                                if (expectedEntry == null)
                                {
                                    error.setValue(new FileRelocationResult(
                                        FileRelocationResultCode.ERR_UNEXPECTED_SUBFILE,
                                        "File on disk is not recorded in database " + srcFile));
                                    return false;
                                }
                                if (expectedEntry.isContentOkay())
                                {
                                    expectedLength = expectedEntry.getSize();
                                }
                            }
                            ExclusiveFileStoreFile destFile = destDir.fileAtPath(srcFile);
                            FileSpaceFileSize dstFileSpaceFileSize = logic.fileStorageLogic().copyFile(srcFile, destFile);

                            // Checked after the copy, so a mismatch leaves a copy that the finally
                            // block marks for deletion. For example, recorded 4096 and copied 4000
                            // gives ERR_WRONG_LENGTH. Unlike the single-file path, applyOnError is
                            // not consulted here.
                            if ((expectedLength != null) &&
                                (expectedLength != dstFileSpaceFileSize.getSize()))
                            {
                                error.setValue(new FileRelocationResult(
                                    FileRelocationResultCode.ERR_WRONG_LENGTH,
                                    "Size recorded in database does not match file " + srcFile.name + " on disk; database:" + expectedLength + " on disk:" + dstFileSpaceFileSize.getSize()));
                                return false;
                            }
                            // Sizes on disk rather than logical sizes are summed into the revised
                            // allocation.
                            totalConsumedDestSize.add(dstFileSpaceFileSize.getSizeOnDisk());
                        }
                        catch (SourceNotFoundException e)
                        {
                            // A subfile missing during the walk is reported as ERR_IO_ERROR, so
                            // applyOnError is not consulted.
                            error.setValue(new FileRelocationResult(
                                FileRelocationResultCode.ERR_IO_ERROR, 
                                "File on disk is missing " + srcFile));
                        }
                        catch (FileStoreUnavailableException e)
                        {
                            error.setValue(new FileRelocationResult(
                                FileRelocationResultCode.ERR_FS_UNAVAILABLE, e.getMessage()));
                        }
                        catch (IOException e)
                        {
                            error.setValue(new FileRelocationResult(
                                FileRelocationResultCode.ERR_IO_ERROR, 
                                "Error copying file " + srcFile + ": " + e.getClass() + " " + e.getMessage()));
                        }

                        return (error.get() == null);   // continue processing if no error message
                    });
                    if (error.get() != null)
                    {
                        return error.get();
                    }
                    
                    // Leftover records count as missing only when their content was marked okay;
                    // the rest are ignored. For example, leftovers a (okay) and b (not okay) give
                    // ERR_SRC_MISSING naming only a.
                    if ((directoryEntryMap != null) && !directoryEntryMap.isEmpty())
                    {
                        boolean missingFileWithContentOkay = false;
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String,FileSpaceObjectSubFile> entry : directoryEntryMap.entrySet())
                        {
                            if (entry.getValue().isContentOkay())
                            {
                                missingFileWithContentOkay = true;
                                String name = entry.getKey();
                                if (sb.length() == 0)
                                {
                                    sb.append(name);
                                }
                                else
                                {
                                    sb.append(", ").append(name);
                                }
                            }
                        }

                        if (missingFileWithContentOkay)
                        {
                            return new FileRelocationResult(
                                FileRelocationResultCode.ERR_SRC_MISSING, 
                                "Subfiles from database are missing on disk: " + sb);
                        }
                    }

                    // An empty walk counts as a missing directory only when the object is complete
                    // and its recorded size is above zero. A size of 0, or an incomplete object,
                    // carries on as a normal move. The FileNotFoundException catch must come
                    // before the IOException catch, because it is a subclass.
                    if (isEmpty.booleanValue() && 
                        (srcObj.getSize() > 0) &&
                        srcObj.isFileSpaceObjectComplete())
                    {
                        throw new FileNotFoundException();
                    }
                }
                catch (FileStoreUnavailableException e)
                {
                    return new FileRelocationResult(FileRelocationResultCode.ERR_FS_UNAVAILABLE, "Filespace is unavailable");
                }
                catch (FileNotFoundException e)
                {
                    // When the predicate accepts, result is set and control falls through to the
                    // swap with whatever was copied. Otherwise nothing is swapped and the finally
                    // block undoes the reservation.
                    if (applyOnError.test(FileRelocationResultCode.ERR_SRC_MISSING))
                    {
                        result = new FileRelocationResult(
                            FileRelocationResultCode.OK_MISSING, 
                            "Location updated, but directory on disk " + (srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
                    }
                    else
                    {
                        return new FileRelocationResult(
                            FileRelocationResultCode.ERR_SRC_MISSING, 
                            "Directory on disk " + (srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
                    }
                }
                catch (IOException e)
                {
                    return new FileRelocationResult(
                        FileRelocationResultCode.ERR_IO_ERROR, 
                        "Error scanning directory: " + e.getClass() + " " + e.getMessage());
                }

                // Only reached without an early return, so it holds the total of every
                // successfully copied subfile.
                revisedDestAllocationSize = totalConsumedDestSize.longValue();
            }
            else
            {
                final LockedFileStoreFile srcFile = (LockedFileStoreFile)srcNode;
                final ExclusiveFileStoreFile destFile;
                try
                {
                    destFile = logic.getExclusiveFileStoreFile(destAlloc);
                }
                catch (FileStoreLockException e)
                {
                    return new FileRelocationResult(FileRelocationResultCode.ERR_DEST_LOCK, "Destination file is in use");
                }

                destNode = destFile;

                // Same pending-deletion check as the directory path, done after the exclusive file
                // lock and before any write.
                if (!logic.fileStorageLogic().tryPerformPendingDeletionIfAny(destAlloc.getFileSpace(), destAlloc.getPath()))
                {
                    return new FileRelocationResult(FileRelocationResultCode.ERR_DEST_BLOCKED, "Existing file "+destAlloc.getPath()+" at destination cannot be deleted");
                }
                long destFileLength;
                try
                {
                    destNode.checkFileSpaceAvailable();
                    // Set before copying, so an I/O failure marks the partial destination file for
                    // deletion.
                    cleanupDestinationObject = true;

                    FileSpaceFileSize dstFileSpaceFileSize = logic.fileStorageLogic().copyFile(srcFile, destFile);
                    destFileLength = dstFileSpaceFileSize.getSize();
                }
                catch (SourceNotFoundException e)
                {
                    // When the predicate accepts, a zero length is recorded below; the non-null
                    // result then skips the length check.
                    if (applyOnError.test(FileRelocationResultCode.ERR_SRC_MISSING))
                    {
                        result = new FileRelocationResult(
                            FileRelocationResultCode.OK_MISSING, 
                            "Location updated, but file on disk " + (srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
                    }
                    else
                    {
                        return new FileRelocationResult(
                            FileRelocationResultCode.ERR_SRC_MISSING, 
                            "File on disk " + (srcObj.isFileSpaceObjectComplete() ? "is missing" : "is possibly missing"));
                    }
                    destFileLength = 0;
                }
                catch (FileStoreUnavailableException e)
                {
                    return new FileRelocationResult(FileRelocationResultCode.ERR_FS_UNAVAILABLE, e.getMessage());
                }
                catch (IOException e)
                {
                    return new FileRelocationResult(
                        FileRelocationResultCode.ERR_IO_ERROR, 
                        "Error copying file: " + e.getClass() + " " + e.getMessage());
                }

                // Only complete objects are length-checked, and only if no result was set earlier.
                // For example, recorded 100 and copied 90 gives ERR_WRONG_LENGTH, or
                // OK_WRONG_LENGTH with a completed move if applyOnError accepts.
                if ((result == null) &&
                    srcObj.isFileSpaceObjectComplete() && 
                    (srcObj.getSize() != destFileLength))
                {
                    if (applyOnError.test(FileRelocationResultCode.ERR_WRONG_LENGTH))
                    {
                        result = new FileRelocationResult(
                            FileRelocationResultCode.OK_WRONG_LENGTH,
                            "File moved, but size recorded in database does not match file on disk; database:" + srcObj.getSize() + " on disk:" + destFileLength);
                    }
                    else
                    {
                        return new FileRelocationResult(
                            FileRelocationResultCode.ERR_WRONG_LENGTH,
                            "Size recorded in database does not match file on disk; database:" + srcObj.getSize() + " on disk:" + destFileLength);
                    }
                }
            }
            if (result == null)
            {
                result = FileRelocationResult.OK;
            }

            // Call the swap allocation method.
            logic.swapAllocations(srcObj, destAlloc, revisedDestAllocationSize);
            cleanupDestinationObject = false;

            // The old copy is marked for deletion only after the swap. The reservation is removed
            // here, and clearing cleanupAllocation stops the finally block from releasing it a
            // second time.
            srcNode.deleteEventually();
            logic.unreserveAndDeleteMovingFileSpaceObject(destAlloc);
            cleanupAllocation = false;

            return result;
        }
        finally
        {
            // Runs for every return and exception, and either node may still be null when both are
            // closed.
            if (cleanupAllocation)
            {
                cleanupRelocation(destAlloc, (cleanupDestinationObject ? destNode : null));
            }
            IoUtil.close(destNode, srcNode);
        }
    }

    /**
     * Marks destNode for deletion when one is given, and releases the reservation unless destAlloc
     * is still transient.
     */
    private void cleanupRelocation(MovingFileSpaceObject destAlloc,
                                   LockedFileStoreNode destNode)
    {
        if (destNode != null)
        {
            destNode.deleteEventually();
        }
        if (!destAlloc.isTransient())
        {
            logic.unreserveAndDeleteMovingFileSpaceObject(destAlloc);
        }
    }

    /**
     * Reloads the entity in a read-only context before reading its entries. Returns null when the
     * object has no directory entries or the list is null. An empty list gives an empty map, so
     * every file on disk then counts as unexpected. With duplicate names, only the last entry is
     * kept.
     */
    private HashMap<String, FileSpaceObjectSubFile> getDirectoryMap(FileSpaceObject object,
                                                                    String dir)
    {
        if (object.hasDirectoryEntries())
        {                
            try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
            {
                FileSpaceObject initialisedSrcObj = ctxt.db.fileSpaces.getEntity(object);
                List<FileSpaceObjectSubFile> directoryEntries = initialisedSrcObj.getDirectoryEntries();
                if (directoryEntries != null)
                {
                    final HashMap<String, FileSpaceObjectSubFile> directoryEntryMap = new HashMap<>();
                    for (FileSpaceObjectSubFile entry : directoryEntries)  
                    {
                        String key = dir + entry.getName();
                        directoryEntryMap.put(key, entry);
                    }
                    return directoryEntryMap;
                }
             }
        }
        return null;
    }
}
