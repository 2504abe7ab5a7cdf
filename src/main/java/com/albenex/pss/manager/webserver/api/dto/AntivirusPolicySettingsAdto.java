/*
 * Holds the OPSWAT antivirus settings the web client edits: whether it is on, the URL, key, size
 * limit and separate scan modes for media and other files.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.opswat.AntivirusScanMode;

/**
 * Web API JSON for the antivirus policy settings.
 */
public class AntivirusPolicySettingsAdto {

    public boolean opswatEnabled;
    public String opswatApiUrl;
    public long opswatScanMaxSize;
    public AntivirusScanMode opswatScanModeMedia;
    public AntivirusScanMode opswatScanModeNonMedia;
    public String opswatApiKey;
}
