/*
 * Describes a problem reading or writing a file space folder as a system warning. The constructor
 * copies the file space's id and category and builds the description once from the file space and
 * the validation result. The title and suggestions are chosen on every call from the result's
 * bad-path and bad-permissions flags. Equality and hashing use the id, the description and the
 * validation result, and the semantic key adds the category and the result's name and message.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Warning to tell the user that there might be a problem with one of the FileSpace folders
 * 
 * This will be generated if one of the Filespace folders can't be read or written to. This could
 * be because the folder has moved.
 */
public class FileSpaceWarning extends AbstractWarning implements SystemWarning {
    
    private static final long serialVersionUID = 1263425932698532777L;
    
    private final Long                         fileSpaceId;
    private final FileSpaceCategory            fileSpaceCategory;
    private final MessageFormatArgs            description;
    /**
     * Validation outcome: its result flags choose the title and suggestions, and its message ends
     * the description.
     */
    private final ValidationResult error;
    
    public FileSpaceWarning(FileSpace fileSpace, ValidationResult error) {
        
        super(WarningCode.FILE_SPACE_ERROR);
        fileSpaceId = fileSpace.getId();
        fileSpaceCategory = fileSpace.getCategory();
        // The error must be set before createDescription runs, because that method reads
        // error.getResultMessage(); swapping these two lines would dereference a null field.
        this.error = error;
        description = createDescription(fileSpace);
    }
    
    @Override
    public MessageFormatArgs getTitle() {
        // Bad path is tested before bad permissions, so a result with both flags set gets the
        // bad-path title. A result with neither flag falls back to the general title.
        if (isBadPath()) {
            return Key.FileSpaceWarningBadPathTitle.noArgs();
        }

        if (isBadPermissions()) {
            return Key.FileSpaceWarningBadPermissionsTitle.noArgs();
        }

        return Key.FileSpaceWarningTitle.noArgs();
    }
    
    private boolean isBadPath() {
        return error.getResult().isBadPath();
    }

    private boolean isBadPermissions() {
        return error.getResult().isBadPermissions();
    }
    
    private MessageFormatArgs createDescription(FileSpace fileSpace) {
        
        // Arguments in order are the path, the category text, the maximum size as byte text, a
        // localized Yes or No for read-only, and the validation message. The description is fixed
        // at construction, so later changes to the FileSpace do not show here.
        return Key.FileSpaceWarningDescription.addArgs(
                fileSpace.getPath(),
                fileSpace.getCategory().toString(),
                FormatUtil.bytesToString(fileSpace.getMaxBytes()),
                fileSpace.isReadOnly() ? Key.YesButtonText.noArgs() : Key.NoButtonText.noArgs(),
                error.getResultMessage());
    }
    
    @Override
    public MessageFormatArgs getDescription() {
        return description;
    }
    
    @Override
    public List<String> getSuggestions() {
        List<String> suggestions = new ArrayList<>();

        // Bad permissions yields four suggestions: this permission step first, then the three
        // shared ones below. A bad path alone yields only those three.
        if (isBadPermissions()) {
            suggestions.add("Update the permissions on the folder to allow the application to write to it, then restart the application.");
        }

        if (isBadPath() || isBadPermissions()) {
            suggestions.addAll(List.of(
                    "Check that this folder wasn't renamed or moved",
                    "(If this was a mapped network drive) check that the network drive is still available.",
                    "From the Settings &gt; Manager Settings menu option, edit the File Space to point to a different folder "
                            + "(<b>Note:</b> content already written to this File Space may be lost)"
                    ));
        } else {
            // Don't know what's going on so just fall back to editing the filespace.
            suggestions.add("Edit the File Space from the Settings &gt; Manager Settings menu option");
        }
        
        return suggestions;
    }
    
    @Override
    public int hashCode() {
        // Category is left out of both the hash and equals, so two warnings that differ only in
        // category are treated alike. The class is mixed into the hash alongside the three fields.
        return ObjectUtil.hashCode(this.getClass(), fileSpaceId, description, error);
    }
    
    @Override
    
    public boolean equals(Object val) {
        return val instanceof FileSpaceWarning &&
                ObjectUtil.areEqual(fileSpaceId, ((FileSpaceWarning) val).fileSpaceId) &&
                ObjectUtil.areEqual(description, ((FileSpaceWarning) val).description) &&
                ObjectUtil.areEqual(error, ((FileSpaceWarning) val).error);
    }
    
    @Override
    public boolean isMarkdown() {
        // Returns true, marking the text as markup; the suggestions above contain an escaped > and
        // a bold tag.
        return true;
    }

    @Override
    public WarningSemanticKey getSemanticKey() {
        // Map.of throws NullPointerException on a null value, so the id, the category and the
        // result message must all be non-null when this is called.
        return WarningSemanticKey.withClassAndArgsOnly(this,
                Map.of("filespaceId", fileSpaceId,
                        "filespaceCategory", fileSpaceCategory.name(),
                        "errorResult", error.getResult().name(),
                        "errorMsg", error.getResultMessage()));
    }
    
    @Override
    public String toString() {
        return "FileSpaceWarning{"
                + "\n\nfileSpaceId=" + fileSpaceId
                + "\nfileSpaceCategory=" + fileSpaceCategory
                + ",\ndescription=" + description
                + ",\nerror=" + error + "\n" + super.toString()
                + "\nHash=" + hashCode()
                + "\n}";
    }
}
