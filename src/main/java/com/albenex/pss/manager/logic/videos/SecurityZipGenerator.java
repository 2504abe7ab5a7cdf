/*
 * Streams a ZIP archive that documents how a stored video's signature can be checked. writeZip
 * re-runs the signature verification and parses the JWS wrapper kept among the video's digests. It
 * then writes a text report, the trusted timestamp responses, the JWS, its payload, the
 * certificate chain with its last certificate, and per-asset digest lists for multi-file videos.
 * The report is built from separate section writers that each append to one StringBuilder. The
 * constructor loads the lazy collections up front so that all later writes read data that is
 * already loaded.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.VideoJwsSignatureWrapper;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.StringBuilderWriter;
import org.bouncycastle.util.encoders.Hex;
import org.hibernate.Hibernate;

/**
 * Construct with the video (and optionally its original file), then call writeZip once per output
 * stream; the instance keeps no state between calls.
 */
public class SecurityZipGenerator {
    /**
     * Fixed entry names inside the archive; the report's timestamp commands refer to these names,
     * so renaming one changes the commands shown to the user.
     */
    public static final String REPORT_FILENAME = "signature-info.txt";
    public static final String JWS_FILENAME = "signature.jws";
    public static final String PAYLOAD_FILENAME = "signed-payload.txt";
    public static final String CERT_CHAIN_FILENAME = "certificate-chain.pem";
    public static final String TRUST_ROOT_FILENAME = "trust-root.pem";
    /**
     * Formatted with a zero-based index, so the first response becomes trusted-timestamp-0.tsr.
     */
    public static final String TRUSTED_TIMESTAMP_FILENAME = "trusted-timestamp-%d.tsr";

    /**
     * Takes two arguments: the timestamp entry name and the hex SHA-256 digest that the timestamp
     * is expected to cover.
     */
    public static final String TRUSTED_TIMESTAMP_OPENSSL_VERIFY = "\\OpenSSL\\openssl ts -verify  -CAfile \\OpenSSLCrt\\timestamp-certificate-chain.pem -in %s -digest %s\n";
    public static final String TRUSTED_TIMESTAMP_OPENSSL_DETAILS = "\\OpenSSL\\openssl ts -reply -in %s -text";

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final VideoFile videoFile;
    /**
     * May be null; when present it selects the DOWNLOAD_ORIGINAL digest and supplies the stored
     * file size in the report.
     */
    private final OriginalFile originalFile;

    /**
     * All four lazy collections, including each asset file's digests, are initialized here, so the
     * constructor must run while they can still be loaded.
     */
    public SecurityZipGenerator(Logic logic, VideoFile videoFile, OriginalFile originalFile) {
        this.logic = logic;
        this.videoFile = videoFile;
        this.originalFile = originalFile;

        // ensure related objects are loaded
        Hibernate.initialize(videoFile.getDigests());
        Hibernate.initialize(videoFile.getFiles());
        Hibernate.initialize(videoFile.getTrustedTimestamps());
        videoFile.getFiles().forEach(af -> Hibernate.initialize(af.getDigests()));
    }

