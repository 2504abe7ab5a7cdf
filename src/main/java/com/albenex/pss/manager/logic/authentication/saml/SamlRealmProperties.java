/*
 * Pairs a realm's SP entity id with its assertion consumer URL.
 */
package com.albenex.pss.manager.logic.authentication.saml;

public record SamlRealmProperties(String entityId, String acsUrl) {}
