package com.albenex.pss.manager.model.evidence;

/**
 * The checksum of one uploaded file as the evidence service takes it on completion.
 */
public class ChecksumValueAdto {
	public String sha256;
}
