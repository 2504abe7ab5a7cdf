package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.DownloaderMultiFileVideoRecordHandler;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;
import com.albenex.pss.util.Log;

import io.netty.util.internal.StringUtil;

import java.util.function.Consumer;

/**
 * PushUploadMultiFileChunk is a {@link PushUploadChunk} that creates or reuses an {@link AssetFile}
 * as part of its process.
 */
public class PushUploadMultiFileChunk extends PushUploadChunk {

  private static final Log LOG = Log.makeLog();

  private final DownloaderMultiFileVideoRecordHandler recordHandler;

  private final AssetFile assetFile;

  private final Consumer<PushUploadChunk> completionCallback;

  protected PushUploadMultiFileChunk(
      Logic logic,
      String id,
      DownloadTaskDto task,
      DownloaderMultiFileVideoRecordHandler recordHandler,
      PushUploadAssetStatus assetStatus,
      Consumer<PushUploadChunk> completionCallback) {
    super(logic, id, task);
    this.recordHandler = recordHandler;

    // used as part of saving the video record asset for storing against the AssetFile.
    FileDigest digest = convertDigestAdtoToFileDigest(assetStatus.digest);

    // If there is an existing asset in asset status it means that there was an abandoned asset,
    // which is reset and reused. Otherwise a new asset file is saved and kept in the asset status.
    if (assetStatus.asset == null) {
      // The new asset file is stored back on the shared asset status so that a later chunk for the
      // same asset reuses it.
      this.assetFile = recordHandler.saveNewAssetFile(task.getLocalFilename(), task.getLength(), digest);
      assetStatus.asset = assetFile;
    } else {
      this.assetFile = assetStatus.asset;
      recordHandler.resetAssetFile(this.assetFile, task.getLength(), digest);
      // The reused asset is marked not done again because its earlier upload was abandoned.
      assetStatus.done = false;
    }

    this.completionCallback = completionCallback;
    LOG.info("Creating upload chunk : %s", assetToString());
  }

  /**
   * If the chunk will be redeclared, the new chunk re-uses the same assetFile, so the asset files
   * it replaced are cleaned up.
   *
   * <p>{@inheritDoc}
   */
  @Override
  public void tearDown(String message, boolean willBeRedeclared) {
    super.tearDown(message, willBeRedeclared);
    if (willBeRedeclared) {
      // Only when a replacement chunk will take over is the same asset file kept and its replaced
      // files cleaned up.
      this.recordHandler.cleanupReplacedAssetFiles(this.assetFile);
    }
  }

  @Override
  protected void uploadComplete(DownloadPipeState state) {
    VideoDownloadInfo downloadInfo = state.getVideoInfo();
    // A missing calculated digest is logged but does not stop the asset from being saved; a null
    // digest is passed on.
    Digest calculatedDigest = null;
    if (downloadInfo.getFileDigest() != null) {
      calculatedDigest =
          new Digest(Digest.DigestType.SHA_256, downloadInfo.getFileDigest());
    } else {
      LOG.warn("Missing calculated digest for %s", assetToString());
    }

    LOG.info("Chunk upload completed for %s", assetToString());

    this.recordHandler.saveDownloadedAssetFile(this.assetFile, calculatedDigest);

    // The callback runs only after the asset file is saved, so listeners see the stored state.
    this.completionCallback.accept(this);
  }

  /**
   * Converts the digest reported by the device into a {@link FileDigest}.
   *
   * @param digestAdto digest from the device payload
   * @return the {@link FileDigest} for this chunk, or null if there is none or its type is unknown
   */
  private static FileDigest convertDigestAdtoToFileDigest(DigestAdto digestAdto) {
    if (digestAdto == null) {
      return null;
    }

    // A digest with no type is dropped, leaving the asset without a device digest instead of
    // failing the upload.
    if (digestAdto.type == null) {
      LOG.warn("Unknown digest type, not adding to asset digests");
      return null;
    }

    return new FileDigest(
        FileDigest.WhenCreated.FROM_DEVICE,
        convertAdtoDigestType(digestAdto.type),
        StringUtil.decodeHexDump(digestAdto.digest));
  }

  private static Digest.DigestType convertAdtoDigestType(DigestAdto.DigestType type) {
    switch (type) {
      case SHA_256:
        return Digest.DigestType.SHA_256;
      case MD5:
        return Digest.DigestType.MD5;
      default:
        // Any type other than SHA_256 or MD5 throws an Error.
        throw new Error("Unknown digest type " + type);
    }
  }

  @Override
  public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
    LOG.info("Download pipe stopped for %s. AbandonCause = %s", assetToString(), cause);
  }

  @Override
  public void downloadPipeProgress(long bytesReadFromStream) {
    LOG.info(
        "Download pipe progress for %s. bytesReadFromStream = %s", assetToString(), bytesReadFromStream);
  }

  /**
   * Pausing is not expected for this pipe.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
    // Any pause throws an Error, because this pipe must not be paused.
    throw new Error(String.format("Unexpected pause for autonomous pipe for %s. PauseCause = %s", assetToString(), cause));
  }

  final String assetToString() {
    return String.format("%s (%s)", assetFile.getName(), assetFile.getId());
  }
}
