/*
 * Licence record of id, creation date, licensee, scope, grant and issuer; once it is deserialized,
 * fixupAfterDeserialize fills in the grant's implicit grants.
 */
package com.albenex.pss.manager.model.licence;

import java.util.Date;

public class PssLicence {
    public String id;
    public Date creationDate;
    public PssLicenceLicensee licensee;
    public PssLicenceScope scope;
    public PssLicenceGrant grant;
    public String issuedBy;

    public void fixupAfterDeserialize() {
        // A licence without a grant is left unchanged.
        if (null != grant) {
            grant.applyImplicitGrants();
        }
    }
}
