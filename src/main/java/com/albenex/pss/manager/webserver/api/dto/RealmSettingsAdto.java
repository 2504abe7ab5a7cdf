/*
 * Copies a RealmSettings model into a flat API object and converts the nested OAuth2 and SAML
 * settings into their own API objects. When summaryOnly is set, construction stops after the
 * identity, status and nested-settings fields. Otherwise it also copies the passthrough,
 * local-auth, site and group-membership fields, and parses the realm's CA certificates into
 * certificate detail entries. A certificate parsing error is logged and does not stop
 * construction.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealmSettingsAdto {

    private static final Log LOG = Log.makeLog();

    public String identifier;
    public String previousIdentifier;
    public RealmSettings.RealmAuthType authType;
    public String name;
    public Boolean enabled;
    public Boolean autoSetGroupMembership;
    public String passthroughLoginMatcher;
    public String passthroughLoginUsername;
    public Boolean useLocalAuth;
    public List<String> siteIdentifiers;
    public OAuth2SettingsAdto oAuth2Settings;
    public SamlSettingsAdto samlSettings;
    public RealmSettings.RealmVisibilityType visibilityType;
    public boolean usePassthroughLoginMatcher;
    public List<CertificateDetailsAdto> certificateDetails;
    public String caCertificateErrorMsg;

    public RealmSettingsAdto(RealmSettings realm, Map<Long, PssRole> roles, boolean summaryOnly) {
        this.authType = realm.authType;
        this.visibilityType = realm.visibilityType;
        this.identifier = realm.identifier;
        // Starts with the same value as identifier, so the two differ only if one of them is
        // changed after construction.
        this.previousIdentifier = realm.identifier;
        this.name = realm.name;
        this.enabled = realm.enabled;
        this.caCertificateErrorMsg = realm.caCertificateErrorMsg;
        if (realm.oAuth2Settings != null) {
            this.oAuth2Settings = new OAuth2SettingsAdto(realm.oAuth2Settings, roles);
        }
        if (realm.samlSettings != null) {
            this.samlSettings = new SamlSettingsAdto(realm.samlSettings);
        }
        // With summaryOnly true, every field below stays null, usePassthroughLoginMatcher stays
        // false because it is a primitive, and certificateDetails stays null.
        if (summaryOnly) {
            return;
        }
        // Otherwise add more details
        this.passthroughLoginMatcher = realm.passthroughLoginMatcher;
        this.passthroughLoginUsername = realm.passthroughLoginUsername;
        this.useLocalAuth = realm.useLocalAuth;
        this.siteIdentifiers = realm.siteIdentifiers;
        this.usePassthroughLoginMatcher = realm.usePassthroughLoginMatcher;
        this.autoSetGroupMembership = realm.autoSetGroupMembership;
        // The list is created only when the realm has CA certificates, so a null or empty
        // certificate collection leaves certificateDetails null rather than empty.
        if (!CollectionUtil.isEmpty(realm.caCertificates)) {
            try {
                this.certificateDetails = new ArrayList<>();
                for (X509Certificate ca : realm.parseCaCertificates()) {
                    CertificateDetailsAdto certificateDetailsAdto = new CertificateDetailsAdto();
                    // Every entry built here is marked UNCHANGED.
                    certificateDetailsAdto.clientCertificateStatus = ListenAddressConfigAdto.CertificateStatus.UNCHANGED;
                    certificateDetailsAdto.clientCertificateDetails = SSLUtil.getCertificateDetails(ca);
                    this.certificateDetails.add(certificateDetailsAdto);
                }
            } catch (GeneralSecurityException e) {
                LOG.error(e, "There was an error getting the certificate details of %s", realm.identifier);
            }
        }
    }
}
