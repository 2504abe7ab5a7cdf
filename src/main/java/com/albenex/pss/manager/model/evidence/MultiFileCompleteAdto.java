package com.albenex.pss.manager.model.evidence;

import java.util.ArrayList;

import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;

/**
 * The body of an evidence service upload completion: one checksum per uploaded file (a JSON array).
 */
public class MultiFileCompleteAdto extends ArrayList<FileChecksumAdto> implements UploadCompletionChecksum {
	private static final long serialVersionUID = 1L;
}
