/*
 * Sends key-management and encrypt/decrypt requests to a single KMS host as JSON POSTs over one
 * shared Jetty HttpClient, building each request with CryptoRequestBuilder and the stored
 * credentials. Every public operation takes the same path: build the request, send it through
 * executeRequest, and count it a success only when the status is 200 and the JSON body's BatchItem
 * carries a ResultStatus of "success". Values such as key identifiers and ciphertext are then read
 * from the ResponsePayload entries by valueFrom. Failures and the checked exceptions of the call
 * are returned as failed result objects, not thrown.
 */
package com.albenex.pss.manager.logic.encryption.service;

import com.albenex.pss.manager.logic.encryption.service.credentials.KmsUsernamePasswordCredentials;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.CryptoConfig;
import com.albenex.pss.manager.logic.encryption.service.request.CryptoRequestBuilder;
import com.albenex.pss.manager.logic.encryption.service.request.DownstreamKmsRequest;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Communicates with the Kryptus KMS for key management, encrypt & decrypt.
 */
public class KryptusKmsService implements KmsService {

	private static final Log LOG = Log.makeLog();
	/**
	 * Used here only for parsing, and pretty printing affects output alone, so it has no effect on
	 * any result.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	
	private final KmsUsernamePasswordCredentials credentials;
	private final CryptoConfig config;
	/**
	 * Gates only the info and warn helpers below; LOG.error calls are always written.
	 */
	private boolean debugLogging = false;
	private final HttpClient httpClient;
	private final String host;

	public KryptusKmsService(String host, KmsUsernamePasswordCredentials credentials, CryptoConfig config) throws IOException {
		// Convenience constructor that takes the client from HttpUtil; the IOException it declares
		// can only come from that call.
		this(host, credentials, config, HttpUtil.getHttpClient());
	}

	public KryptusKmsService(String host, KmsUsernamePasswordCredentials credentials, CryptoConfig config, HttpClient httpClient) {
		this.credentials = credentials;
		this.host = host;
		this.config = config;
		this.httpClient = httpClient;
	}

	private void log(String message, Object... args) {
		if (debugLogging)
			LOG.info(message, args);
	}
	
	private void warn(String message, Object... args) {
		if (debugLogging)
			LOG.warn(message, args);
	}
	
