/*
 * Wraps a REST ingestion API behind callback-style methods that obtain a token, create and
 * complete evidence, attach and complete files, write file blocks and look up a user. Each call
 * builds its headers (a bearer token from the session, or a form content type for the token call)
 * and sends through the shared HTTP client. A callback then turns either a transport failure or a
 * JSON parse error into a failed AsyncResult, and a parsed DTO into a succeeded one. The agency id
 * fixed at construction goes into every path. Evidence and file ids in later paths come from the
 * caller.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.logic.evidencecom.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileBlockUploadResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.ListUsersResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComError;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComException;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComHttpClient;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class EvidenceComServiceImpl implements EvidenceComService {
    /**
     * One logger shared by all instances; request and response lines go to it only when the
     * instance's debug flag is set.
     */
    private static final Log LOG = Log.makeLog();

    private final EvidenceComHttpClient client;
    private final Gson gson;
    /**
     * Set per instance from the constructor argument, despite its constant-style name; it gates
     * every REQUEST/RESPONSE log line below.
     */
    private final boolean DEBUG;
    /**
     * Inserted into every ingestion path and into the user lookup path, so one service instance
     * talks to exactly one agency.
     */
    private final String agencyId;

    public EvidenceComServiceImpl(EvidenceComHttpClient client, String agencyId, boolean debug) {
        this.client = client;
        // The same Gson instance serializes request bodies and parses every response body, so its
        // settings shape both directions.
        this.gson = MetadataGsonBuilder.createSimpleGson();
        this.agencyId = agencyId;
        this.DEBUG = debug;
    }

    /**
     * Exchanges client credentials for a token. The body is form-encoded from request.asFields()
     * rather than JSON, and no Authorization header is sent because this call is what produces the
     * token the other methods use.
     */
    @Override
    public void requestToken(TokenRequestDto request, ResultHandler<TokenResponseDto> result) {
        if (DEBUG) {
            // Log only the client id; the secret is left out
            LOG.info("REQUEST(requestToken) : %s", gson.toJson(new TokenRequestDto(request.client_id, null)));
        }

        // The token endpoint is sent a form body, so the content type is set explicitly here
        // instead of relying on the JSON default of the string-body overload.
        var headers = HttpFields.from(
                new HttpField(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded")
        );

        // This overload takes a supplier of request content plus a null argument, so the client
        // builds the form content itself instead of receiving a JSON string.
        client.clientRequest(HttpMethod.POST, "/api/oauth2/token",
                () -> new FormRequestContent(request.asFields()),
                null,
                headers,
                res -> {
                    // On a transport failure the original cause is passed through unchanged. Every
                    // branch of this callback calls the handler exactly once and then returns.
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    if (DEBUG) {
                        // Only the arrival is logged, not the result, unlike the other methods,
                        // which log the whole result; the response carries the access token.
                        LOG.info("RESPONSE(requestToken): received");
                    }
                    TokenResponseDto response;
                    // Throwable is caught so that malformed JSON, or any other parse error,
                    // reaches the caller as a failed result instead of escaping from inside the
                    // HTTP callback.
                    try {
                        response = gson.fromJson(res.result().content, TokenResponseDto.class);
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(response));
                }
        );
    }

    /**
     * Creates an evidence record by POSTing the request as JSON and parsing the body as
     * EvidenceResponseDto.
     */
    @Override
    public void createEvidence(
            EvidenceComSession session,
            EvidenceCreationRequestDto request,
            ResultHandler<EvidenceResponseDto> result
    ) {
        if (DEBUG) {
            LOG.info("REQUEST(createEvidence) : %s", gson.toJson(request));
        }

        // The token is read from the session when the method is called. A session without a token
        // throws here, to the caller, before any request is sent, rather than reaching the
        // handler.
        var headers = HttpFields.from(
                new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token)
        );

        // Example path: with agency id "A1" the request goes to
        // /api/v2/ingestion/agency/A1/create-evidence.
        client.clientRequest(HttpMethod.POST,
                String.format("/api/v2/ingestion/agency/%s/create-evidence", agencyId),
                gson.toJson(request),
                headers,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    if (DEBUG) {
                        LOG.info("RESPONSE(createEvidence): %s", res.result());
                    }
                    EvidenceResponseDto response;
                    try {
                        response = gson.fromJson(res.result().content, EvidenceResponseDto.class);
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(response));
                }
        );
    }

    /**
     * Marks an existing evidence record complete. It follows the same send, parse and report steps
     * as createEvidence, but on a path that also carries the evidence id.
     */
    @Override
    public void completeEvidence(
            EvidenceComSession session,
            String evidenceId,
            EvidenceCompletionRequestDto request,
            ResultHandler<EvidenceResponseDto> result
    ) {
        if (DEBUG) {
            LOG.info("REQUEST(completeEvidence) : %s", gson.toJson(request));
        }

        var headers = HttpFields.from(
                new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token)
        );

        // Example: agency "A1" and evidence "E9" give
        // /api/v2/ingestion/agency/A1/evidence/E9/complete-evidence.
        client.clientRequest(HttpMethod.POST,
                String.format("/api/v2/ingestion/agency/%s/evidence/%s/complete-evidence", agencyId, evidenceId),
                gson.toJson(request),
                headers,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    if (DEBUG) {
                        LOG.info("RESPONSE(completeEvidence): %s", res.result());
                    }
                    EvidenceResponseDto response;
                    try {
                        response = gson.fromJson(res.result().content, EvidenceResponseDto.class);
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(response));
                }
        );
    }

    /**
     * Attaches a new file entry to an evidence record and parses the reply as FileResponseDto.
     */
    @Override
    public void createFile(
            EvidenceComSession session,
            String evidenceId,
            FileCreationRequestDto request,
            ResultHandler<FileResponseDto> result
    ) {
        if (DEBUG) {
            LOG.info("REQUEST(createFile) : %s", gson.toJson(request));
        }

        var headers = HttpFields.from(
                new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token)
        );

        // Example: agency "A1" and evidence "E9" give
        // /api/v2/ingestion/agency/A1/evidence/E9/attach-file.
        client.clientRequest(HttpMethod.POST,
                String.format("/api/v2/ingestion/agency/%s/evidence/%s/attach-file", agencyId, evidenceId),
                gson.toJson(request),
                headers,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    if (DEBUG) {
                        LOG.info("RESPONSE(createFile): %s", res.result());
                    }
                    FileResponseDto response;
                    try {
                        response = gson.fromJson(res.result().content, FileResponseDto.class);
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(response));
                }
        );
    }

    /**
     * Marks one file of an evidence record complete. Both the evidence id and the file id go into
     * the path, and the reply is parsed as FileResponseDto.
     */
    @Override
    public void completeFile(
            EvidenceComSession session,
            String evidenceId,
            String fileId,
            FileCompletionRequestDto request,
            ResultHandler<FileResponseDto> result
    ) {
        if (DEBUG) {
            LOG.info("REQUEST(completeFile) : %s", gson.toJson(request));
        }

        var headers = HttpFields.from(
                new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token)
        );

        // Example: agency "A1", evidence "E9" and file "F3" give
        // .../agency/A1/evidence/E9/file/F3/complete-file.
        client.clientRequest(HttpMethod.POST,
                String.format("/api/v2/ingestion/agency/%s/evidence/%s/file/%s/complete-file", agencyId, evidenceId, fileId),
                gson.toJson(request),
                headers,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    if (DEBUG) {
                        LOG.info("RESPONSE(completeFile): %s", res.result());
                    }
                    FileResponseDto response;
                    try {
                        response = gson.fromJson(res.result().content, FileResponseDto.class);
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(response));
                }
        );
    }

    /**
     * Writes one block of file bytes. The raw request.data is the body, and the block metadata
     * travels as Base64-encoded JSON in an x-file-block header. Unlike the other methods, all of
     * the setup is inside a try, so even a missing token or a serialization error reaches the
     * handler instead of the caller.
     */
    @Override
    public void uploadChunk(
            EvidenceComSession session,
            String evidenceId,
            ChunkUploadDto request,
            ResultHandler<FileBlockUploadResponseDto> result
    ) {
        try {
            if (DEBUG) {
                // The log line shows only the ids and the metadata JSON, never the block bytes,
                // which can be large.
                LOG.info("REQUEST(uploadChunk) - evId : %s - fId : %s - %s", evidenceId, request.fileId, gson.toJson(request.metadata));
            }

            var headers = HttpFields.from(
                    new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token),
                    new HttpField("x-file-block", Base64.encodeBase64String(gson.toJson(request.metadata).getBytes(StandardCharsets.UTF_8)))
            );

            client.clientRequest(HttpMethod.POST,
                    String.format("/api/v2/ingestion/agency/%s/evidence/%s/file/%s/write-block", agencyId, evidenceId, request.fileId),
                    () -> new BytesRequestContent(request.data),
                    null,
                    headers,
                    res -> {
                        if (res.failed()) {
                            result.handle(AsyncResult.failedResult(res.cause()));
                            return;
                        }
                        FileBlockUploadResponseDto response;
                        try {
                            if (DEBUG) {
                                LOG.info("RESPONSE(uploadChunk) - evId : %s - fId : %s - %s", evidenceId, request.fileId, res.result());
                            }
                            response = gson.fromJson(res.result().content, FileBlockUploadResponseDto.class);
                        } catch (Throwable e) {
                            result.handle(AsyncResult.failedResult(e));
                            return;
                        }
                        result.handle(AsyncResult.succeededResult(response));
                    }
            );
        } catch (Throwable e) {
            // Catches anything thrown while building headers or starting the request, so this
            // method reports every failure through the handler.
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Looks up a user by badge number, asking for at most one match with limit=1 and offset=0. It
     * returns the first entry of the list response.
     */
    @Override
    public void getUser(
            EvidenceComSession session,
            String username,
            ResultHandler<UserInfoDto> result
    ) {
        if (DEBUG) {
            LOG.info("REQUEST(getUser) : %s", username);
        }

        var headers = HttpFields.from(
                new HttpField(HttpHeader.AUTHORIZATION, "Bearer " + session.getToken().access_token)
        );

        // The username is URL-encoded because it goes into the query string; for example, "j doe"
        // is sent as badgeNumber=j+doe.
        client.clientRequest(HttpMethod.GET,
                String.format("/api/v4/agencies/%s/users?badgeNumber=%s&limit=1&offset=0", agencyId, URLEncoder.encode(username, StandardCharsets.UTF_8)),
                null,
                headers,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    if (DEBUG) {
                        LOG.info("RESPONSE(getUser): %s", res.result());
                    }
                    UserInfoDto user;
                    try {
                        var response = gson.fromJson(res.result().content, ListUsersResponseDto.class);
                        // A null or empty data list is treated as "no such user" rather than as a
                        // success with no value.
                        if (response.data != null && !response.data.isEmpty()) {
                            user = response.data.get(0);
                        } else {
                            // This is thrown inside the try so the catch below delivers it as a
                            // failed result, and the caller sees a not-found error in the same
                            // form as a server error.
                            throw new EvidenceComException(new EvidenceComError(404, "User not found"), 404);
                        }
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                        return;
                    }
                    result.handle(AsyncResult.succeededResult(user));
                }
        );
    }

    /**
     * Closing the service shuts down the HTTP client that was passed to the constructor.
     */
    @Override
    public void close() throws IOException {
        client.shutdown();
    }
}