    /**
     * Exceptions are logged and never rethrown, so callers cannot tell a partial archive from a
     * complete one; try-with-resources closes the ZipOutputStream and with it the given output
     * stream.
     */
    public void writeZip(OutputStream output) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(output)) {

            VideoFileSignatureVerifier videoFileVerifier = logic.dependencyResolver().getInstanceOf(VideoFileSignatureVerifier.class);
            // The recheck result only feeds the report; a failed or inconclusive recheck still
            // produces the full archive.
            SignatureVerificationResult reverifyResult = videoFileVerifier.reverifyVideoSignature(videoFile);

            FileDigest jwsDigest = videoFile.findVideoFileDigest(Digest.DigestType.JWS_WRAPPER, FileDigest.WhenCreated.DOWNLOAD_SIGNATURE);
            VideoJwsSignatureWrapper jwsWrapper = null;
            if (jwsDigest != null) {
                // The wrapper is stored as UTF-8 JSON in the digest bytes; if parsing fails
                // jwsWrapper stays null and the report is still written without the download
                // section details.
                String jwsJson = new String(jwsDigest.getDigestBytes(), StandardCharsets.UTF_8);
                try {
                    jwsWrapper = MetadataGsonBuilder.createSimpleGson().fromJson(jwsJson, VideoJwsSignatureWrapper.class);
                } catch (Throwable t) {
                    LOG.error(t, "Cannot parse JWS wrapper");
                }
            }

            // The report and timestamp entries always come first, even when no wrapper exists.
            writeSignatureReportEntry(zipOutputStream, reverifyResult, jwsWrapper);

            // Without a parsed wrapper carrying a JWS, the JWS, payload and certificate entries
            // are skipped entirely.
            if (jwsWrapper != null && jwsWrapper.jws != null) {
                // contains also certificate chain and the trust root certificate
                writeSignatureEntry(zipOutputStream, jwsWrapper);

                // contains contents of signed part of JWS
                writeJwsPayloadEntry(zipOutputStream, jwsWrapper);

                // The chain is taken from the JWS without verification, so these entries show what
                // the signer claims, not what was validated.
                List<X509Certificate> certs = JwsUtil.extractUnverifiedCertChain(jwsWrapper.jws);
                if (certs != null && !certs.isEmpty()) {
                    writeCertChainEntry(zipOutputStream, certs);
                    writeTrustRootEntry(zipOutputStream, certs);
                }
            }

            // write out digests of the individual files in the collection
            writeAssetFilesEntries(zipOutputStream);

        } catch (EOFException | SocketTimeoutException e) {
            // client closed stream - usually means the client side download was aborted
            LOG.error("Client disconnected during download");
        } catch (Exception exception) {
            LOG.error(exception, "Error generating log file");
        }
    }

    /**
     * putNextEntry closes the previous entry itself, so one closeEntry after the loop closes
     * whichever entry was written last.
     */
    private void writeSignatureReportEntry(ZipOutputStream zipOutputStream, SignatureVerificationResult reverifyResult, VideoJwsSignatureWrapper jwsWrapper) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(REPORT_FILENAME));
        zipOutputStream.write(createSignatureReport(jwsWrapper, videoFile, originalFile, reverifyResult).getBytes(StandardCharsets.UTF_8));

        int i = 0;
        for (VideoFileTrustedTimestamp ts : videoFile.getTrustedTimestamps()) {
            String tsrName = String.format(TRUSTED_TIMESTAMP_FILENAME, i++);
            zipOutputStream.putNextEntry(new ZipEntry(tsrName));
            zipOutputStream.write(ts.getTrustedTimestampResponse());
        }
        zipOutputStream.closeEntry();
    }

    private String createSignatureReport(VideoJwsSignatureWrapper jwsWrapper, VideoFile vf, OriginalFile originalFile, SignatureVerificationResult reverifyResult) {
        StringBuilder sb = new StringBuilder();

        try {
            // With no original file the plain DOWNLOAD digest is used; otherwise the
            // DOWNLOAD_ORIGINAL digest. The chosen digest may be null, and every section that uses
            // it checks for that.
            Digest vfDigest = originalFile == null ? vf.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD) :
                    vf.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);

            writeDownloadSignatureCheckSection(sb, jwsWrapper, vf, vfDigest);
            writeStoredFileInformationSection(sb, jwsWrapper, vf, originalFile, vfDigest);
            writeReverifySection(sb, reverifyResult);
            writeCertChainSection(sb, jwsWrapper);
            writeTrustedTimestampSection(sb, vfDigest);
        } catch (Throwable t) {
            LOG.error(t, "Error creating signature report");
            sb.append("Error creating report\n");
        }

        return sb.toString();
    }

    private void writeDownloadSignatureCheckSection(StringBuilder sb, VideoJwsSignatureWrapper jwsWrapper, VideoFile vf, Digest vfDigest) {
        sb.append("[Download Signature Check]\n");
        if (jwsWrapper != null) {
            if (vf.getDownloadTimeStamp() != null) {
                sb.append(String.format("Download time: %s\n", logic.getServerBundle().formatLongDateTimeSecs(vf.getDownloadTimeStamp())));
            }
            if (jwsWrapper.downloadDid != null) {
                sb.append(String.format("Download device: %s\n", jwsWrapper.downloadDid));
            }
            if (jwsWrapper.deviceFileName != null) {
                sb.append(String.format("Download file name: %s\n", jwsWrapper.deviceFileName));
            }
            if (jwsWrapper.computedDigest != null) {
                // A computed download digest takes priority; if it is absent and the mapping is
                // not MDAT, the stored file's digest stands in; if it is absent under MDAT, no
                // download digest line is written.
                sb.append(String.format("Download %s: %s\n", jwsWrapper.computedDigestType.getDefaultName(), Hex.toHexString(jwsWrapper.computedDigest)));
            } else if (jwsWrapper.digestMapping != DownloadedToStoredFileMapping.MDAT) {
                // not MDAT mapped: there is no separate 'download' digest - use the one calculated on the stored video
                if (vfDigest != null) {
                    sb.append(String.format("Download %s: %s\n", vfDigest.type.getDefaultName(), Hex.toHexString(vfDigest.digest)));
                }
            }
            sb.append(String.format("Download file size: %s\n", jwsWrapper.size));

            if (jwsWrapper.jws != null) {
                // The payload is read without verification and parsed as a manifest; parse errors
                // are swallowed so the rest of the report continues.
                String payload = JwsUtil.extractUnverifiedPayload(jwsWrapper.jws);
                if (payload != null) {
                    try {
                        ExternalAgentFileSignatureAdto manifest = MetadataGsonBuilder.createSimpleGson().fromJson(payload, ExternalAgentFileSignatureAdto.class);
                        if (manifest != null) {
                            if (manifest.did != null) {
                                sb.append(String.format("Signature device: %s\n", manifest.did));
                            }
                            if (manifest.filename != null) {
                                sb.append(String.format("Signature file name: %s\n", manifest.filename));
                            }
                            if (manifest.sha256 != null) {
                                sb.append(String.format("Signature SHA-256: %s\n", manifest.sha256));
                            }
                            // A size of zero is treated as absent and not printed.
                            if (manifest.size > 0) {
                                sb.append(String.format("Signature file size: %s\n", manifest.size));
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        // Written even without a wrapper, using the verification result stored on the video rather
        // than the fresh recheck.
        sb.append(String.format("Signature check result: %s\n\n", vf.getSignatureVerifyResult()));
    }

    private void writeStoredFileInformationSection(StringBuilder sb, VideoJwsSignatureWrapper jwsWrapper, VideoFile vf, OriginalFile originalFile, Digest vfDigest) {
        sb.append("[Stored File Information]\n");
        sb.append(String.format("Stored file name: %s\n", vf.getOriginalName()));
        sb.append(String.format("Stored device: %s\n", vf.getDevice().getLongId()));
        if (vfDigest != null) {
            sb.append(String.format("Stored %s: %s\n", vfDigest.type.getDefaultName(), Hex.toHexString(vfDigest.digest)));
        }
        // The original file's size wins when one was given, matching the digest choice made in
        // createSignatureReport.
        sb.append(String.format("Stored file size: %s\n", originalFile != null ? originalFile.safeGetSize() : vf.safeGetSize()));
        // Offset and size lines appear only for MDAT mapping, where the signed content sits inside
        // the stored file at originalOffset.
        if (jwsWrapper != null && jwsWrapper.digestMapping == DownloadedToStoredFileMapping.MDAT && jwsWrapper.originalOffset != null) {
            sb.append(String.format("Original file offset in stored: %s\n", jwsWrapper.originalOffset));
            sb.append(String.format("Original file size in stored: %s\n", jwsWrapper.size));
        }
        sb.append("\n");
    }

    private void writeReverifySection(StringBuilder sb, SignatureVerificationResult reverifyResult) {
        // A NOT_VERIFIED recheck leaves the section out entirely.
        if (reverifyResult != null && reverifyResult.getResult() != SignatureVerificationResultType.NOT_VERIFIED) {
            sb.append("[Signature Recheck]\n");
            sb.append(String.format("Signature recheck result: %s\n", reverifyResult.getResult()));
            if (!StringUtil.isEmpty(reverifyResult.getMessage())) {
                sb.append(String.format("Signature recheck message: %s\n", reverifyResult.getMessage()));
            }
            if (reverifyResult.getException() != null) {
                sb.append("Signature recheck trace:\n");
                sb.append(trimStackTrace(reverifyResult.getException()));
            }
            sb.append("\n");
        }
    }

    private void writeCertChainSection(StringBuilder sb, VideoJwsSignatureWrapper jwsWrapper) {
        if (jwsWrapper != null && jwsWrapper.jws != null) {
            List<X509Certificate> certs = JwsUtil.extractUnverifiedCertChain(jwsWrapper.jws);
            if (certs != null && !certs.isEmpty()) {
                // No newline follows the heading because each certificate block begins with one.
                sb.append("[Signature Certificate Chain]");
                for (X509Certificate cert : certs) {
                    sb.append("\n");
                    sb.append(String.format("Certificate #%s:\n", cert.getSerialNumber()));
                    sb.append(String.format("Subject: %s\n", cert.getSubjectX500Principal()));
                    sb.append(String.format("Issuer: %s\n", cert.getIssuerX500Principal()));
                    sb.append(String.format("Valid from: %s\n", cert.getNotBefore()));
                    sb.append(String.format("Valid until: %s\n", cert.getNotAfter()));
                }
            }
        }
    }

    /**
     * Only the first response, index 0, is given commands. The verification command is written
     * only when vfDigest is present.
     */
    private void writeTrustedTimestampSection(StringBuilder sb, Digest vfDigest) {
        // The heading is preceded by a blank line because the certificate section does not end
        // with one.
        if (videoFile.getTrustedTimestamps().size() > 0) {
            sb.append("\n");
            sb.append("[Trusted Timestamp]\n");
            sb.append("Verification prerequisites on windows\n");
            sb.append("Openssl placed in: c:\\OpenSSL\\openssl  \n");
            sb.append("Timestamping certificate chain saved as: c:\\OpenSSLCrt\\timestamp-certificate-chain.pem  \n\n");

            String timestampName = String.format(TRUSTED_TIMESTAMP_FILENAME, 0);
            if (vfDigest != null) {
                sb.append("Openssl timestamp verification command\n");
                // For example, this yields openssl ts -verify with -in trusted-timestamp-0.tsr and
                // -digest followed by the stored digest in lower-case hex.
                sb.append(String.format(TRUSTED_TIMESTAMP_OPENSSL_VERIFY, timestampName, Hex.toHexString(vfDigest.digest)));
                sb.append("\n");
            }
            sb.append("Openssl timestamp read command\n");
            sb.append(String.format(TRUSTED_TIMESTAMP_OPENSSL_DETAILS, timestampName));
        }
    }

    private void writeSignatureEntry(ZipOutputStream zipOutputStream, VideoJwsSignatureWrapper jwsWrapper) throws IOException {
        // The JWS is written again as pretty-printed JSON through Gson, not as the raw stored
        // bytes.
        zipOutputStream.putNextEntry(new ZipEntry(JWS_FILENAME));
        // pretty printed JSON
        zipOutputStream.write(MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(jwsWrapper.jws).getBytes(StandardCharsets.UTF_8));
        zipOutputStream.closeEntry();
    }

    private void writeJwsPayloadEntry(ZipOutputStream zipOutputStream, VideoJwsSignatureWrapper jwsWrapper) throws IOException {
        // A null or empty payload produces no payload entry.
        String payload = JwsUtil.extractUnverifiedPayload(jwsWrapper.jws);
        if (!StringUtil.isEmpty(payload)) {
            zipOutputStream.putNextEntry(new ZipEntry(PAYLOAD_FILENAME));
            zipOutputStream.write(payload.getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        }
    }

    private void writeCertChainEntry(ZipOutputStream zipOutputStream, List<X509Certificate> certs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (X509Certificate cert : certs) {
            // Certificates are concatenated in the order the JWS lists them, giving one PEM file
            // for the whole chain.
            sb.append(CertificateUtil.certToPem(cert));
        }
        zipOutputStream.putNextEntry(new ZipEntry(CERT_CHAIN_FILENAME));
        zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        zipOutputStream.closeEntry();
    }

    private void writeTrustRootEntry(ZipOutputStream zipOutputStream, List<X509Certificate> certs) throws IOException {
        // The last certificate of the list is taken as the root; for a chain of three certificates
        // that is index 2. Callers must pass a non-empty list, as writeZip checks.
        X509Certificate trustRoot = certs.get(certs.size() - 1);

        zipOutputStream.putNextEntry(new ZipEntry(TRUST_ROOT_FILENAME));
        zipOutputStream.write(CertificateUtil.certToPem(trustRoot).getBytes(StandardCharsets.UTF_8));
        zipOutputStream.closeEntry();
    }

    private void writeAssetFilesEntries(ZipOutputStream zipOutputStream) throws IOException {
        // Single-file videos get no asset entries.
        if (videoFile.isMultiFile()) {
            StringBuilder calculatedDigestsFile = new StringBuilder(videoFile.getName()).append(": calculated asset file digests\n\n");
            StringBuilder providedDigestsFile = new StringBuilder(videoFile.getName()).append(": device provided asset file digests\n\n");

            for (AssetFile af : videoFile.getFiles()) {
                // Each asset file adds one line to both lists, so the two files line up name by
                // name even when a digest is missing.
                writeAssetEntry(calculatedDigestsFile, af, FileDigest.WhenCreated.DOWNLOAD);
                writeAssetEntry(providedDigestsFile, af, FileDigest.WhenCreated.FROM_DEVICE);
            }

            putAssetEntry(zipOutputStream, "asset-files-calculated-digests.txt", calculatedDigestsFile.toString().getBytes(StandardCharsets.UTF_8));
            putAssetEntry(zipOutputStream, "asset-files-device-provided-digests.txt", providedDigestsFile.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void putAssetEntry(ZipOutputStream zos, String entryName, byte[] content) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        zos.write(content);
        zos.closeEntry();
    }

    /**
     * Appends a line such as a name followed by SHA256 and the hex digest, or followed by missing
     * when no SHA-256 digest of the requested kind exists or its bytes are null.
     */
    private static void writeAssetEntry(StringBuilder sb, AssetFile af, FileDigest.WhenCreated digestType) {
        sb.append(af.getName()).append(": ");
        Digest digest = af.findDigest(Digest.DigestType.SHA_256, digestType);
        if (digest != null && digest.digest != null) {
            sb.append("SHA256 ").append(StringUtil.toHex(digest.digest));
        } else {
            sb.append("missing");
        }
        sb.append('\n');
    }

    /**
     * Drops stack frames from the first com.albenex frame onward within each trace section,
     * keeping the exception and cause lines.
     *
     * @param exception to return short stack trace for
     * @return short stack trace
     */
    private String trimStackTrace(Throwable exception) {
        StringBuilder sb = new StringBuilder();

        // printStackTrace passes each line through println(Object), which this subclass filters
        // before anything reaches the builder.
        try (PrintWriter pw = new PrintWriter(new StringBuilderWriter(sb)) {
            boolean stopped = false;

            @Override
            public void println(Object o) {
                String s = o.toString();
                // Frame lines start with a tab; once a frame mentions com.albenex, that frame and
                // every later tab line (including the more-frames summary line) are dropped. The
                // next non-tab line, such as a Caused by line, is printed and resets stopped.
                if (s.startsWith("\t") && (stopped || o.toString().contains("com.albenex"))) {
                    stopped = true;
                } else {
                    super.println(o);
                    stopped = false;
                }
            }
        }) {
            // Closing the writer at the end of the try block flushes the filtered text into sb
            // before it is returned.
            exception.printStackTrace(pw);
        }
        return sb.toString();
    }

    /**
     * Strips the last extension from a file name.
     */
    private String getBaseName(String fileName) {
        return fileName.replaceFirst("\\.[^\\.]+$", "");
    }
}
