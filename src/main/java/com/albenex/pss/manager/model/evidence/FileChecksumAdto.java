package com.albenex.pss.manager.model.evidence;

/**
 * One file of a completed multi-file upload: its id, path and name in the upload, and its checksum.
 */
public class FileChecksumAdto {
	public String id;
	public String path;
	public String name;
	public ChecksumValueAdto checksum;
}
