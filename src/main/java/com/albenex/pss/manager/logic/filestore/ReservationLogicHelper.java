package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Reserves file space for file space objects before their files are written: picks the file
 * space, records the allocation on the object, corrects it to the final size and releases it.
 * Every change is reported to the file storage usage listeners.
 */
public class ReservationLogicHelper extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public ReservationLogicHelper(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Reserves size bytes for obj in destFileSpace, or else in the active file space of the
     * object's category with the most free space.
     *
     * @param checkSpace when false the allocation is recorded even if the file space is over its
     *                   limit (for data that must be kept, such as database backups)
     */
    public void doReserveSpace(PssHibernateThreadContext ctxt, FileSpaceObject obj, long size, boolean checkSpace, FileSpace destFileSpace) throws FilesystemFull, FileStoreUnavailableException {
        FileSpaceCategory category = obj.getFileSpaceCategory();
        List<FileSpace> candidates = new ArrayList<>();
        if (destFileSpace != null) {
            candidates.add(destFileSpace);
        } else {
            for (FileSpace fs : ctxt.db.fileSpaces.findAll()) {
                if (fs.getCategory() == category && fs.isActive() && !fs.isDeleted() && !fs.isReadOnly()) {
                    candidates.add(fs);
                }
            }
            candidates.sort(Comparator.comparingLong((FileSpace fs) -> fs.getMaxBytes() - ctxt.db.fileSpaces.getAllocatedBytes(fs)).reversed());
        }

        boolean anyAvailable = false;
        FileStorageLogic fsLogic = logic.fileStorageLogic();
        for (FileSpace fs : candidates) {
            FileStoreController controller = fsLogic == null ? null : fsLogic.getFileStoreController(fs.getId());
            if (controller == null || controller.isBroken()) {
                continue;
            }
            anyAvailable = true;
            if (!checkSpace || ctxt.db.fileSpaces.increaseFilespaceReservation(fs, 0L, size)) {
                obj.setFileSpaceAllocation(fs, size);
                LOG.trace("Reserved %s bytes in %s for %s", size, fs.getName(), obj);
                fileSpaceAllocationChanged();
                return;
            }
        }
        if (!candidates.isEmpty() && !anyAvailable) {
            throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "No available " + category + " file space");
        }
        throw new FilesystemFull(category, size);
    }

    /**
     * Releases the object's allocation.
     *
     * @param clearFileSpace also detach the object from its file space (the object is gone)
     */
    public void doUnreserveSpace(PssHibernateThreadContext ctxt, FileSpaceObject obj, boolean clearFileSpace) {
        FileSpace fs = obj.getFileSpace();
        if (fs == null) {
            return;
        }
        obj.setFileSpaceAllocation(clearFileSpace ? null : fs, 0L);
        fileSpaceAllocationChanged();
    }

    /**
     * Replaces the reserved size with the final size. The final size is recorded even when it
     * takes the file space over its limit, since the data is already written.
     */
    public void doUpdateFileSpaceObjectSize(PssHibernateThreadContext ctxt, FileSpaceObject obj, long newSize) {
        FileSpace fs = obj.getFileSpace();
        if (fs == null) {
            LOG.warn("Cannot update size of %s: it has no file space", obj);
            return;
        }
        long oldSize = obj.getSize() == null ? 0 : obj.getSize();
        if (newSize > oldSize && !ctxt.db.fileSpaces.increaseFilespaceReservation(fs, oldSize, newSize)) {
            LOG.warn("File space %s is over its limit after %s grew from %s to %s bytes", fs.getName(), obj, oldSize, newSize);
        }
        obj.setFileSpaceAllocation(fs, newSize);
        fileSpaceAllocationChanged();
    }

    /**
     * Completes a move: the object takes over the moving allocation's file space, with the
     * revised size when one is given, and the moving allocation is emptied.
     */
    public void swapAllocations(FileSpaceObject srcObj, MovingFileSpaceObject destAlloc, Long updatedAllocationSize) {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            FileSpaceObject obj = ctxt.db.fileSpaces.getEntity(srcObj);
            MovingFileSpaceObject alloc = ctxt.db.movingFileSpaceObjects.get(destAlloc);
            long size = updatedAllocationSize != null ? updatedAllocationSize : (obj.getSize() == null ? 0 : obj.getSize());
            obj.setFileSpaceAllocation(alloc.getFileSpace(), size);
            alloc.setFileSpaceAllocation(alloc.getFileSpace(), 0L);
            ctxt.commit();
            srcObj.setFileSpaceAllocation(obj.getFileSpace(), size);
        }
        fileSpaceAllocationChanged();
    }

    /**
     * Used bytes per file space category, indexed by the category's ordinal.
     */
    public long[] getStorageUse() {
        long[] use = new long[FileSpaceCategory.values().length];
        FileStorageLogic fsLogic = logic.fileStorageLogic();
        if (fsLogic == null) {
            return use;
        }
        for (Map.Entry<FileSpaceCategory, FileStorageBytes> e : fsLogic.getAllStorageUse().entrySet()) {
            use[e.getKey().ordinal()] = e.getValue().usedBytes;
        }
        return use;
    }

    /**
     * Tells the usage listeners about the current use of every category.
     */
    public void fileSpaceAllocationChanged() {
        FileStorageLogic fsLogic = logic.fileStorageLogic();
        if (fsLogic != null) {
            listeners.fireFilesystemBytesAltered(fsLogic.getAllStorageUse());
        }
    }
}
