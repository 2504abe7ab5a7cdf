/*
 * Copies the key and size of one listed S3 object into plain fields.
 */
package com.albenex.pss.manager.logic.filestore;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * One object of a bucket listing.
 */
public class S3ObjectWrapper {

	private final String key;
	private final long size;

	public S3ObjectWrapper(String key, long size) {
		this.key = key;
		this.size = size;
	}

	public static S3ObjectWrapper of(S3Object object) {
		// A missing size in the listing becomes 0 instead of failing on unboxing.
		return new S3ObjectWrapper(object.key(), object.size() == null ? 0 : object.size());
	}

	public String key() {
		return key;
	}

	public long size() {
		return size;
	}
}
