package com.albenex.pss.importer.chunked;

/**
 * Hash algorithms a chunked upload may declare for a whole file; named as clients write them.
 */
public enum ChecksumAlgorithm {
    sha256
}
