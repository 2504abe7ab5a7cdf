/*
 * Warns that storage for one file-space category has passed its threshold. Identity rests on the
 * category alone. The title key and description can be replaced through setters without changing
 * equality or hash, so an existing warning can be updated in place.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;
import java.util.Map;

public class FileStorageNearlyFullWarning extends AbstractWarning implements SystemWarning {
    
    private static final long serialVersionUID = 5828102245623067766L;
    
    private final FileSpaceCategory category;

    /**
     * Stored as a bare key and rendered without arguments on each getTitle call.
     */
    private Key            title;
    private MessageFormatArgs         description;

    public FileStorageNearlyFullWarning(FileSpaceCategory category, Key title, MessageFormatArgs description) {
        super(WarningCode.FILE_STORAGE_THRESHOLD_PASSED);
        this.category = category;
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        // The warning code is the same for every instance, so the hash varies only with category,
        // matching equals.
        return ObjectUtil.hashCode(getWarningCode(), category);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileStorageNearlyFullWarning && ((FileStorageNearlyFullWarning) o).category == category;
    }

    @Override
    public MessageFormatArgs getDescription() {
        return description;
    }

    public void setDescription(MessageFormatArgs description) {
        this.description = description;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title.noArgs();
    }

    public void setTitle(Key title) {
        this.title = title;
    }

    @SuppressWarnings("serial")
    @Override
    public List<String> getSuggestions() {

        return CollectionUtil.list(
                "Increase the max size of a file space.",
                "Create new file space");
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        // category.name() throws NullPointerException if the warning was built with a null
        // category.
        return WarningSemanticKey.withClassAndArgsOnly(this,
                Map.of("category", category.name()));
    }
    
}
