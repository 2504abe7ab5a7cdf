package com.albenex.pss.manager.logic.auror.dto;

/**
 * The answer to the client authentication check: the status code the API reports for the
 * client's credentials.
 */
public class CheckClientAuthenticationResponseDto {
    public Integer statusCode;

    @Override
    public String toString() {
        return "CheckClientAuthenticationResponseDto [statusCode=" + statusCode + "]";
    }
}
