package com.albenex.pss.importer.chunked;

/**
 * The whole-file checksum a client declares for a chunked upload, written "algorithm:hex" (for
 * example "sha256:9f86d0..."); the hex is kept in lower case.
 */
public final class Checksum {

    private final ChecksumAlgorithm algorithm;
    private final String checksum;

    public Checksum(ChecksumAlgorithm algorithm, String checksum) {
        this.algorithm = algorithm;
        this.checksum = checksum.toLowerCase();
    }

    /**
     * @throws IllegalArgumentException when the text is missing or malformed, or names an unknown algorithm
     */
    public static Checksum from(String text) {
        if (text == null) {
            throw new IllegalArgumentException("checksum missing");
        }
        int colon = text.indexOf(':');
        if (colon <= 0 || colon == text.length() - 1) {
            throw new IllegalArgumentException("checksum must be algorithm:hex: " + text);
        }
        ChecksumAlgorithm algorithm = ChecksumAlgorithm.valueOf(text.substring(0, colon).trim().toLowerCase());
        return new Checksum(algorithm, text.substring(colon + 1).trim());
    }

    public ChecksumAlgorithm getAlgorithm() {
        return algorithm;
    }

    public String getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return algorithm + ":" + checksum;
    }
}
