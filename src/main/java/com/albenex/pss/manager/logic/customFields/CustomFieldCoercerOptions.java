package com.albenex.pss.manager.logic.customFields;

/**
 * Options of a CustomFieldCoercer.
 */
public class CustomFieldCoercerOptions {
    private boolean vaultValueFormat;

    /**
     * True when source values come in the form a vault sends them: an enumeration value is then
     * given by its label, which is matched against the labels of the target field's values as well
     * as their ids.
     */
    public CustomFieldCoercerOptions setVaultValueFormat(boolean vaultValueFormat) {
        this.vaultValueFormat = vaultValueFormat;
        return this;
    }

    public boolean isVaultValueFormat() {
        return vaultValueFormat;
    }
}
