package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the api key options.
 */
public class ApiKeyOptionsAdto {

    public List<String> apiKeyRoles;
    public List<String> roles;
}
