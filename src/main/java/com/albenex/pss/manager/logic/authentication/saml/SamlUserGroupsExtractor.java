/*
 * Collects group names from the SAML attributes whose name matches groupName, ignoring case.
 */
package com.albenex.pss.manager.logic.authentication.saml;

import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.pac4j.saml.credentials.SAML2AuthenticationCredentials;

public class SamlUserGroupsExtractor {

    public List<String> getFromCredentialsForRealm(String groupName, SAML2AuthenticationCredentials credentials) {
        // All values of every matching attribute are kept in order and empty values are dropped.
        // If no attribute matches, the list is empty.
        return credentials.getAttributes().stream()
                          .filter(attribute -> StringUtil.areEqualIgnoringCase(attribute.getName(), groupName))
                          .flatMap(attribute -> attribute.getAttributeValues().stream())
                          .filter(StringUtil::isNotEmpty)
                          .toList();
    }

}
