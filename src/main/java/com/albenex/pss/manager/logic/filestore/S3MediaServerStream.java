package com.albenex.pss.manager.logic.filestore;

import java.util.concurrent.Executor;

/**
 * Media stream over one S3 object, read with ranged GET requests.
 */
public class S3MediaServerStream extends FileStoreDriverMediaServerStream {

	public S3MediaServerStream(S3RequestFactory requestFactory, Executor executor, String s3Name) {
		super(requestFactory, s3Name, executor, "s3:" + requestFactory + "/" + s3Name);
	}
}
