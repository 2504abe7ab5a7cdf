/*
 * JWS JSON container for a licence that adds plain-string metadata; the constructor always passes
 * 1 to JwsJson.
 */
package com.albenex.pss.manager.model.licence;

import com.albenex.pss.util.jose.JwsJson;

public class PssLicenceEnvelope extends JwsJson {
    public String licenceId;

    public String createdBy;
    public String createdDate;
    public String licensee;
    public String expiryDate;
    public String notes;

    public String extra;

    public PssLicenceEnvelope() {
        super(1);
    }
}
