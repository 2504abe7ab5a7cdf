package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import java.util.List;

/**
 * Web API JSON for the outcome of one check of a grid worker's configuration: how it went and a
 * UI string key, with arguments for errors.
 */
public class GridWorkerStatusResultAdto {

    /** How a check went. */
    public enum Type {
        SUCCESS,
        WARNING,
        ERROR,
        UNCONFIGURED
    }

    public Type type;
    public String key;
    public List<String> args;

    public GridWorkerStatusResultAdto() {
    }

    public GridWorkerStatusResultAdto(Type type, String key, Object... args) {
        this.type = type;
        this.key = key;
        this.args = args == null || args.length == 0 ? null : StringUtil.stringizeArray(args);
    }
}
