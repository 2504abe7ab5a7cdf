/*
 * Checks the integrity of downloaded video files in two ways. verifyDeviceProvidedDigests
 * compares, for multi-file videos, each asset's device-provided SHA-256 digest with the one
 * calculated on download. reverifyVideoSignature reads a stored JWS wrapper and hands its fields
 * to DownloadSignatureVerifier. Both methods may reload the video through a read-only
 * VideoFileRepository before reading digests. Every outcome is reported as a
 * SignatureVerificationResult built from its static factories.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.logic.download.DownloadSignatureVerifier;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoJwsSignatureWrapper;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.function.Supplier;

import org.bouncycastle.util.Arrays;
import org.springframework.stereotype.Component;

@Component
public class VideoFileSignatureVerifierImpl implements VideoFileSignatureVerifier {
	private static final Log LOG = Log.makeLog();

	/**
	 * The verifier is fetched from the supplier on each reverify call rather than held directly.
	 */
	private final Supplier<DownloadSignatureVerifier> downloadSignatureVerifierProvider;
	private final EntityRepositoryFactory             entityRepositoryFactory;
	private final JsonSerializer                      jsonSerializer;

	public VideoFileSignatureVerifierImpl(Supplier<DownloadSignatureVerifier> downloadSignatureVerifierProvider,
	                                      EntityRepositoryFactory entityRepositoryFactory,
	                                      JsonSerializer jsonSerializer) {
		this.downloadSignatureVerifierProvider = downloadSignatureVerifierProvider;
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.jsonSerializer = jsonSerializer;
	}

	@Override
	public SignatureVerificationResult verifyDeviceProvidedDigests(VideoFile videoFile) {
		// Single-file videos are not checked here and always get noSignature.
		if (videoFile.isMultiFile()) {
			String videoFileName = videoFile.getName();
			// Each asset lands in at most one of these three sets, depending on which digest check
			// it fails first.
			HashSet<AssetFile> wrongDigests = new HashSet<>();
			HashSet<AssetFile> missingProvidedDigests = new HashSet<>();
			HashSet<AssetFile> missingCalculatedDigests = new HashSet<>();

			try (VideoFileRepository videoFileRepo = entityRepositoryFactory
					.createReadOnly(VideoFileRepository.class)) {

				// The video is reloaded by id while the repository is open, so its assets and
				// digests are read from that session; a missing record yields noSignature.
				videoFile = videoFileRepo.get(videoFile.getId());
				// If not one asset has a device-provided SHA-256 digest, the whole video counts as
				// unsigned rather than failing asset by asset.
				if (videoFile == null ||
						videoFile.getFiles().stream().noneMatch(af -> af
								.findAssetFileDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.FROM_DEVICE) != null)) {
					return SignatureVerificationResult.noSignature();
				}
				// At least one asset must have a digest in order to return the full result.

				for (AssetFile asset : videoFile.getFiles()) {
					String assetName = asset.getName();
					Digest provided = asset.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.FROM_DEVICE);

					// A Digest whose byte array is null is treated the same as no digest at all.
					if (provided != null && provided.digest != null) {
						Digest calculated = asset.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);

						if (calculated != null && calculated.digest != null) {
							// Compares the byte contents, not the array references.
							if (!Arrays.areEqual(calculated.digest, provided.digest)) {
								LOG.error("Video %s - asset %s: provided digest and calculated digest " +
										"do not match. [provided=%s, calculated=%s]",
										videoFileName, assetName, StringUtil.toHex(provided.digest),
										StringUtil.toHex(calculated.digest));
								wrongDigests.add(asset);
							}
						} else {
							LOG.error("Video %s - asset %s: missing locally calculated SHA256 digest",
									videoFileName, assetName);
							missingCalculatedDigests.add(asset);
						}
					} else {
						LOG.warn("Video %s - asset %s: missing device provided SHA256 digest",
								videoFileName, assetName);
						missingProvidedDigests.add(asset);
					}
				}
			}
			// Failures are ranked: mismatches first, then missing calculated digests, then missing
			// provided ones. For example, one mismatched asset plus two assets without provided
			// digests reports only FAIL_BAD_DIGEST for the one asset.
			if (!wrongDigests.isEmpty()) {
				return getSignatureResultForDigestSet(wrongDigests,
						"different calculated and provided digest",
						SignatureVerificationResultType.FAIL_BAD_DIGEST);
			}
			if (!missingCalculatedDigests.isEmpty()) {
				return getSignatureResultForDigestSet(missingCalculatedDigests,
						"missing calculated digest",
						SignatureVerificationResultType.VERIFICATION_ERROR);
			}
			// This is reported through fail with the NO_SIGNATURE type, unlike the noSignature
			// factory used at the top of the method.
			if (!missingProvidedDigests.isEmpty()) {
				return getSignatureResultForDigestSet(missingProvidedDigests,
						"missing provided digest",
						SignatureVerificationResultType.NO_SIGNATURE);
			}
			return SignatureVerificationResult.success();
		}
		return SignatureVerificationResult.noSignature();
	}

	@Override
	public SignatureVerificationResult reverifyVideoSignature(VideoFile videoFile) {
		try (VideoFileRepository videoFileRepo = entityRepositoryFactory
				.createReadOnly(VideoFileRepository.class)) {
			// Digests that are already initialised are used from the passed object as is;
			// otherwise the video is reloaded and its digests are loaded before the repository
			// closes.
			if (!videoFileRepo.isInitialised(videoFile.getDigests())) {
				videoFile = videoFileRepo.get(videoFile.getId());
				if (videoFile == null) {
					return SignatureVerificationResult.notVerified();
				}

				videoFileRepo.initialise(videoFile.getDigests());
			}
		}
		// The JWS is stored as a JWS_WRAPPER digest whose bytes hold UTF-8 JSON for
		// VideoJwsSignatureWrapper.
		Digest jwsDigest = videoFile.findDigest(
				Digest.DigestType.JWS_WRAPPER, FileDigest.WhenCreated.DOWNLOAD_SIGNATURE);

		if (jwsDigest != null) {
			try {
				VideoJwsSignatureWrapper jws = jsonSerializer.deserialize(
						new String(jwsDigest.digest, StandardCharsets.UTF_8), VideoJwsSignatureWrapper.class);
				// A null deserialization result falls through to notVerified.
				if (jws != null) {
					// The device's long id is passed to the verifier together with the wrapper's
					// size, file name and computed digest.
					String did = videoFile.getDevice().getLongId();

					return downloadSignatureVerifierProvider.get().verifySignature(
							jws.jws,
							jws.size,
							jws.deviceFileName,
							jws.computedDigest,
							did,
							videoFile.getDownloadTimeStamp());
				}
			} catch (Throwable t) {
				// The try block also covers the verifier call, so any Throwable thrown there is
				// reported with this same message and VERIFICATION_ERROR.
				LOG.error(t, "Could not extract JWS from database");
				return SignatureVerificationResult.fail(
						SignatureVerificationResultType.VERIFICATION_ERROR,
						"Could not extract JWS from database");
			}
		}
		return SignatureVerificationResult.notVerified();
	}

	/**
	 * Builds the failure message: with one asset it names that asset, otherwise it gives the
	 * count. For example, three assets give "3 assets have a missing calculated digest".
	 */
	private static SignatureVerificationResult getSignatureResultForDigestSet(
			HashSet<AssetFile> assets, String message, SignatureVerificationResultType failureState) {
		String msg;
		if (assets.size() == 1) {
			msg = String.format("Asset %s has a %s", assets.iterator().next().getName(), message);
		} else {
			msg = String.format("%s assets have a %s", assets.size(), message);
		}
		return SignatureVerificationResult.fail(failureState, msg);
	}
}
