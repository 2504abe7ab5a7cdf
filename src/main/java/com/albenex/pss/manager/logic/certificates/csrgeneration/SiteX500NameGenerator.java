package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The subject of a site's certificate: the site name as common name, the organisation parts, and
 * the site's basestation id as user id.
 */
public class SiteX500NameGenerator extends X500NameGenerator {

    private final String basestationUuid;

    private final String siteName;

    public SiteX500NameGenerator(X500NamePartProvider x500NamePartProvider, String basestationUuid, String siteName) {
        super(x500NamePartProvider);
        this.basestationUuid = basestationUuid;
        this.siteName = siteName;
    }

    @Override
    public Map<String, String> generate() {
        Map<String, String> x500Name = new HashMap<>();
        x500Name.put("CN", siteName);
        addCommonComponents(x500Name);
        x500Name.put("UID", basestationUuid);
        return x500Name;
    }
}
