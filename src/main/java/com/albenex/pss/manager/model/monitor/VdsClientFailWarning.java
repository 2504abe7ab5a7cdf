/*
 * Signals a failed client connection, using fixed title and description keys under one warning
 * code. Every instance equals every other and shares one constant hash, so a hash-based set holds
 * at most one. Its semantic key is built from the class alone.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.List;

public class VdsClientFailWarning extends AbstractWarning implements SystemWarning {

    private static final long serialVersionUID = 1L;

    public VdsClientFailWarning() {
        super(WarningCode.CVM_CONNECTION_FAIL);
    }

    @Override
    public MessageFormatArgs getTitle() {
        return Key.VdsClientFailWarningTitle.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription() {
        return Key.VdsClientFailWarningDescription.noArgs();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VdsClientFailWarning;
    }

    @Override
    public int hashCode() {
        // Any constant keeps the hash consistent with equals, because all instances are equal.
        return 4388439;
    }

    @SuppressWarnings("serial")
    @Override
    public List<String> getSuggestions() {
	return null;
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        return WarningSemanticKey.withClassOnly(this);
    }
}
