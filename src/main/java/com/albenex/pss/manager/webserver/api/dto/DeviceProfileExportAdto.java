package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.google.gson.JsonObject;

/**
 * A device profile as written to an export file and read back when the file is imported. The
 * file is tagged with {@link #IMPORT_PURPOSE} and the {@link #SCHEMA} it was written with, so a
 * server can refuse files from a newer release. Files from before the tag existed hold the
 * family's configuration at the top level (see {@link #IMPORT_PURPOSE_PRE_15_2}).
 */
public class DeviceProfileExportAdto {

    /** Tag of a device profile export file. */
    public static final String IMPORT_PURPOSE = "deviceProfileExport";

    /** Tag of an export file in the layout used before release 15.2. */
    public static final String IMPORT_PURPOSE_PRE_15_2 = "deviceProfileExportPre15.2";

    /** Schema of the export files this server writes; raise it when the layout changes. */
    public static final int SCHEMA = 1;

    public String importPurpose;
    public int schema;
    /** Software version of the server that wrote the file, for messages about newer files. */
    public String swVersion;
    public String name;
    public DeviceProfileFamily family;
    public JsonObject configuration;

    public DeviceProfileExportAdto() {
    }

    public DeviceProfileExportAdto(DeviceProfile profile) {
        this.importPurpose = IMPORT_PURPOSE;
        this.schema = SCHEMA;
        this.swVersion = Version.getVdsReportedVersion();
        this.name = profile.getName();
        this.family = profile.getFamily();
        this.configuration = profile.getParsedConfiguration().toJsonObject();
    }
}
