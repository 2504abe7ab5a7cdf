package com.albenex.pss.manager.export;

/**
 * Names the files of an XMP export: the positional names of the incident's clips (those with
 * redactions left out, as for evidence exports), each clip's XMP sidecar taking its video's name.
 */
public class XmpExportFileNamer extends EvidenceExportFileNamer {

    public XmpExportFileNamer(ExportTaskHelper helper) {
        super(helper.getIncident(), helper::filterOutClipsThatHaveRedactions);
    }
}
