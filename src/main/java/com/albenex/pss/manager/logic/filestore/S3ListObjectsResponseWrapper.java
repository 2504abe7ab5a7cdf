package com.albenex.pss.manager.logic.filestore;

import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * One page of a bucket listing. The marker for the next page is the one S3 returns, or, when S3
 * returns none (listings without a delimiter), the last key of this page.
 */
public class S3ListObjectsResponseWrapper {

	private final List<S3ObjectWrapper> contents;
	private final Boolean truncated;
	private final String nextMarker;

	public S3ListObjectsResponseWrapper(List<S3ObjectWrapper> contents, Boolean truncated, String nextMarker) {
		this.contents = contents;
		this.truncated = truncated;
		this.nextMarker = nextMarker;
	}

	public static S3ListObjectsResponseWrapper of(ListObjectsResponse response) {
		List<S3ObjectWrapper> contents = new ArrayList<>();
		for (S3Object o : response.contents()) {
			contents.add(S3ObjectWrapper.of(o));
		}
		String marker = response.nextMarker();
		if (marker == null && !contents.isEmpty()) {
			marker = contents.get(contents.size() - 1).key();
		}
		return new S3ListObjectsResponseWrapper(contents, response.isTruncated(), marker);
	}

	public List<S3ObjectWrapper> contents() {
		return contents;
	}

	public Boolean isTruncated() {
		return truncated;
	}

	public String nextMarker() {
		return nextMarker;
	}
}
