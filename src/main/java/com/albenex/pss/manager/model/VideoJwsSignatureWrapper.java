package com.albenex.pss.manager.model;

/**
 * What is kept about the signature a device gave a file when it was downloaded: the compact JWS
 * the device signed, and the facts it was checked against (the device, the file name and size,
 * and the digest worked out during the download). Stored as JSON in the bytes of a JWS_WRAPPER
 * digest of the video file.
 */
public class VideoJwsSignatureWrapper {

	/** The signature in compact JWS form. */
	public String jws;
	/** The device id the file was downloaded from. */
	public String downloadDid;
	/** The name of the file on the device. */
	public String deviceFileName;
	/** The size of the downloaded file in bytes. */
	public Long size;
	/** The digest worked out while downloading, or null. */
	public byte[] computedDigest;
	public Digest.DigestType computedDigestType;
	/** How the downloaded file sits in the stored one. */
	public DownloadedToStoredFileMapping digestMapping;
	/** With MDAT mapping, where the downloaded data starts in the stored file. */
	public Long originalOffset;

	public VideoJwsSignatureWrapper() {
	}
}
