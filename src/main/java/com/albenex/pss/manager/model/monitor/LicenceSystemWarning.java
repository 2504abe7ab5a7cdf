/*
 * Licence warning at HIGH level whose title and description keys are chosen by the caller. Every
 * instance equals every other and hashes by its class, so a warning built with other keys is
 * treated as the one already raised, which lets it replace or clear that warning whatever its
 * text.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

/**
 * Raised while the licence is expiring, expired or breached (LicenceLogic keeps at most one).
 */
public class LicenceSystemWarning extends AbstractWarning implements SystemWarning {
    private static final long serialVersionUID = 1L;
    private final Key title;
    private final Key description;

    public LicenceSystemWarning(Key title, Key description) {
        // LICENCE_EXPIRED is used as the code whatever licence state the keys describe.
        super(WarningCode.LICENCE_EXPIRED, WarningLevel.HIGH);
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        // Hashing by class matches equals, which accepts any instance, so all instances hash
        // alike.
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LicenceSystemWarning;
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
                "Check the licence details on the licence page.",
                "Contact your supplier to renew or extend the licence.");
    }
}
