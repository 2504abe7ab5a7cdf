/*
 * Wraps a Jetty request: the constructor hooks listeners that record response headers, cancel the
 * abort timer and free request data on completion, and keep large transfers alive while bytes
 * flow. Configure the request with the setters, then call send once, then wait on the future. Send
 * picks a timeout mode and attaches the body from getContentProvider, which subclasses feed
 * through getRequestData and freeRequestData. Its response listener either buffers the reply or
 * streams a 2xx body into the content storer, then completes the future.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.util.ListMap;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.CompletableResponseListener;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.internal.HttpContentResponse;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.thread.Scheduler;

/**
 * Wraps a Jetty Request and provides a way for large file uploads to be rate
 * limited.
 * <br/>
 * Call send(maxResponseSize), then wait on getCompletableFuture() for the reply.
 */
public abstract class HttpRequest {
	private static final Log LOG = Log.makeLog();
	private static final HttpConnectionRateLimiter DEFAULT_RATE_LIMITER = new UnlimitedHttpConnectionRateLimiter();
	/**
	 * Normal requests get this plus expectedRequestTimeMs as a total limit, e.g. 45000 + 15000 =
	 * 60000 ms. Large requests instead use it as an idle window.
	 */
	private static final int SOCKET_READ_TIMEOUT_MS = 45000;
	private boolean posted = false;
	protected final Request request;
	protected final VdsHttpClient httpClient;
	private final Scheduler scheduler;
	private CompletableResponseListener completableResponseListener;
	private CompletableFuture<ContentResponse> completableFuture;
	/**
	 * Filled by the response header listener; getResponseCookies reads its Set-Cookie entries.
	 */
	private ListMap<String, String> responseHeaders = new ListMap<>();
	private Progress dataReadProgress;
	private boolean dontExpireDuringBigRequest;
	private int expectedRequestTimeMs;
	private HttpConnectionRateLimiter rateLimiter = DEFAULT_RATE_LIMITER;
	private int priority = 10;
	/**
	 * Holds the pending abort task so each restart can cancel the previous one and completion can
	 * cancel the last.
	 */
	private final AtomicReference<Scheduler.Task> taskRef = new AtomicReference<>();
	private WritableByteChannel contentStorer;
	private Throwable contentStorerError;

	protected HttpRequest(VdsHttpClient httpClient, String uri, HttpMethod m) {
            this.request = httpClient.newRequest(URI.create(uri));
            this.httpClient = httpClient;
            scheduler = httpClient.getScheduler();
            request.method(m);
            request.onResponseHeader((response, field) -> {
                    responseHeaders.put(field.getName(), field.getValue());
                    return true;
            });
            // Cancelling here stops a timer scheduled during the transfer from aborting an
            // exchange that is already over.
            request.onComplete(result -> {
                    Scheduler.Task task = taskRef.get(); 
                    if (task!= null)   // kill outgoing timer
                        task.cancel();
                    freeRequestData();  // release request data once the exchange is over
            });
            // Every response chunk pushes the idle deadline back.
            request.onResponseContent((r, c) -> {
                    if (dontExpireDuringBigRequest) {
                        restartBigRequestTimer();
                    }
            });

            // Every uploaded chunk pushes the idle deadline back as well, so slow rate-limited
            // uploads do not expire.
            request.onRequestContent((r, c) -> {
                    if (dontExpireDuringBigRequest) {
                            restartBigRequestTimer();
                    }
            });

            // Created up front so callers can get the future before send is called.
            completableFuture = new CompletableFuture<>();
	}

	public void abort(Throwable e) {
		request.abort(e);
	}

	public abstract void setTransportVersion(int requestedVersion) throws IOException;

	public void setRateLimiter(HttpConnectionRateLimiter rateLimiter) {
		this.rateLimiter = rateLimiter;
	}

	public void setDataReadProgress(Progress progress) {
		this.dataReadProgress = progress;
	}

	public void setContentStorer(WritableByteChannel contentStorer) {
		this.contentStorer = contentStorer;
	}

	public boolean hasContentStorer() {
		return contentStorer != null;
	}

	public Throwable getContentStorerError() {
		return contentStorerError;
	}

	public void setContentIsLarge() {
		dontExpireDuringBigRequest = true;
	}

	public void setExpectedRequestTimeMs(int expectedRequestTimeMs) {
		this.expectedRequestTimeMs = expectedRequestTimeMs;
	}

