/*
 * Reads files from a remote grid filespace over HTTP with the Jetty client. The constructor builds
 * a files base URL from the worker's core grid URI, "/api/gridfs/" and the given path. Each
 * operation appends the file name to that URL and sends the request through newRequest, which adds
 * the worker's Authorization header. fileExists and getLength send HEAD requests, and read sends a
 * GET whose body is streamed back to the caller. Unsuccessful statuses become
 * GridFileSpaceException, whose ErrorMeaning getExceptionMeaning hands to callers.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.URIUtil;

public class FileStoreGridDriver implements FileStoreDriver {
	private static final Log LOG = Log.makeLog();
	/**
	 * Carries the HTTP status in its message and an ErrorMeaning named by the server's
	 * X-Error-Meaning response header.
	 */
	public static class GridFileSpaceException extends IOException {
		private static final long serialVersionUID = -12862047505520121L;
		ErrorMeaning em;
		public GridFileSpaceException(String message,Response resp) {
			super(message+": "+resp.getStatus());
			// The header value must spell an ErrorMeaning constant. When the header is absent, em
			// stays null and falls back to FS_BROKEN below.
			String hdr = resp.getHeaders().get("X-Error-Meaning");
			if (hdr!=null) {
				em = ErrorMeaning.valueOf(hdr);
			}
			if (em==null) {
				em = ErrorMeaning.FS_BROKEN;
			}
		}
	}
	
	private final HttpClient client;
	private final int writeBufferSize;
	private final String baseUri;
	private final String authHdr;
	/**
	 * Not final because a trailing slash may be appended after it is first computed.
	 */
	private String filesBaseUri;
	
	public FileStoreGridDriver(HttpClient httpClient, WorkerConfig workerConfig, String path, int writeBufferSize) throws IOException {
		this.client = httpClient;
		this.writeBufferSize = writeBufferSize;
		baseUri = URIUtil.addPaths(workerConfig.coreGridWebUri,URIUtil.addPaths("/api/gridfs/", path));
		authHdr = workerConfig.authHeader;
		filesBaseUri = URIUtil.addPaths(baseUri,"files");
		// The trailing slash keeps the name as its own path segment: "a.bin" becomes
		// ".../files/a.bin" rather than ".../filesa.bin".
		if (!filesBaseUri.endsWith("/")) {
			filesBaseUri = filesBaseUri+"/";
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean fileExists(String name) throws IOException {
		// The name is concatenated onto the base URL as given.
		String url = filesBaseUri + name;
		LOG.info("fileExists %s",url);
		Request req = newRequest(url);
		req.method(HttpMethod.HEAD);
		try {
			// The blocking send returns only once the whole response has arrived.
			ContentResponse resp = req.send();
			switch(resp.getStatus()) {
			case HttpStatus.OK_200:
			case HttpStatus.NO_CONTENT_204:
				return true;
			default:
				GridFileSpaceException gfse = new GridFileSpaceException("Failed to check existence of "+name, resp);
				// Only NO_SUCH_FILE means "absent". Any other meaning, including the FS_BROKEN
				// default when the server sends no header, is thrown.
				if (gfse.em==ErrorMeaning.NO_SUCH_FILE) {	
					return false;
				}
				throw gfse;
			}
		} catch(InterruptedException | TimeoutException | ExecutionException e) {
			throw new IOException("error accessing file "+name,e);
		}
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean subDirs, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException {
		throw new IOException("walk tree not implemented");
	}

	@Override
	public boolean isEmpty() throws IOException {
		throw new IOException("isEmpty not implemented");
	}

	@Override
	public long getLength(String name) throws IOException {
		String url = filesBaseUri + name;
		LOG.info("getLength %s",url);
		Request req = newRequest(url);
		req.method(HttpMethod.HEAD);
		try {
			ContentResponse resp = req.send();
			switch(resp.getStatus()) {
			case HttpStatus.OK_200:
				// The length of a 200 response is taken from the Content-Length header of the HEAD
				// reply.
				String lenStr = resp.getHeaders().get(HttpHeader.CONTENT_LENGTH);
				if (lenStr==null) {
					throw new IOException("no content length in response");
				}
				try {
					return Long.parseLong(lenStr);
				} catch(Throwable t) {
					throw new IOException("invalid content length "+lenStr+" in response");
				}
			// A 204 response is taken as an empty file, so the result is 0 without reading any
			// header.
			case HttpStatus.NO_CONTENT_204:
				return 0;
			default:
				throw new GridFileSpaceException("Can't get length of "+name, resp);
			}
		} catch(InterruptedException | TimeoutException | ExecutionException e) {
			throw new IOException("error accessing file "+name,e);
		}	
	}

	@Override
	public long getBytesPerCluster() throws IOException {
		throw new IOException("read media not implemented");
	}

	@Override
	public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException {
		throw new FileStoreValidationException(ValidationResult.Result.ERR_ACCESSING, "check root exists not implemented");
	}

	@Override
	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	@Override
	public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException {
		if (forcePlaintext) {
			throw new IOException("Plaintext read from grid filespace not supported");
		}
		// For example, name "a.bin", offset 100 and length 50 give
		// ".../files/a.bin?offset=100&len=50". A null length leaves out the len parameter.
		String url = filesBaseUri+name+"?offset="+offset + (length!=null ? "&len="+length : "");
		LOG.info("Read %s",url);
		Request req = newRequest(url);
		req.method(HttpMethod.GET);
		// The listener exposes the response body as an InputStream, so the content is consumed as
		// it arrives instead of being buffered whole.
		InputStreamResponseListener responseListener = new InputStreamResponseListener();
		try {
			req.send(responseListener);
			// Waits up to 10 seconds for the response. A timeout surfaces as TimeoutException and
			// is wrapped in the catch below.
			Response resp = responseListener.get(10,TimeUnit.SECONDS);
			if (resp==null) {
				LOG.info("Read %s null response",url);
				throw new IOException("Failed to read "+name);
			}
			LOG.info("Read %s result %s",url,resp.getStatus());
			switch(resp.getStatus()) {
			case HttpStatus.OK_200:
			case HttpStatus.NO_CONTENT_204:
				return responseListener.getInputStream();
			default:
				throw new GridFileSpaceException("Can't read "+name, resp);
			}
		} catch(InterruptedException | TimeoutException | ExecutionException e) {
			throw new IOException("error reading "+name,e);
		} finally {
			// releases the response stream if it was not handed out to the caller
			IoUtil.close(responseListener.getInputStream());
		}
	}

	@Override
	public MediaServerStream readMedia(String name) throws IOException {
		throw new IOException("read media not implemented");
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException {
		throw new IOException("write not implemented");
	}

	@Override
	public void delete(String name, boolean isDirectory) throws IOException {
		throw new IOException("delete not implemented");
	}

	@Override
	public void cleanupEmptyDirectories() throws IOException {
		throw new IOException("cleanup not implemented");
	}

	/**
	 * Always true for this driver.
	 */
	@Override
	public boolean fileCopyVerificationRequired() {
		return true;
	}

	@Override
	public File getDirectAccessFile(String name) throws IOException {
		// Always null, as there is no local file behind a grid name.
		return null;
	}

	/**
	 * Exceptions not raised by this driver, such as those wrapping Jetty failures, are classed as
	 * FS_BROKEN.
	 */
	@Override
	public ErrorMeaning getExceptionMeaning(IOException e) {
		if (e instanceof GridFileSpaceException) {
			return ((GridFileSpaceException)e).em;
		}
		return ErrorMeaning.FS_BROKEN;
	}

	/**
	 * Every request built here carries the worker's Authorization header.
	 */
	private Request newRequest(String path) {
		return client.newRequest(path).headers(h->{
			h.add("Authorization", authHdr);
		});
	}

	
}
