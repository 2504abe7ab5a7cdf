package com.albenex.pss.manager.logic.ccvault.upload;

/**
 * The checksums a vault wants when an upload is completed, in the form of the mode that builds
 * them (for the evidence services a MultiFileCompleteAdto listing one checksum per file). It is
 * sent as the JSON body of the completion request; null means the mode sends none.
 */
public interface UploadCompletionChecksum {
}
