/*
 * A monitor warning for failed CCVault uploads, created with code CCVAULT_UPLOAD_FAIL. Its title
 * is a fixed bundle key, and its description is the message arguments passed to the constructor.
 * Equality and hashing use only the warning code, so any two instances are equal whatever their
 * error.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.List;

/**
 * Warning on CCVault upload problems
 */
public class CCVaultUploadSystemWarning extends AbstractWarning {
    private static final long serialVersionUID = -1051223725357117728L;
    
    /**
     * Returned unchanged as the description and ignored by equals and hashCode.
     */
    private final UiBundle.MessageFormatArgs error;

    public CCVaultUploadSystemWarning(UiBundle.MessageFormatArgs error) {
        super(Warning.WarningCode.CCVAULT_UPLOAD_FAIL);
        this.error = error;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return UiBundle.Key.CCVaultUploadSystemWarningTitle.noArgs();
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return error;
    }

    @Override
    public List<String> getSuggestions() {
        return Collections.singletonList("Retry the upload");
    }
    
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getWarningCode());
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof CCVaultUploadSystemWarning && ObjectUtil.areEqual(((CCVaultUploadSystemWarning)o).getWarningCode(), getWarningCode());
    }

}
