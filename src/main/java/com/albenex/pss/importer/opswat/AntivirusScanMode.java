package com.albenex.pss.importer.opswat;

/**
 * How imported files are checked by the antivirus service: files up to the scan size limit are
 * scanned; larger files either fail the check or pass it unscanned.
 */
public enum AntivirusScanMode {
    SCAN_SMALL_FAIL_LARGE,
    SCAN_SMALL_PASS_LARGE
}
