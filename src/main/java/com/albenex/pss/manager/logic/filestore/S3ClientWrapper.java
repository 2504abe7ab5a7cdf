/*
 * Thin pass-through over the SDK's synchronous S3 client. Each method forwards one request
 * unchanged, and SDK exceptions reach the caller unchecked; S3RequestFactory, for example, catches
 * SdkException and rethrows it as IOException. One instance owns the client, and close shuts it
 * down.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.InputStream;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * The S3 calls the file store makes, over the SDK's synchronous client.
 */
public class S3ClientWrapper implements AutoCloseable {

	private final S3Client client;

	public S3ClientWrapper(S3Client client) {
		this.client = client;
	}

	public HeadObjectResponse headObject(HeadObjectRequest request) {
		return client.headObject(request);
	}

	/**
	 * Returns one page only. The wrapper fills in the last key as the next marker when S3 gives
	 * none, so a caller can page by passing that marker back while the result is truncated.
	 */
	public S3ListObjectsResponseWrapper listObjects(ListObjectsRequest request) {
		return S3ListObjectsResponseWrapper.of(client.listObjects(request));
	}

	public void createBucket(CreateBucketRequest request) {
		client.createBucket(request);
	}

	/**
	 * The returned stream keeps its HTTP connection until it is closed, so the caller must close
	 * it.
	 */
	public InputStream getObject(GetObjectRequest request) {
		return client.getObject(request);
	}

	public void putObject(PutObjectRequest request, RequestBody body) {
		client.putObject(request, body);
	}

	public void deleteObjects(DeleteObjectsRequest request) {
		client.deleteObjects(request);
	}

	public void deleteObject(DeleteObjectRequest request) {
		client.deleteObject(request);
	}

	/**
	 * Closes the underlying SDK client; the wrapper must not be used afterwards.
	 */
	@Override
	public void close() {
		client.close();
	}
}
