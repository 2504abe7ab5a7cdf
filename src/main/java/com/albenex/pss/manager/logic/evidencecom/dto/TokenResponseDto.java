package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * An OAuth2 token response: the bearer token and its lifetime in seconds.
 */
public class TokenResponseDto {
    public String access_token;
    public String token_type;
    public long expires_in;
}
