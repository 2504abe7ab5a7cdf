/*
 * Uploads one chunk of a file to the URL, with the HTTP method and headers carried by the chunk,
 * streaming the body from the chunk provider. The request can be cancelled through the aborter.
 * Exceptions thrown while building the request and failed responses both reach the handler as a
 * failed result.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.KeyValue;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;

import org.eclipse.jetty.client.InputStreamRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class UploadServiceImpl extends ServiceBase implements UploadService {

	public UploadServiceImpl(CCVaultHttpClient client) {
		super(client);
	}

	@Override
	public void uploadFileChunk(
			Chunk chunk,
			CCVaultLogic.ChunkProvider chunkProvider,
			RequestAborter aborter,
			ResultHandler<Void> result) {
		try {
			// The chunk stream is only opened when the client calls the producer; getLength is
			// overridden so the request reports the chunk's declared length, which a plain input
			// stream cannot supply.
			CCVaultHttpClient.Producer<Request.Content> producer = () -> new InputStreamRequestContent(chunkProvider.openChunk()) {
				@Override
				public long getLength() {
					return chunk.length;
				}
			};

			// Stays null when the chunk carries no headers.
			HttpFields.Mutable headers = null;
			if (chunk.headers != null) {
				headers = HttpFields.build();
				for (KeyValue header : chunk.headers) {
					headers.add(header.key, header.value);
				}
			}

			// The chunk's method enum is converted to Jetty's HttpMethod by its constant name.
			client.clientRequest(
					HttpMethod.fromString(chunk.method.name()),
					chunk.url,
					producer,
					"application/octet-stream",
					headers,
					null,
					true,
					aborter,
					res -> {
						if (res.failed()) {
							result.handle(AsyncResult.failedResult(res.cause()));
							return;
						}

						result.handle(AsyncResult.succeededResult());
					});

		} catch (Exception e) {
			result.handle(AsyncResult.failedResult(e));
		}
	}
}
