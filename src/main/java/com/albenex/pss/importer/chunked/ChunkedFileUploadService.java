/*
 * Receives a file in separately uploaded chunks, checks each chunk's size and MD5 as it is written
 * to disk, and when the file is ready joins the chunks into the final file and checks a whole-file
 * checksum. Sessions live in a concurrent map keyed by session id. addUploadSession must run first
 * to create each file's chunk directory; uploadChunk then drives chunk and file status changes,
 * and removeUploadSession forgets and cancels a session. After a good reconstitution the chunk
 * directory is deleted and the import logic is told about the file.
 */
package com.albenex.pss.importer.chunked;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;

public class ChunkedFileUploadService {
  /**
   * 1000 × 60 × 30 = 1,800,000 ms.
   */
  static final long IDLE_SESSION_TIMEOUT_MS  = 1000 * 60 * 30; // 30 minutes
  /**
   * Minimum gap between progress log lines while joining chunks: 5000 ms.
   */
  static final int RECONSTITUTE_PROGRESS_UPDATE_INTERVAL_MS = 1000 * 5; // 5 seconds

  private static final Log LOG = Log.makeLog();
  private final Logic logic;
  /**
   * A ConcurrentHashMap lets adds, removals and lookups come from different threads without extra
   * locking.
   */
  private final Map<String, UploadSession> sessions = new ConcurrentHashMap<>();

  public ChunkedFileUploadService(Logic logic) {
    this.logic = logic;
  }

  /**
   * A missing id is a no-op; the session leaves the map before cancel, so new chunk requests for
   * it get NotFoundException while it is being cancelled.
   */
  public void removeUploadSession(String sessionId) {
    UploadSession session = sessions.get(sessionId);
    if (session != null) {
      LOG.info("Removing chunked upload session for import %s : %s", session.getImportJobSignature(), session.getSessionId());
      sessions.remove(session.getSessionId());
      session.cancel();
    }
  }

  public void addUploadSession(UploadSession uploadSession) throws IOException {
    // Every chunk directory is created before the session becomes visible, so a failure here
    // leaves it unregistered, though directories already made remain.
    for (UploadFile file : uploadSession.getFiles()) {
      createChunkDir(uploadSession, file.getFileId());
    }
    sessions.put(uploadSession.getSessionId(), uploadSession);
  }

  void createChunkDir(UploadSession uploadSession, String fileId) throws IOException {
    Path chunkDir = uploadSession.getChunkDir(fileId);
    try {
      // createDirectories succeeds when the directory already exists; any failure is rethrown as
      // IOException naming the file id.
      Files.createDirectories(chunkDir);
    } catch (Exception e) {
      throw new IOException("Failed to create chunk directory for file: " + fileId, e);
    }
  }

