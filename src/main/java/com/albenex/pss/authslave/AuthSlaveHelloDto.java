/*
 * First message from the child, carrying the token the manager generated.
 */
package com.albenex.pss.authslave;

public class AuthSlaveHelloDto {
    public String authToken;

    public AuthSlaveHelloDto(String authToken) {
        this.authToken = authToken;
    }

    protected AuthSlaveHelloDto() {
    }
}
