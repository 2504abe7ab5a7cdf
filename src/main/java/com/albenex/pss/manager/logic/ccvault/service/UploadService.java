package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Sends one chunk of a file to the upload URL the vault gave for it; the result handler is told
 * once when the chunk is stored or has failed. The aborter can cancel the request in flight.
 */
public interface UploadService {
	void uploadFileChunk(Chunk chunk, CCVaultLogic.ChunkProvider chunkProvider, RequestAborter aborter, ResultHandler<Void> result);
}