  /**
   * Writes one chunk and checks its byte count against the chunk's declared size and its content
   * against md5, then marks it Complete, runs onComplete and, when the file reports ready,
   * reconstitutes it. An unknown session, file or chunk gives NotFoundException, a wrong status
   * gives IllegalStateException, and a size or checksum failure gives IllegalArgumentException.
   */
  public void uploadChunk(String sessionId, String fileId, String chunkId, InputStream chunk, String md5, Runnable onComplete) throws Throwable {

    UploadSession session = sessions.get(sessionId);
    if (session == null) {
      LOG.warn("Chunked session not found: %s", sessionId);
      throw new NotFoundException("Chunked session not found: " + sessionId);
    }

    UploadFile file = session.getFile(fileId);
    if (file == null) {
      LOG.warn("File not found in chunked session (%s) of import (%s): %s", session.getSessionId(), session.getImportJobSignature(), fileId);
      throw new NotFoundException("File not found in chunked session: " + fileId);
    }

    // A file moves from Queued to InProgress on its first chunk; any other incomplete status, such
    // as Failed or ReconstituteFailed, is refused.
    if (file.isComplete()) {
      LOG.warn("Attempt to upload chunk of already completed file in chunked session (%s) of import (%s): %s", session.getSessionId(), session.getImportJobSignature(), fileId);
      throw new IllegalStateException("Chunked file upload already complete: " + fileId);
    } else if (file.getStatus() == UploadStatus.Queued || file.getStatus() == UploadStatus.InProgress) {
      file.setStatus(UploadStatus.InProgress);
    } else {
      LOG.warn("Attempt to upload chunk with unexpected file status (%s) in chunked session (%s) of import (%s): %s", file.getStatus(), session.getSessionId(), session.getImportJobSignature(), fileId);
      throw new IllegalStateException("Unexpected file status: " + file.getStatus());
    }

    FileChunk chunkFile = file.getChunk(chunkId);
    if (chunkFile == null) {
      LOG.warn("Chunk not found in file (%s) of chunked session (%s) of import (%s): %s", fileId, session.getSessionId(), session.getImportJobSignature(), chunkId);
      throw new NotFoundException("Chunk not found in file: " + chunkId);
    }

    Path target = null;
    try {
      // Everything from the status check to the final status change runs between lock() and the
      // unlock() in finally.
      chunkFile.lock();

      if (chunkFile.isComplete()) {
        LOG.warn("Attempt to upload already completed chunk in file (%s) of chunked session (%s) of import (%s): %s", fileId, session.getSessionId(), session.getImportJobSignature(), chunkId);
        throw new IllegalStateException("Chunk already uploaded: " + chunkId);
      } else if (chunkFile.getStatus() == UploadStatus.Queued || chunkFile.getStatus() == UploadStatus.Failed) {
        chunkFile.setStatus(UploadStatus.InProgress);
      } else {
        LOG.warn("Attempt to upload chunk with unexpected status (%s) in file (%s) of chunked session (%s) of import (%s): %s", chunkFile.getStatus(), fileId, session.getSessionId(), session.getImportJobSignature(), chunkId);
        throw new IllegalStateException("Unexpected chunk status: " + chunkFile.getStatus());
      }

      long expectedSize = chunkFile.getSize();
      // When the import session has an importTemp, its size caps one chunk's declared size;
      // without an import session or importTemp there is no cap.
      Long reservedSpace = (session.getImportSession() != null) && session.getImportSession().importTemp != null ? session.getImportSession().importTemp.getSize() : null;
      if (reservedSpace != null && expectedSize > reservedSpace) {
        LOG.error("Chunk size (%d) exceeds reserved space (%d) for chunk %s in file %s of import %s", expectedSize, reservedSpace, chunkId, file.getName(), session.getImportJobSignature());
        throw new IllegalArgumentException("Chunk size exceeds reserved space: " + chunkId);
      }

      // Lower-cased to compare equal with the lowercase hex from Hex.encodeHexString, so 'AB12'
      // matches 'ab12'.
      md5 = md5.toLowerCase();
      chunkFile.setMd5(md5);
      MessageDigest md = MessageDigest.getInstance("MD5");
      target = session.getChunkDir(fileId).resolve(chunkFile.getChunkId());
      long totalBytesRead = 0;
      // The digest is computed from the same bytes written to disk, so the chunk is never read
      // back.
      try (InputStream inputStream = chunk; OutputStream outputStream = Files.newOutputStream(target); DigestOutputStream digestOutputStream = new DigestOutputStream(outputStream, md)) {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
          totalBytesRead += n;
          // Checked per read, so an oversized upload stops at the first read that passes the
          // limit: with 10,000 expected, two 8192-byte reads total 16,384 and throw before the
          // second buffer is written.
          if (totalBytesRead > expectedSize) {
            LOG.error("Chunk size exceeded for chunk %s in file %s of import %s (expected %d bytes, got %d bytes)", chunkId, file.getName(), session.getImportJobSignature(), expectedSize, totalBytesRead);
            throw new IllegalArgumentException("Chunk size exceeded for chunk: " + chunkId);
          }
          digestOutputStream.write(buffer, 0, n);
        }
      }

      // Catches short uploads, which the loop cannot see, for example 9,000 bytes against 10,000
      // expected.
      if (totalBytesRead != expectedSize) {
        LOG.error("Chunk size mismatch for chunk %s in file %s of import %s: expected %d bytes, got %d bytes", chunkId, file.getName(), session.getImportJobSignature(), expectedSize, totalBytesRead);
        throw new IllegalArgumentException("Chunk size mismatch for chunk: " + chunkId);
      }

      String actualMd5 = Hex.encodeHexString(md.digest());
      if (!StringUtil.areEqual(md5, actualMd5)) {
        LOG.error("Chunk checksum mismatch for chunk %s in file %s of import %s", chunkId, file.getName(), session.getImportJobSignature());
        throw new IllegalArgumentException("Chunk checksum mismatch for chunk: " + chunkId);
      }

      // Set before the callback, so if the callback fails the chunk stays Complete and its file is
      // kept, because the catch below only cleans up incomplete chunks.
      chunkFile.setStatus(UploadStatus.Complete);

      try {
        onComplete.run();
      } catch (Exception e) {
        LOG.error("Error in onDone callback after uploading chunk %s in file %s of import %s: %s", chunkId, file.getName(), session.getImportJobSignature(), e.getMessage());
        throw e;
      }

      // A true result triggers reconstitution; reconstituteFile reports failure only through the
      // file status, which is checked next.
      if (file.update(session.getImportJobSignature())) {
        reconstituteFile(session, file);
        if (file.getStatus().hasFailed()) {
          throw new IOException("Failed to reconstitute file: " + file.getName());
        }
      }
      session.update();

    } catch (Throwable e) {
      // Only an incomplete chunk is reset to Failed and its partial file deleted, which lets a
      // retry pass the Queued-or-Failed check above.
      if (!chunkFile.isComplete()) {
        chunkFile.setStatus(UploadStatus.Failed);
        // target is still null when the failure came before the path was resolved, such as a
        // status or reserved-space error, so nothing is deleted.
        if (target != null) {
          try {
            Files.deleteIfExists(target);
          } catch (Exception ex) {
            // LOG failure but continue the error flow
            LOG.error("Failed to delete chunk file after error: " + target, ex);
          }
        }
      }
      throw e;
    } finally {
      chunkFile.unlock();
    }
  }

  /**
   * Appends the chunk files in getChunks() order to the session's output path while hashing them
   * with the file's declared algorithm, then compares the result with the expected checksum. The
   * outcome is reported only through the file status: a copy error or mismatch sets
   * ReconstituteFailed, any later error sets Failed, and only a match leads to chunk deletion, the
   * import update and Complete.
   */
  void reconstituteFile(UploadSession session, UploadFile file) {
    LOG.info("Reconstituting file for import %s : %s", session.getImportJobSignature(), file.getName());
    long start = System.currentTimeMillis();
    Path outputPath = session.getFilePath(file);
    String fileId = file.getFileId();
    try {
      String expectedHash = file.getChecksum().getChecksum();
      MessageDigest md = digestForAlgorithm(file.getChecksum().getAlgorithm());
      int total = file.getChunkCount();
      int processed = 0;
      // Progress is logged at most every 5 seconds as a whole percent; 3 of 8 chunks gives 3 * 100
      // / 8 = 37%.
      long nextLogTime = DateUtil.currentTimeMillis() + RECONSTITUTE_PROGRESS_UPDATE_INTERVAL_MS;
      try (OutputStream outputStream = Files.newOutputStream(outputPath); DigestOutputStream digestOutputStream = new DigestOutputStream(outputStream, md)) {
        for (FileChunk chunk : file.getChunks()) {
          Path chunkPath = session.getChunkDir(fileId).resolve(chunk.getChunkId());
          Files.copy(chunkPath, digestOutputStream);
          processed++;
          if (DateUtil.currentTimeMillis() >= nextLogTime) {
            LOG.info("Reconstituting file for import %s : %s - %d%%", session.getImportJobSignature(), file.getName(), processed * 100 / total);
            nextLogTime = DateUtil.currentTimeMillis() + RECONSTITUTE_PROGRESS_UPDATE_INTERVAL_MS;
          }
        }
      } catch (Throwable e) {
        // The partly written output file and the chunks are left in place.
        LOG.error("Unexpected error while reconstituting file %s: %s", file.getName(), e.getMessage());
        file.setStatus(UploadStatus.ReconstituteFailed);
        return;
      }
      String actualHash = Hex.encodeHexString(md.digest());
      if (!StringUtil.areEqual(expectedHash, actualHash)) {
        LOG.error("File checksum mismatch for file %s: expected %s, got %s", file.getName(), expectedHash, actualHash);
        file.setStatus(UploadStatus.ReconstituteFailed);
        return;
      }
      // Chunks are removed only after the checksum matches.
      cleanAndRemoveChunkDir(session.getChunkDir(file.getFileId()));
      long end = System.currentTimeMillis();
      LOG.info("Reconstituted file for import %s : %s in %d ms", session.getImportJobSignature(), file.getName(), end - start);
      // Runs before the status becomes Complete; if it throws, the outer catch sets Failed, with
      // the chunks already deleted.
      logic.importLogic().updateImportFile(session, file);
      file.setStatus(UploadStatus.Complete);
    } catch (Throwable e) {
      LOG.error("Failed to reconstitute file %s: %s", file.getName(), e.getMessage());
      file.setStatus(UploadStatus.Failed);
    }
  }

  void cleanAndRemoveChunkDir(Path chunkDir) {
    // A file that cannot be deleted is logged and skipped; the directory delete then fails because
    // it is not empty, and that is logged too.
    try (Stream<Path> list = Files.list(chunkDir)) {
      list.forEach(path -> {
        try {
          Files.deleteIfExists(path);
        } catch (IOException e) {
          LOG.error("Failed to delete chunk file: " + path, e);
        }
      });
      Files.deleteIfExists(chunkDir);
    } catch (IOException e) {
      LOG.error("Failed to clean up chunk directory: " + chunkDir, e);
    }
  }

  MessageDigest digestForAlgorithm(ChecksumAlgorithm algorithm) throws IOException {
    try {
      // Only sha256 is supported; the IOException from the default branch is caught below, logged
      // and rethrown wrapped, so callers always get IOException.
      return MessageDigest.getInstance(switch (algorithm) {
        case sha256 -> "SHA-256";
        default -> throw new IOException("Unsupported hash algorithm: " + algorithm);
      });
    } catch (Exception e) {
      LOG.error("Failed to create MessageDigest for algorithm: " + algorithm, e);
      throw new IOException("Unsupported hash algorithm: " + algorithm, e);
    }
  }
}
