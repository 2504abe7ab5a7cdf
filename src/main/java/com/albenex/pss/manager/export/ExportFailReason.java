package com.albenex.pss.manager.export;

/**
 * Why an export failed. The PP_ reasons are failures while post-processing footage received from
 * a site.
 */
public enum ExportFailReason {
    CANNOT_WRITE,
    NO_SPACE,
    OUTPUT_FILE_EXISTS,
    VDS_UPLOAD_ERROR,
    FILESPACE_UNAVAILABLE,
    CANNOT_GET_FILE_LOCK,
    DELETED,
    FAIL_IN_PREVIOUS_SESSION,
    PP_IO,
    PP_MISSING_FILE,
    PP_FILE_WRONG_SIZE,
    PP_FILESPACE_BROKEN,
    PP_FILESPACE_FULL
}