	@Override
	public KryptusKmsService setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
		return this;
	}

	@Override
	public KeyOperationResult createNewKey() {
		try {
			// The new-key request is built from the crypto config and the current time before the
			// credentials are attached.
			DownstreamKmsRequest request = CryptoRequestBuilder.newSymmetricKeyRequest(config, DateUtil.getNow()).withCredentials(credentials).build();
			log("Performing an encryption key creation request to %s -> %s", host, request);
			var response = executeRequest(request);
			// Both checks are needed because a 200 response can still carry a non-success
			// ResultStatus, which falls through to the failure path.
			if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
				// valueFrom returns an empty string when there is no BatchItem or the payload is
				// empty, and null when UniqueIdentifier is missing.
				String keyId = valueFrom(response.getContentAsString(), "UniqueIdentifier");
				if (! StringUtil.isEmpty(keyId)) {
					return KmsService.KeyOperationResult.succeeded(keyId);
				} else {
					// After this error the method falls through to the generic failure, whose
					// message reports status 200.
					LOG.error("Downstream call did not explicitly fail, but we got a null/empty key");
				}
			}
			warn("Create key request failed\nCode: %s", response.getStatus());
			return KmsService.KeyOperationResult.failed("Downstream call failed with " + response.getStatus());
		} catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
			LOG.error(e, "Create key request failed:\n%s", e.getMessage());
			return KmsService.KeyOperationResult.failed("An exception occurred: " + e.getMessage());
		}
	}

	@Override
	public KeyOperationResult activateKey(String uuid) {
		try {
			DownstreamKmsRequest request = CryptoRequestBuilder.newActivate(uuid).withCredentials(credentials).build();
			log("Performing an encryption key activation request to %s -> %s", host, request);
			var response = executeRequest(request);
			if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
				// The success result echoes the caller's uuid; nothing is read from the response
				// body.
				return KmsService.KeyOperationResult.succeeded(uuid);
			}
			warn("Activate key request failed\nCode: %s", response.getStatus());
			return KmsService.KeyOperationResult.failed("Key creation failed with code " + response.getStatus());
		} catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
			LOG.error(e, "Activate key request failed:\n%s", e.getMessage());
			return KmsService.KeyOperationResult.failed("An exception occurred during key activation; " + e.getMessage());
		}
	}

	@Override
	public KeyOperationResult revokeAndDestroyKey(String uuid) {
		try {
			DownstreamKmsRequest request = CryptoRequestBuilder.newRevokeAndDestroy(uuid).withCredentials(credentials).build();
			log("Performing an encryption key revoke and destroy request to %s -> %s", host, request);
			var response = executeRequest(request);
			// Same success test as the other operations: status 200 plus a "success" ResultStatus
			// in the body.
			if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
				return KmsService.KeyOperationResult.succeeded(uuid);
			}
			warn("Revoke and destroy key request failed\nCode: %s", response.getStatus());
			return KmsService.KeyOperationResult.failed("Revoke and destroy key failed with code " + response.getStatus());
		} catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
			LOG.error(e, "Revoke and destroy key request failed:\n%s", e.getMessage());
			return KmsService.KeyOperationResult.failed("An exception occurred during key revoke and destroy; " + e.getMessage());
		}
	}

	@Override
	public KeyOperationResult revokeKey(String uuid) {
		try {
			DownstreamKmsRequest request = CryptoRequestBuilder.newRevoke(uuid).withCredentials(credentials).build();
			log("Performing an encryption key revoke request to %s -> %s", host, request);
			var response = executeRequest(request);
			if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
				return KmsService.KeyOperationResult.succeeded(uuid);
			}
			warn("Revoke key request failed\nCode: %s", response.getStatus());
			return KmsService.KeyOperationResult.failed("Revoke key failed with code " + response.getStatus());
		} catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
			LOG.error(e, "Revoke key request failed:\n%s", e.getMessage());
			return KmsService.KeyOperationResult.failed("An exception occurred during key revoke; " + e.getMessage());
		}
	}

	/**
	 * Check whether a given response's content indicates 'success'.
	 * The response content is expected to be json; the ResultStatus inside its BatchItem is checked for 'success'.
	 * @param content A JSON string response received from the KMS
	 * @return whether the operation succeeded
	 */
	private boolean responseIndicatesSuccess(String content) {
		// Expects a top-level object whose "value" array holds an item tagged "BatchItem", whose
		// own "value" array holds an item tagged "ResultStatus".
		try {
			JsonElement res = GSON.fromJson(content, JsonElement.class);
			JsonArray values = res.getAsJsonObject().getAsJsonArray("value");
			Optional<JsonArray> batchItems = findBatchItemsPart(values);
			// No BatchItem at all counts as failure.
			if (batchItems.isEmpty())
				return false;
			// Lambdas cannot assign to local variables, so the match is stored in an
			// AtomicReference; if several ResultStatus items appear, the last one wins.
			AtomicReference<String> resultStatus = new AtomicReference<>();
			batchItems.get().forEach(item -> {
				if (item.getAsJsonObject().get("tag").getAsString().equals("ResultStatus")) {
					resultStatus.set(item.getAsJsonObject().get("value").getAsString());
				}
			});
			// The comparison ignores case, so "Success" and "SUCCESS" both pass.
			return resultStatus.get().equalsIgnoreCase("success");
		} catch (IllegalStateException notTheExpectedJson) {
			LOG.error(notTheExpectedJson, "Result was NOT JSON in the expected format");
			return false;
		}
	}

	/**
	 * Find a specific key from the json payload the KMS returned in its response.
	 * Returns empty string if there is no batch item or an empty payload, null if the tag is not found.
	 * @param content - JSON payload from KMS
	 * @param searchTag - we will be looking for JSON like { "tag": "ResponsePayload", "value": [ { "tag": "key", "value": "something" }]}
	 * @return - 'something' from inside the example JSON, empty string if there is no payload, or null if the tag is not found
	 */
	private String valueFrom(String content, String searchTag) {
		// Example: for
		// {"value":[{"tag":"BatchItem","value":[{"tag":"ResponsePayload","value":[{"tag":"Data","value":"0a1b"}]}]}]}
		// with searchTag "Data", this returns "0a1b".
		try {
			JsonElement res = GSON.fromJson(content, JsonElement.class);
			JsonArray values = res.getAsJsonObject().getAsJsonArray("value");
			Optional<JsonArray> batchItems = findBatchItemsPart(values);
			if (batchItems.isEmpty()) {
				return "";
			}            
			// If more than one ResponsePayload item appears, the last one seen is the one
			// searched.
			AtomicReference<JsonArray> responsePayload = new AtomicReference<>();
			batchItems.get().forEach(item -> {
				if (item.getAsJsonObject().get("tag").getAsString().equals("ResponsePayload")) {
					responsePayload.set(item.getAsJsonObject().get("value").getAsJsonArray());
				}
			});
			// An empty payload array returns "" without searching for the tag.
			if (responsePayload.get() == null || responsePayload.get().isEmpty()) {
				return "";
			}
			AtomicReference<String> data = new AtomicReference<>();
			responsePayload.get().forEach(item -> {
				if (item.getAsJsonObject().get("tag").getAsString().equals(searchTag)) {
					data.set(item.getAsJsonObject().get("value").getAsString());
				}
			});
			// Null when no payload item carries searchTag; if the tag repeats, the last value
			// wins.
			return data.get();
		} catch (IllegalStateException notTheExpectedJSon) {
			LOG.error(notTheExpectedJSon, "Likely JSON parsing error");
			return "";
		}
	}

	/**
	 * Scans only the top-level items and returns the value array of the last one tagged
	 * "BatchItem", or an empty Optional when there is none.
	 */
	private Optional<JsonArray> findBatchItemsPart(JsonArray values) {
		AtomicReference<JsonArray> batchItems = new AtomicReference<>();
		values.forEach(item -> {
			if (item.getAsJsonObject().get("tag").getAsString().equals("BatchItem")) {
				batchItems.set(item.getAsJsonObject().get("value").getAsJsonArray());
			}            
		});
		return Optional.ofNullable(batchItems.get()); 
	}
	
	@Override
	public CryptoResult encrypt(String keyId, byte[] data) {
		return doDecryptOrEncryptRequest(keyId, data, true);
	}
	
	@Override
	public CryptoResult decrypt(String keyId, byte[] data) {
		return doDecryptOrEncryptRequest(keyId, data, false);
	}
	
	@SuppressWarnings("null")
	private CryptoResult doDecryptOrEncryptRequest(String keyId, byte[] data, boolean encrypt) {
		// Empty input returns success with the same array and never contacts the KMS.
		if (data.length == 0)
			return CryptoResult.succeeded(data);
		try {
			// The encrypt flag only picks the starting builder; config, key, credentials and data
			// are applied identically to both.
			DownstreamKmsRequest request = (encrypt ? CryptoRequestBuilder.newEncrypt() : CryptoRequestBuilder.newDecrypt())
					.withCryptoConfiguration(config)
					.withKey(keyId)
					.withCredentials(credentials)
					.forData(data).build();
			log("Performing a %s request to %s -> %s", (encrypt ? "ENCRYPT" : "DECRYPT"), host, request);
			var response = executeRequest(request);
			if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
				byte[] dataBack = getDataFrom(response.getContentAsString());
				// A missing payload or a missing Data tag both yield a zero-length array, and that
				// is reported as a failure despite the 200 status.
				return dataBack.length > 0 ? CryptoResult.succeeded(dataBack) : CryptoResult.failed("200 response, but no data back");
			}
			warn("%s request failed\nCode: %s", (encrypt ? "Encrypt" : "Decrypt"), response.getStatus());
			return CryptoResult.failed(String.format("Failed to %s; response was %d", (encrypt ? "Encrypt" : "Decrypt"), response.getStatus()));
		} catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
			LOG.error(e, "Error during decryption/encryption request:\n%s", e);
			return CryptoResult.failed(String.format("Exception occurred during %s; %s", (encrypt ? "Encrypt" : "Decrypt"), e.getMessage()));
		}
	}
	
	/**
	 * The Data value is hex text, so for example "0a1b" decodes to the two bytes 0x0a and 0x1b;
	 * null maps to an empty array, and an empty string also decodes to an empty array.
	 */
	private byte[] getDataFrom(String content) throws JsonProcessingException {
		String toDecode = valueFrom(content, "Data");
		return toDecode == null ? new byte[0] : Hex.decode(toDecode);
	}

	@SuppressWarnings("resource")
	private ContentResponse executeRequest(DownstreamKmsRequest request) throws InterruptedException, TimeoutException, ExecutionException, IOException {
		// Every operation is a POST to the host string itself with no path added, carrying the
		// JSON payload and a no-cache header; send() blocks until the whole response has been
		// read.
		org.eclipse.jetty.client.ContentResponse response =  httpClient.newRequest(host)
				.headers(h -> h.add(new HttpField("Cache-Control", "no-cache")))
				.body(new StringRequestContent("application/json", request.payload()))
				.method("POST")
				.send();
		log("Sent request to %s, response status: %s", host, response.getStatus());
		return response;
	}
	
}
