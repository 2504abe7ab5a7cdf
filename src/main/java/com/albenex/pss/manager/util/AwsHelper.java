/*
 * Builds AWS SDK S3 request objects from plain arguments for heads, gets, uploads, puts, listings,
 * deletes and bucket creation. It keeps no state, and no method sends anything; callers pass the
 * returned requests to their own S3 or transfer clients.
 */
package com.albenex.pss.manager.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

/**
 * Thin wrapper around the AWS SDK request builders.
 */
@SuppressWarnings("WeakerAccess")
public class AwsHelper {

    /**
     * The request asks for an object's metadata only, not its content.
     */
    public HeadObjectRequest headObjectRequest(final String bucket, final String key){
        return HeadObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build();
    }

    public CreateBucketRequest createBucketRequest(final String bucket){
        return CreateBucketRequest.builder().bucket(bucket).build();
    }

    /**
     * Wraps a bare key so it can be collected into the list that deleteObjectsRequest takes.
     */
    public ObjectIdentifier objectIdentifier(final String key){
        return ObjectIdentifier.builder().key(key).build();
    }

    /**
     * The end of the HTTP byte range is inclusive, so offset 10 with length 5 asks for bytes
     * 10-14, which is five bytes. With no length and offset 0, no range is set and the whole object
     * is fetched.
     */
    public GetObjectRequest objectRequest(final String bucket, final String key, final long offset, final Long length) {
        final GetObjectRequest.Builder requestBuilder = GetObjectRequest.builder()
                .bucket(bucket)
                .key(key);
        if (length != null) {
            // When a length is given, the range is set even for offset 0, so offset 0 with length
            // 100 asks for "bytes=0-99".
            requestBuilder.range(String.format("bytes=%d-%d", offset, (offset + length - 1)));
        } else if (offset > 0) {
            // With no length, the range is open-ended, so offset 10 reads from byte 10 to the end
            // of the object.
            requestBuilder.range(String.format("bytes=%d-", offset));
        }
        return requestBuilder.build();
    }

    public UploadRequest uploadRequest(final String bucket, final String key, final File file, final ChecksumAlgorithm checksumAlgorithm) {
        // The body is read from the file, and the checksum algorithm is set on the inner put
        // request that the upload carries.
        return UploadRequest.builder()
                .requestBody(AsyncRequestBody.fromFile(file))
                .putObjectRequest(req -> req
                        .bucket(bucket)
                        .key(key)
                        .checksumAlgorithm(checksumAlgorithm))
                .build();
    }

    public UploadRequest uploadRequest(final String bucket, final String key, final InputStream inputStream,
                                       final long size, final ExecutorService executor,
                                       final TransferListener transferListener,
                                       final ChecksumAlgorithm checksumAlgorithm) {
        // Here the stream must supply the stated size. The executor is passed to the SDK for
        // reading the stream, and the listener receives progress for this upload.
        return UploadRequest.builder()
                .requestBody(AsyncRequestBody.fromInputStream(inputStream, size, executor))
                .putObjectRequest(req -> req
                        .bucket(bucket)
                        .key(key)
                        .checksumAlgorithm(checksumAlgorithm))
                .addTransferListener(transferListener)
                .build();
    }

    /**
     * Only the target and checksum are set here, so the body must be supplied when the request is
     * sent.
     */
    public PutObjectRequest putObjectRequest(final String bucket, final String key, final ChecksumAlgorithm checksumAlgorithm) {
        return PutObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .checksumAlgorithm(checksumAlgorithm)
                .build();
    }

    public ListObjectsRequest listObjectsRequest(final String bucket, final String prefix, final String marker) {
        // Both optional values are null, so there is no key limit and no delimiter, and the
        // listing covers every key under the prefix, however deep.
        return listObjectsRequest(bucket, prefix, marker, null, null);
    }

    public ListObjectsRequest listObjectsRequest(final String bucket, final String prefix, final String marker, final boolean subDirs) {
        // subDirs true leaves the delimiter unset and lists keys at all depths, while false limits
        // the listing to the level directly under the prefix.
        return listObjectsRequest(bucket, prefix, marker, null, subDirs);
    }

    public ListObjectsRequest listObjectsRequest(final String bucket, final String prefix, final String marker, final Integer maxKeys, final Boolean subDirs) {
        final ListObjectsRequest.Builder builder = ListObjectsRequest.builder()
                .bucket(bucket)
                .prefix(prefix);
        // The marker pages a listing: S3 starts after this key, and null starts from the
        // beginning.
        if (marker != null) {
            builder.marker(marker);
        }
        if (maxKeys != null) {
            builder.maxKeys(maxKeys);
        }
        // make sure we are in the outer directory only!
        if (subDirs != null && !subDirs) {
            // With "/" as the delimiter, S3 returns deeper keys grouped as common prefixes instead
            // of listing them.
            builder.delimiter("/");
        }
        return builder.build();
    }

    public DeleteObjectsRequest deleteObjectsRequest(final String bucket, final ArrayList<ObjectIdentifier> keysToDelete){
        // Every identifier in the list is deleted in one batch request against the same bucket.
        return DeleteObjectsRequest.builder()
                .bucket(bucket)
                .delete(builder -> builder.objects(keysToDelete))
                .build();
    }

    public DeleteObjectRequest deleteObjectRequest(String bucket, String key) {
        return DeleteObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build();
    }

}
