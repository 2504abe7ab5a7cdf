/*
 * Holds a client's id and secret and turns them into the form fields of a client-credentials token
 * request.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import org.eclipse.jetty.util.Fields;

/**
 * An OAuth2 client-credentials token request.
 */
public class TokenRequestDto {
    public final String client_id;
    public final String client_secret;

    public TokenRequestDto(String client_id, String client_secret) {
        this.client_id = client_id;
        this.client_secret = client_secret;
    }

    /** The request as form fields. */
    public Fields asFields() {
        Fields fields = new Fields();
        // The grant type is fixed here, so only the two credentials differ between requests.
        fields.add("grant_type", "client_credentials");
        fields.add("client_id", client_id);
        fields.add("client_secret", client_secret);
        return fields;
    }
}
