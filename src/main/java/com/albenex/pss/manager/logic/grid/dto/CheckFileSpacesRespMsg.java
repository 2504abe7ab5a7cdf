package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;

import java.util.ArrayList;
import java.util.List;

/**
 * A worker's answer to CHECK_FILE_SPACES_REQ: the request id and the file spaces the worker
 * cannot use, each with the status its check found.
 */
public class CheckFileSpacesRespMsg {
    public int id;
    public List<FileSpaceAdto> brokenFileSpaces = new ArrayList<>();
}
