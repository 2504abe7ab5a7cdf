package com.albenex.pss.manager.logic.certificates.connectioninfo;

import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.util.jose.JwsJson;

import java.util.List;

/**
 * What a client needs to trust this server when it connects through a given address: the address
 * and the server's trust roots, signed (as JWS) with the server's signing certificates.
 */
public class ConnectionInfo extends JwsJson {

    public String url;

    public List<X509TrustAnchorAdto> trustRoots;

    public ConnectionInfo() {
        super(1);
    }

    public ConnectionInfo(String url, List<X509TrustAnchorAdto> trustRoots) {
        this();
        this.url = url;
        this.trustRoots = trustRoots;
    }
}
