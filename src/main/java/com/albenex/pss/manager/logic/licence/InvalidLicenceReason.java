package com.albenex.pss.manager.logic.licence;

/**
 * Why a licence file was refused at import.
 */
public enum InvalidLicenceReason {
    INVALID_FILE,
    FILE_TOO_LARGE,
    ALREADY_USED,
    ID_ALREADY_IMPORTED,
    ALREADY_IMPORTED
}
