/*
 * Carries warning text reported for a remote site account, always under the general warning code.
 * The title and description strings are wrapped into localized keys on each call, with the account
 * identifier placed before the title. Equality uses the title and the account and leaves the
 * description out.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteWarning extends AbstractWarning implements SystemWarning {
    
    private static final long serialVersionUID = 557352090816674404L;

    private final String title;
    private final String description;
    private final VdsSiteAccount vdsSiteAccount;
    
    public RemoteWarning(String title, String description, VdsSiteAccount vdsSiteAccount) {
        super(WarningCode.GENERAL);
        this. title = title;
        this.description = description;
        this.vdsSiteAccount = vdsSiteAccount;
    }

    @Override
    public MessageFormatArgs getTitle() {
        // vdsSiteAccount must be non-null here and in hashCode, equals and the semantic key, since
        // each of them dereferences or stores it.
        return Key.RemoteWarningTitle.addArgs(vdsSiteAccount.getIdentifier(), title);
    }

    @Override
    public MessageFormatArgs getDescription() {
        return Key.RemoteWarningDescription.addArgs(description);
    }
    
    public VdsSiteAccount getVdsSiteAccount() {
        return vdsSiteAccount;
    }
    
    @Override
    public List<String> getSuggestions() {
        return new ArrayList<>();
    }
        
    @Override
    public int hashCode() {
        // Title and account feed the hash, matching the two fields that equals compares. Both must
        // be non-null for this call.
        return getClass().hashCode() * 13 + title.hashCode() + vdsSiteAccount.hashCode();
    }
    
    @Override
    public boolean equals(Object val) {
        if (val instanceof RemoteWarning other) {
            return StringUtil.areEqual(title, other.title) &&
                    vdsSiteAccount.equals(other.vdsSiteAccount);
        }
        return false;
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        return WarningSemanticKey.withClassAndArgsOnly(this,
                Map.of("title", title,
                        "vdsSiteAccount", vdsSiteAccount));
    }
}
