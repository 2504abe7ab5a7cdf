package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the export settings: default DVD media, whether users may change it, automatic
 * export of incidents and hardware acceleration.
 */
public class ExportSettingsAdto extends BaseSettingsAdto {

    public ExportJob.ExportDvdMedia exportsDefaultDvdMedia;
    public Boolean exportsCanOverrideDvdMedia;
    public Boolean incidentAutoExportEnabled;
    /** Profile of the automatic export, in summary; only its id is read back. */
    public ExportProfileAdto incidentAutoExportProfile;
    public Boolean exportsHardwareAcceleration;

    public ExportSettingsAdto() {
    }

    public ExportSettingsAdto(Settings settings, boolean readOnly, Logic logic) {
        super(settings, readOnly);
        this.exportsDefaultDvdMedia = settings.getDefaultDvdMedia();
        this.exportsCanOverrideDvdMedia = settings.getCanOverrideDvdMedia();
        this.incidentAutoExportEnabled = settings.getIncidentAutoExportEnabled();
        ExportProfile profile = settings.getIncidentAutoExportProfile();
        this.incidentAutoExportProfile = profile == null ? null : new ExportProfileAdto(profile, true, logic);
        this.exportsHardwareAcceleration = settings.isExportsHardwareAccelerated();
    }
}
