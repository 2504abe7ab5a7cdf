package com.albenex.pss.manager.logic.auror.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * An event as the API returns it: its id, its site and the files added to it.
 */
public class EventDto {
    public String id;
    public String siteId;
    public List<FileReferenceDto> files = new ArrayList<>();

    @Override
    public String toString() {
        return "EventDto [id=" + id + ", siteId=" + siteId + ", files=" + files + "]";
    }
}
