/*
 * Holds a list of file spaces and merges an incoming list into it, writing audit entries for each
 * file space that is created, updated or deleted. Entries are matched by id: unmatched incoming
 * entries are added, matched ones are updated in place, and originals missing from the incoming
 * list are stamped as deleted. Lookup helpers choose a file space by category, by active state and
 * ordering, or by path.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list passed to the constructor is stored by reference, so updateFileSpaces and any caller
 * using getFileSpaces change the same list.
 */
public class FileSpaceCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<FileSpace> fileSpaces;

    public FileSpaceCollection(List<FileSpace> fileSpaces) {
        this.fileSpaces = fileSpaces;
    }

    /**
     * Merges newFileSpaceCollection into this collection in three steps: index the current entries
     * by id, apply each incoming entry, then soft-delete every indexed entry that no incoming
     * entry matched. Audit entries are only written when auditChanges is true.
     */
    public void updateFileSpaces(Logic logic, FileSpaceCollection newFileSpaceCollection, boolean auditChanges, AuditSession auditSession) {
        List<FileSpace> newFileSpaces = newFileSpaceCollection.getFileSpaces();

        //copy original file spaces for comparison
        Map<Long, FileSpace> originals = new HashMap<>();
        for (FileSpace fileSpace : fileSpaces) {
            // Entries without an id are never put in the index, so they can never be matched,
            // updated or marked deleted below.
            if (fileSpace.getId() != null) {
                originals.put(fileSpace.getId(), fileSpace);
            }
        }

        //deal with new and updated file systems
        for (FileSpace updated : newFileSpaces) {
            // An incoming entry with no id, or with an id that is not in the index, is treated as
            // new. If two incoming entries share an id, the first removes that id from the index,
            // so the second is added as new.
            FileSpace original = updated.getId() == null ? null : originals.get(updated.getId());
            if (original == null) {
                //new file space
                fileSpaces.add(updated);
                if (auditChanges) {
                    logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession), AuditTemplateType.FILE_SPACE_CREATED, name(updated));
                }
            } else {
                //updating old file space
                String name = name(original);
                // This is read before update runs because update may change the deletion flag. The
                // audit check below needs the old value to detect a change from live to deleted.
                boolean wasDeleted = original.isDeleted();
                Changes changes = original.update(updated);

                if (auditChanges && changes.hasChanged()) {
                    // Only a change from live to deleted is audited as a deletion. Any other
                    // change, including un-deleting, is logged as an update with the changed
                    // fields.
                    if ((!wasDeleted) && updated.isDeleted()) {
                        //deleting file space
                        auditDeletion(logic, original, auditSession);
                    } else {
                        logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession), AuditTemplateType.FILE_SPACE_UPDATED, name, changes.changedString());
                    }
                }
                // Removing the matched id leaves in the index only the originals absent from the
                // incoming list, which the next loop deletes.
                originals.remove(updated.getId());
            }
        }

        //check for deleted file spaces
        for (FileSpace deleted : originals.values()) {
            // Entries that are already deleted are skipped, so a repeated merge neither moves
            // their timestamp nor audits them again.
            if (!deleted.isDeleted()) {
                deleted.setDeletionTimeStamp(new Date());
                if (auditChanges) {
                    auditDeletion(logic, deleted, auditSession);
                }
            }
        }
    }

    /**
     * Uses the plain deletion template when getUsedOrReservedBytes returns 0. Otherwise it uses
     * the with-data template and passes the byte count as a second argument after the name, for
     * example a name plus 2048.
     */
    private static void auditDeletion(Logic logic, FileSpace deleted, AuditSession as) {
        long usedBytes = logic.getUsedOrReservedBytes(deleted);
        AuditTemplateType auditTemplateType = (usedBytes == 0) ? AuditTemplateType.FILE_SPACE_DELETED : AuditTemplateType.FILE_SPACE_DELETED_WITH_DATA;
        ArrayList<Object> args = new ArrayList<>();
        args.add(name(deleted));
        if (usedBytes != 0) {
            args.add(usedBytes);
        }
        logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(as), auditTemplateType, args.toArray());
    }

    /**
     * Audit label that joins category and path with a colon.
     */
    private static String name(FileSpace fs) {
        return fs.getCategory() + ":" + fs.getPath();
    }

    /**
     * @param category a {@link Filesystem.FileSpaceCategory} to match for consideration for selection
     * @param activeRequired true if only an active file space should be selected
     * @return the lowest-ordered matching file space in this collection, or null if none was found
     */
    public FileSpace findFirstFileSpace(Filesystem.FileSpaceCategory category, boolean activeRequired) {
        FileSpace candidate = null;

        for (FileSpace fs : fileSpaces) {
            // A result of compareTo greater than 0 means fs orders before the current candidate,
            // so the lowest entry wins and ties keep the earlier entry. category must be non-null
            // because equals is called on it.
            if ((!activeRequired || fs.isActive()) && category.equals(fs.getCategory()) && (candidate == null || candidate.compareTo(fs) > 0)) {
                candidate = fs;
            }
        }

        return candidate;
    }

    /**
     * @param category a {@link Filesystem.FileSpaceCategory} to match for consideration for selection
     * @return true if we have a {@link FileSpace} matching specified category
     */
    public boolean hasFileSpace(Filesystem.FileSpaceCategory category) {
        assert category != null;
        // Unlike findFirstFileSpace, this ignores whether the file space is active.
        for (FileSpace fs : fileSpaces) {
            if (category.equals(fs.getCategory())) return true;
        }
        return false;
    }

    public List<FileSpace> getFileSpaces() {
        return fileSpaces;
    }

    public FileSpace getReportsFileSpace() {
        return findFirstFileSpace(Filesystem.FileSpaceCategory.REPORTS, false);
    }

    public FileSpace getExportFileSpace() {
        return findFirstFileSpace(Filesystem.FileSpaceCategory.EXPORTS, false);
    }

    public FileSpace getReportAutoCopyFileSpace() {
        return findFirstFileSpace(Filesystem.FileSpaceCategory.REPORT_AUTO_COPY, true);
    }

    public FileSpace getFileSpaceWithPath(String path) {
        for (FileSpace fs : fileSpaces) {
            // Returns the first entry in list order whose path matches, or null if none does.
            if (StringUtil.areEqual(fs.getPath(), path)) return fs;
        }
        return null;
    }
}
