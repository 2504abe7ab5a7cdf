package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

/**
 * Raised when the site secret cannot be fetched from the central manager at start-up (the start-up hook
 * script then runs without it). At most one exists.
 */
public class VdsSiteSecretWarning extends AbstractWarning implements SystemWarning {
    private static final long serialVersionUID = 1L;

    public VdsSiteSecretWarning() {
        super(WarningCode.VDS_SITE_SECRET);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VdsSiteSecretWarning;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return UiBundle.Key.VdsSiteSecretWarningTitle.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription() {
        return UiBundle.Key.VdsSiteSecretWarningDescription.noArgs();
    }

    @Override
    public List<String> getSuggestions() {
        return CollectionUtil.list(
                "Check the connection to the central manager.",
                "Restart the service to try again.");
    }
}
