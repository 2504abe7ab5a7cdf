package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON answering an agent's registration: the protocol features this server offers.
 */
public class RegisterResponseAdto {

    public ApiInterfaceVersion interfaceVersion = new ApiInterfaceVersion();

    public RegisterResponseAdto() {
    }
}
