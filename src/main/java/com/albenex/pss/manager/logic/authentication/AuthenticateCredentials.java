package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.Credentials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a login presents: the user's credentials with the two-factor code and agreement
 * confirmation, and, for single sign-on logins, what the identity provider said about the user
 * (display name, group roles, groups for auto provisioning, the provider's token).
 */
public class AuthenticateCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Credentials credentials;

    private final String tfaCode;

    private boolean userAgreementConfirmed;

    /** True for logins (single sign-on, re-checks) that do not ask for a two-factor code. */
    private final boolean loginMethodSkipsTfa;

    private String oAuthName;

    private Map<String, GroupRole> groupRoles = Collections.emptyMap();

    private List<String> autoProvisioningOAuthGroups = new ArrayList<>();

    private transient OAuth2UserToken userToken;

    private String requestedUrl;

    private String loginUrlCode;

    public AuthenticateCredentials(Credentials credentials, String tfaCode, boolean userAgreementConfirmed, boolean loginMethodSkipsTfa) {
        this.credentials = credentials;
        this.tfaCode = tfaCode;
        this.userAgreementConfirmed = userAgreementConfirmed;
        this.loginMethodSkipsTfa = loginMethodSkipsTfa;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public String getTfaCode() {
        return tfaCode;
    }

    public boolean isUserAgreementConfirmed() {
        return userAgreementConfirmed;
    }

    public void setUserAgreementConfirmed(boolean userAgreementConfirmed) {
        this.userAgreementConfirmed = userAgreementConfirmed;
    }

    public boolean getLoginMethodSkipsTfa() {
        return loginMethodSkipsTfa;
    }

    public String getoAuthName() {
        return oAuthName;
    }

    public void setoAuthName(String oAuthName) {
        this.oAuthName = oAuthName;
    }

    public Map<String, GroupRole> getGroupRoles() {
        return groupRoles;
    }

    public void setGroupRoles(Map<String, GroupRole> groupRoles) {
        this.groupRoles = groupRoles == null ? Collections.emptyMap() : groupRoles;
    }

    public List<String> getAutoProvisioningOAuthGroups() {
        return autoProvisioningOAuthGroups;
    }

    public void setAutoProvisioningOAuthGroups(List<String> autoProvisioningOAuthGroups) {
        this.autoProvisioningOAuthGroups = autoProvisioningOAuthGroups == null ? new ArrayList<>() : autoProvisioningOAuthGroups;
    }

    public OAuth2UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(OAuth2UserToken userToken) {
        this.userToken = userToken;
    }

    /** The page the user asked for, to return to after an e-mailed login confirmation. */
    public String getRequestedUrl() {
        return requestedUrl;
    }

    public void setRequestedUrl(String requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    public String getLoginUrlCode() {
        return loginUrlCode;
    }

    public void setLoginUrlCode(String loginUrlCode) {
        this.loginUrlCode = loginUrlCode;
    }

    /**
     * With details, the provider name and groups are included; the password never is.
     */
    public String toString(boolean details) {
        StringBuilder sb = new StringBuilder("AuthenticateCredentials[user=");
        sb.append(credentials == null ? null : credentials.getUsername());
        if (details) {
            sb.append(", name=").append(oAuthName)
                    .append(", groupRoles=").append(groupRoles.keySet())
                    .append(", groups=").append(autoProvisioningOAuthGroups);
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
