/*
 * Declares two checks on a video file, each returning a SignatureVerificationResult: one on
 * digests the device provided, one re-verifying the video signature.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.model.VideoFile;

public interface VideoFileSignatureVerifier
{
    SignatureVerificationResult verifyDeviceProvidedDigests(VideoFile videoFile);
    SignatureVerificationResult reverifyVideoSignature(VideoFile videoFile);
}
