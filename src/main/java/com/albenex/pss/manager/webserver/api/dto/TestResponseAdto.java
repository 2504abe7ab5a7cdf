package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON answering a connection test (mail server, export target...): whether it worked,
 * and the error when it did not.
 */
public class TestResponseAdto {

    public boolean success;
    public String message;

    public TestResponseAdto() {
    }

    public TestResponseAdto(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
