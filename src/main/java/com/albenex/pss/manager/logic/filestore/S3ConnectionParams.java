package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileContainer;

import java.net.URI;
import java.util.Locale;

import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;

/**
 * How to reach the bucket of an S3 file space: endpoint, credentials, bucket, the key prefix of
 * the file space inside the bucket, and the checksum to send with uploads.
 */
public class S3ConnectionParams {

	/**
	 * Region used for S3-compatible stores whose endpoint names no region.
	 */
	public static final String DEFAULT_REGION = "us-east-1";

	public final String endpoint;
	public final boolean https;
	public final String region;
	public final String key;
	public final String secret;
	public final String bucketName;
	/**
	 * Empty, or a prefix ending with '/'.
	 */
	public final String pathInBucket;
	public final ChecksumAlgorithm checksumAlgorithm;

	public S3ConnectionParams(String endpoint, boolean https, String key, String secret, String bucketName, String pathInBucket, ChecksumAlgorithm checksumAlgorithm) {
		this.endpoint = endpoint;
		this.https = https;
		this.region = getRegionFromEndpoint(endpoint);
		this.key = key;
		this.secret = secret;
		this.bucketName = bucketName;
		String p = pathInBucket == null ? "" : pathInBucket.replace('\\', '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		if (!p.isEmpty() && !p.endsWith("/")) {
			p = p + "/";
		}
		this.pathInBucket = p;
		this.checksumAlgorithm = checksumAlgorithm;
	}

	/**
	 * Parameters for a file space stored in the container under path.
	 */
	public static S3ConnectionParams fromContainer(FileContainer container, String path) {
		ChecksumAlgorithm checksum = container.getChecksumType() == FileContainer.ObjectStorageChecksumType.SHA256 ? ChecksumAlgorithm.SHA256 : ChecksumAlgorithm.CRC32;
		return new S3ConnectionParams(container.getEndpoint(), container.isHttps(), container.getKey(), container.getSecret(), container.getBucketName(), path, checksum);
	}

	/**
	 * The endpoint as a URI, with the scheme added when the endpoint has none.
	 */
	public URI getEndpointUri() {
		String e = endpoint.trim();
		if (!e.contains("://")) {
			e = (https ? "https://" : "http://") + e;
		}
		return URI.create(e);
	}

	/**
	 * The region named by an AWS endpoint ("s3.eu-west-2.amazonaws.com" or
	 * "s3-eu-west-2.amazonaws.com"; "s3.amazonaws.com" is us-east-1), DEFAULT_REGION for other
	 * S3-compatible hosts, or null when the endpoint is not a valid host.
	 */
	public static String getRegionFromEndpoint(String endpoint) {
		if (endpoint == null || endpoint.trim().isEmpty()) {
			return null;
		}
		String host;
		try {
			String e = endpoint.trim();
			URI uri = URI.create(e.contains("://") ? e : "https://" + e);
			host = uri.getHost();
		} catch (IllegalArgumentException ex) {
			return null;
		}
		if (host == null || host.isEmpty()) {
			return null;
		}
		host = host.toLowerCase(Locale.ROOT);
		if (!host.endsWith(".amazonaws.com")) {
			return DEFAULT_REGION;
		}
		String[] parts = host.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.equals("s3") || part.equals("s3-fips") || part.equals("s3-accelerate")) {
				String next = i + 1 < parts.length ? parts[i + 1] : null;
				if (next == null || next.equals("amazonaws") || next.equals("dualstack") && i + 2 < parts.length && parts[i + 2].equals("amazonaws")) {
					return DEFAULT_REGION;
				}
				return next.equals("dualstack") ? parts[i + 2] : next;
			}
			if (part.startsWith("s3-")) {
				return part.substring(3);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "S3 " + endpoint + " " + bucketName + "/" + pathInBucket;
	}
}
