package com.albenex.pss.manager.logic.export;

import jakarta.ws.rs.core.StreamingOutput;

/**
 * What a client gets to download for an export: the content (written when the response is sent)
 * and the file name to offer it under.
 */
public record DownloadExportResult(StreamingOutput file, String attachmentName) {
}
