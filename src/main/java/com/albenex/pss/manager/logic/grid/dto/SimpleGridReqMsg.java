package com.albenex.pss.manager.logic.grid.dto;

/**
 * A request from the core that carries only an id, which the worker copies into its response
 * (CHECK_FILE_SPACES_REQ, CHECK_CORE_GRID_WEB_URI_REQ).
 */
public class SimpleGridReqMsg {
    public int id;

    public SimpleGridReqMsg() {
    }

    public SimpleGridReqMsg(int id) {
        this.id = id;
    }
}
