package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the bas event.
 */
public class BasEventAdto {

    public String did;
    public String username;
    public long timestamp;
    public String text;
    public int type;
}
