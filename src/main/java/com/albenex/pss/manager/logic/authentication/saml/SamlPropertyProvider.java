/*
 * Derives a realm's SP entity id (its metadata URL) and its ACS URL from the web server URI, with
 * the realm id URL-encoded into the path.
 */
package com.albenex.pss.manager.logic.authentication.saml;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.WebServerController;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SamlPropertyProvider {

    private final Logic logic;

    public SamlPropertyProvider(Logic logic) {
        this.logic = logic;
    }

    public SamlRealmProperties get(String realmId) {
        final WebServerController webServerController = this.logic.getWebServerController();
        // Example: the realm id "my realm" encodes to "my+realm", which gives the paths
        // /api/account/saml/my+realm/metadata and /api/account/saml/my+realm/acs.
        final String urlEncodedRealmId = URLEncoder.encode(realmId, StandardCharsets.UTF_8);
        return new SamlRealmProperties(
                webServerController.getServerUri("/api/account/saml/" + urlEncodedRealmId + "/metadata"),
                webServerController.getServerUri("/api/account/saml/" + urlEncodedRealmId + "/acs")
        );
    }
}
