package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.util.StringUtil;

import java.util.Map;

/**
 * Base of the generators of certificate subject names (as BCStyle attribute name to value). The
 * common part is the organisation and organisational unit.
 */
public abstract class X500NameGenerator {

    protected final X500NamePartProvider x500NamePartProvider;

    protected X500NameGenerator(X500NamePartProvider x500NamePartProvider) {
        this.x500NamePartProvider = x500NamePartProvider;
    }

    public abstract Map<String, String> generate();

    /** Adds O and, when there is one, OU. */
    protected void addCommonComponents(Map<String, String> x500Name) {
        String o = x500NamePartProvider.getX500Organisation();
        if (!StringUtil.isEmpty(o)) {
            x500Name.put("O", o);
        }
        String ou = x500NamePartProvider.getX500OrganisationalUnit();
        if (!StringUtil.isEmpty(ou)) {
            x500Name.put("OU", ou);
        }
    }
}
