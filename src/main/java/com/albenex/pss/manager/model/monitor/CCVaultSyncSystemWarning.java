/*
 * A monitor warning for CCVault sync errors, created with code CCVAULT_SYNC_ERROR. Its title is a
 * fixed bundle key, and its description is the message arguments passed to the constructor.
 * Equality and hashing use only the warning code, so any two instances are equal whatever their
 * error.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.List;

/**
 * Warning on CCVault sync problems
 */
public class CCVaultSyncSystemWarning extends AbstractWarning {
    private static final long serialVersionUID = -1091097794749415418L;
    
    /**
     * Returned unchanged as the description and ignored by equals and hashCode.
     */
    private final UiBundle.MessageFormatArgs error;

    public CCVaultSyncSystemWarning(UiBundle.MessageFormatArgs error) {
        super(Warning.WarningCode.CCVAULT_SYNC_ERROR);
        this.error = error;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return UiBundle.Key.CCVaultSyncSystemWarningTitle.noArgs();
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return error;
    }

    @Override
    public List<String> getSuggestions() {
        return Collections.singletonList("Retry synchronizing with CCVault at a later time");
    }
    
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getWarningCode());
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof CCVaultSyncSystemWarning && ObjectUtil.areEqual(((CCVaultSyncSystemWarning)o).getWarningCode(), getWarningCode());
    }

}
