package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

/**
 * Raised when the computer analysis service cannot be started. At most one exists: title and description
 * play no part in identity, so a warning built with null keys clears the raised one.
 */
public class CompAnalysisStartupFailWarning extends AbstractWarning implements SystemWarning {
    private static final long serialVersionUID = 1L;
    private final Key title;
    private final Key description;

    public CompAnalysisStartupFailWarning(Key title, Key description) {
        super(WarningCode.COMPUTER_ANALYSIS_STARTUP_FAILED);
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompAnalysisStartupFailWarning;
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
                "Check the computer analysis settings and credentials.",
                "Restart the service to try again.");
    }
}
