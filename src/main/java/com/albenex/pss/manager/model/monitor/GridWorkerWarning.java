package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

/**
 * A problem with the grid's workers. At most one exists per warning code: title and description play no part
 * in identity, so a warning built with null keys clears the raised one.
 */
public class GridWorkerWarning extends AbstractWarning implements SystemWarning {
    private static final long serialVersionUID = 1L;
    private final Key title;
    private final Key description;

    public GridWorkerWarning(WarningCode warningCode, Key title, Key description) {
        super(warningCode);
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getWarningCode());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GridWorkerWarning that && ObjectUtil.areEqual(that.getWarningCode(), getWarningCode());
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription() {
        return description.noArgs();
    }

    @Override
    public List<String> getSuggestions() {
        return CollectionUtil.list(
                "Check the grid status page for the workers concerned.",
                "Restart the affected grid workers.");
    }
}
