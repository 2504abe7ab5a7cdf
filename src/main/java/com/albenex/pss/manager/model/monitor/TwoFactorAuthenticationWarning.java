/*
 * Warns of a two-factor authentication problem under a given warning code. Title and description
 * are held as keys and rendered without arguments on each getter call. Equality and hash use the
 * warning code alone, so two instances with the same code count as one warning whatever keys they
 * hold.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

public class TwoFactorAuthenticationWarning extends AbstractWarning implements SystemWarning {
    private static final long serialVersionUID = -6451955726868813411L;
    private Key title;
    private Key description;
    
    public TwoFactorAuthenticationWarning(WarningCode warningCode, Key title, Key description) {
        super(warningCode);
        this.title = title;
        this.description = description;
    }
    
    @Override
    public int hashCode() {
        // Only the code feeds the hash, matching equals.
        return ObjectUtil.hashCode(getWarningCode());
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof TwoFactorAuthenticationWarning that) {
            return ObjectUtil.areEqual(that.getWarningCode(), this.getWarningCode());
        }
        return false;
    }
    
    @Override
    public MessageFormatArgs getDescription() {
        return description.noArgs();
    }

    /**
     * Replacing a key changes the displayed text but not the warning's identity.
     */
    public void setDescription(Key description) {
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
                "Invalid options for Key or password generation.",
                "Restart the service to try again.");
    }
}
