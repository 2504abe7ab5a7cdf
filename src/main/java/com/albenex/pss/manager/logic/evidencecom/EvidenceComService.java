/*
 * Declares the asynchronous calls of the evidence ingestion API, each reporting its outcome
 * through a ResultHandler instead of a return value. Ids pass from call to call: createEvidence
 * answers with the evidence id that the file calls take, and createFile answers with the file id
 * that completeFile and the chunk request carry. Each complete call reuses the ingestion key of
 * its create call.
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
import com.albenex.pss.manager.logic.evidencecom.dto.TokenRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.Closeable;

/**
 * The calls of the evidence ingestion API; each reports its outcome once through its handler.
 */
public interface EvidenceComService extends Closeable {
    /**
     * Takes no session; the answer's expires_in in seconds sets when a session's token runs out.
     */
    void requestToken(TokenRequestDto request, ResultHandler<TokenResponseDto> result);

    void createEvidence(EvidenceComSession session, EvidenceCreationRequestDto request, ResultHandler<EvidenceResponseDto> result);

    void completeEvidence(EvidenceComSession session, String evidenceId, EvidenceCompletionRequestDto request, ResultHandler<EvidenceResponseDto> result);

    void createFile(EvidenceComSession session, String evidenceId, FileCreationRequestDto request, ResultHandler<FileResponseDto> result);

    void completeFile(EvidenceComSession session, String evidenceId, String fileId, FileCompletionRequestDto request, ResultHandler<FileResponseDto> result);

    /**
     * The file id travels inside the request, while the evidence id is passed alongside it.
     */
    void uploadChunk(EvidenceComSession session, String evidenceId, ChunkUploadDto request, ResultHandler<FileBlockUploadResponseDto> result);

    /**
     * The answer's id is the evidence owner id a session keeps.
     */
    void getUser(EvidenceComSession session, String username, ResultHandler<UserInfoDto> result);
}
