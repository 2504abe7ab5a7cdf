package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

/**
 * The file spaces could not be set up (for example a storage folder could not be made), reported
 * with the FILE_SPACE_DIR_ERROR connection error code.
 */
public class InitFileSpaceError extends ServerConnectionException {

    private static final long serialVersionUID = 1L;

    public InitFileSpaceError(String message) {
        super(ConErr.FILE_SPACE_DIR_ERROR, message);
    }
}
