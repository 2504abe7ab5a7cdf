package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.filesystem.Filesystem;

/**
 * Web API JSON for a file space: where it is, what it stores, the state it was set to and the
 * status its last check found.
 */
public class FileSpaceAdto {

    /** The state an administrator puts a file space in. */
    public enum FileSpaceState {
        /** In use. */
        ONLINE,
        /** Not available. */
        OFFLINE,
        /** Read-only: kept for what it holds, nothing new is written. */
        OBSOLETE,
        /** Being emptied into other file spaces. */
        EVACUATE
    }

    public Long id;
    public String name;
    public Filesystem.FileSpaceCategory category;
    public String path;
    public String containerName;
    public FileContainer.FileContainerType containerType;
    public FileSpaceState state;
    public FileSpaceStatus status;
    public String statusDetail;

    public FileSpaceAdto() {
    }

    /** The file space as named in messages: its name and, when known, its path. */
    public String getFileSpaceDescription() {
        if (path == null || path.isEmpty()) {
            return name;
        }
        return (containerName == null ? "" : containerName + ":") + path + (name == null ? "" : " (" + name + ")");
    }
}
