package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertificateProvider;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;

/**
 * The client trust anchors (/api/settings/certificates/client-trust-anchor): the root
 * certificates this server trusts for client certificates, as PEM. They come from the central
 * manager's certificate configuration (TrustAnchorsManager), so they are only read here.
 */
@PssPermissionRequired(PssPermission.CLIENT_TRUST_ANCHOR_VIEW)
public class ClientTrustAnchorsResource extends PssSubResource {

    protected ClientTrustAnchorsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<X509TrustAnchorAdto> getTrustAnchors() {
        List<X509TrustAnchorAdto> result = new ArrayList<>();
        CertificateProvider provider = new CertificateProvider(StoredCertificateType.CLIENT_TRUST_ROOT,
                new PssDatabaseContextProviderImpl(getLogic()));
        for (StoredCertificate certificate : provider.getList()) {
            result.add(getLogic().certificateLogic().mkTrustAnchorAdto(certificate));
        }
        return result;
    }
}
