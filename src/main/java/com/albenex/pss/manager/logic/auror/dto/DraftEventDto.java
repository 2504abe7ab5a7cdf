package com.albenex.pss.manager.logic.auror.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A draft event: sent to create it, and answered with the event's id. The fields are those the
 * session needs to find the event again (its id and site) and the files added to it.
 */
public class DraftEventDto {
    public String id;
    public String siteId;
    public List<FileReferenceDto> files = new ArrayList<>();

    @Override
    public String toString() {
        return "DraftEventDto [id=" + id + ", siteId=" + siteId + ", files=" + files + "]";
    }
}
