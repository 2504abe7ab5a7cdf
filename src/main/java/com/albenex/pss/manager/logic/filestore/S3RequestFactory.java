/*
 * Answers the RangeReader calls of the media streams for one bucket. getLength sends a HEAD
 * request and read sends a ranged GET, both built by AwsHelper. SDK failures become IOExceptions
 * that name the key.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.util.AwsHelper;

import java.io.IOException;
import java.io.InputStream;

import software.amazon.awssdk.core.exception.SdkException;

/**
 * Makes the ranged reads of the S3 media streams for one bucket. Names are full object keys.
 */
public class S3RequestFactory implements FileStoreDriverMediaServerStream.RangeReader {

	private final S3ClientWrapper client;
	private final AwsHelper awsHelper;
	private final String bucketName;

	public S3RequestFactory(S3ClientWrapper client, AwsHelper awsHelper, String bucketName) {
		this.client = client;
		this.awsHelper = awsHelper;
		this.bucketName = bucketName;
	}

	@Override
	public long getLength(String s3Name) throws IOException {
		try {
			// Only the content length from the HEAD response is used; no object body is fetched.
			return client.headObject(awsHelper.headObjectRequest(bucketName, s3Name)).contentLength();
		} catch (SdkException e) {
			throw new IOException("Failed to get length of " + s3Name + ": " + e.getMessage(), e);
		}
	}

	@Override
	public InputStream read(String s3Name, long offset, Long length) throws IOException {
		try {
			// The offset and length go to the request as given, and the caller must close the
			// returned stream.
			return client.getObject(awsHelper.objectRequest(bucketName, s3Name, offset, length));
		} catch (SdkException e) {
			throw new IOException("Failed to read " + s3Name + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return "S3 " + bucketName;
	}
}
