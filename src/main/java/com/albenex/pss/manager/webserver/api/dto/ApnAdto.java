/*
 * Carries an APN's mobile country and network codes, access point name and user as public fields.
 * A fixed marker replaces the password, so the stored password is never copied.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.Apn;

public class ApnAdto {
    
    public long id;
    public String mcc;
    public String mnc;
    public String apn;
    public String user;
    @JsonRedact
    public String password;
    
    public ApnAdto() {
        
    }
    
    public ApnAdto(final Apn aApn) {
        id = aApn.getId();
        mcc = aApn.getMobileCountryCode();
        mnc = aApn.getMobileNetworkCode();
        apn = aApn.getApn();
        user = aApn.getUserName();
        // The real password never leaves the Apn here; clients receive this fixed marker string
        // instead.
        password = "-(noChange)-";
    }
}