	public String getUri() {
        return request.getURI().toString();
    }

	public List<String> getResponseCookies () {
		return responseHeaders.get("Set-Cookie");
	}

	public void send(int maxResponseLen) throws IOException {
		// A second send throws IOException, because posted is set after the first one.
		checkPosted(false);
		if (dontExpireDuringBigRequest) {
			restartBigRequestTimer();
		} else {
			request.timeout(SOCKET_READ_TIMEOUT_MS + expectedRequestTimeMs, TimeUnit.MILLISECONDS);
		}
		// Null means the request goes without a body.
		Request.Content cp = getContentProvider();
		if (cp != null) {
			request.body(cp);
		}
		completableResponseListener = new CompletableResponseListener(request, maxResponseLen) {
			@Override
			public void onHeaders(Response response) {
				// When a storer is set and the status is 2xx, the buffering listener's header
				// handling is skipped and the body goes to the storer instead.
				if (contentStorer == null || response.getStatus() < 200 || response.getStatus() > 299) {
					super.onHeaders(response);
				}
			}

			@Override
			public void onContent(Response response, ByteBuffer content) {
				if (contentStorer != null && response.getStatus() >= 200 && response.getStatus() <= 299) {
					try {
						contentStorer.write(content);
					} catch (Throwable throwable) {
						contentStorerError = throwable;
					}
				} else {
					super.onContent(response, content);
				}
			}

			@Override
			public void onComplete(Result result) {
				// The superclass runs first so its own bookkeeping is done before the future is
				// completed.
				super.onComplete(result);
				if (result.isFailed()) {
					completableFuture.completeExceptionally(result.getFailure());
					return;
				}
				try {
					// The buffered bytes, media type and encoding are wrapped into the response
					// handed to waiters.
					completableFuture.complete(new HttpContentResponse(result.getResponse(), getContent(), getMediaType(), getEncoding()));
				} catch (Exception e) {
					completableFuture.completeExceptionally(e);
				}
			}
		};
		request.send(completableResponseListener);
		posted = true;
	}

	/**
	 * Each call replaces the pending task with a fresh one set SOCKET_READ_TIMEOUT_MS ahead. With
	 * chunks every 10 s it never fires, but 45 s of silence aborts with a TimeoutException.
	 */
	private void restartBigRequestTimer() {
		Scheduler scheduler = httpClient.getScheduler();
		Scheduler.Task task = taskRef.get();
		if (task != null) {
			task.cancel();
		}
		task = scheduler.schedule(() -> {
			request.abort(new TimeoutException("Total timeout elapsed") );
		}, HttpRequest.SOCKET_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		taskRef.set(task);
	}

	public CompletableFuture<ContentResponse> getCompletableFuture() {
		return completableFuture;
	}

	public ListMap<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	private void checkPosted(boolean expectedVal) throws IOException {
		if (posted != expectedVal) {
			String err = String.format("CheckPosted: expected %s, actual=%s", expectedVal, posted);
			LOG.error(err);
			throw new IOException(err);
		}
    }


	/*Handling of http sessions*/
	public void setCookies(List<String> cookies) {
		if (cookies != null)
			for (String cookie : cookies) {
				// Keeps only the name=value part: "SID=abc; Path=/" gives name "SID" and value
				// "abc".
				String sessionCookie = cookie.split(";", 2)[0];
				String[] sessionCookieParts = sessionCookie.split("=", 2);
				HttpCookie httpCookie = new HttpCookie(sessionCookieParts[0], sessionCookieParts[1]);
				request.cookie(org.eclipse.jetty.http.HttpCookie.from(httpCookie));
			}
	}

	public void addHeader(String header, String data) {
		request.headers(headers -> headers.add(header, data));
	}

	/**
	 * Hook run from the completion listener; does nothing by default.
	 */
	protected void freeRequestData() {

	}

	/**
	 * Returning null means no body is sent.
	 */
	protected InputStream getRequestData() throws IOException {
		return null;
	}

	protected Request.Content getContentProvider() throws IOException {
    	InputStream requestData = getRequestData();
		if (requestData != null) {
			// Only stream bodies go through the rate limiter, priority and progress set on this
			// request. The limiter is unlimited unless setRateLimiter replaced it.
			return new RateLimitedContent(requestData, rateLimiter, priority, dataReadProgress, scheduler);
		}
		return null;
	}
}
