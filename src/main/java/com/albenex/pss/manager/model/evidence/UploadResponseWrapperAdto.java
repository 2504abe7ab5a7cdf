package com.albenex.pss.manager.model.evidence;

/**
 * The evidence service's upload answer wrapped in an envelope (the form the recordings upload falls back to when
 * the answer is not a bare UploadLinksResponseAdto).
 */
public class UploadResponseWrapperAdto {
	public UploadLinksResponseAdto upload;
}
