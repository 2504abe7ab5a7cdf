/*
 * Lists the firmware a device runs besides its main image, each entry tagged with one of three
 * type strings. The entries are built from one of two sources: an agent's firmware report, which
 * can give GPS and Android entries, or a directly connected device's microcontroller version and
 * caps. Equality and hashing compare all three fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Web API JSON for a firmware a device runs besides its main image (GPS module, Android system,
 * microcontroller), as the device reports it.
 */
@Schema(description = "Additional firmware version used by a device.")
public class AdditionalFirmwareAdto {

    /**
     * The values written to the type field by the two create methods.
     */
    public static final String TYPE_GPS = "gps";
    public static final String TYPE_ANDROID = "android";
    public static final String TYPE_MCR = "mcr";

    @Schema(description = "Which firmware this is.")
    public String type;

    @Schema(description = "Version of the firmware.")
    public String version;

    @Schema(description = "Capabilities the firmware reports, if any.")
    public String caps;

    public AdditionalFirmwareAdto() {
    }

    public AdditionalFirmwareAdto(String type, String version, String caps) {
        this.type = type;
        this.version = version;
        this.caps = caps;
    }

    /** The additional firmwares an agent reports; empty when there are none. */
    public static List<AdditionalFirmwareAdto> create(PssFirmwareAdto firmware) {
        // GPS comes before Android in the list, and a source with a null or empty version adds no
        // entry.
        List<AdditionalFirmwareAdto> result = new ArrayList<>();
        if (StringUtil.isNotEmpty(firmware.gps)) {
            result.add(new AdditionalFirmwareAdto(TYPE_GPS, firmware.gps, null));
        }
        // The android part of the report may be null, so it is checked before its version is read.
        if (firmware.android != null && StringUtil.isNotEmpty(firmware.android.currentVersion)) {
            result.add(new AdditionalFirmwareAdto(TYPE_ANDROID, firmware.android.currentVersion, null));
        }
        return result;
    }

    /** The microcontroller firmware a directly connected device reports; empty when it reports none. */
    public static List<AdditionalFirmwareAdto> create(String mcrVersion, String mcrCaps) {
        List<AdditionalFirmwareAdto> result = new ArrayList<>();
        // Caps are kept only along with a version; an empty version gives an empty list even when
        // caps are set.
        if (StringUtil.isNotEmpty(mcrVersion)) {
            result.add(new AdditionalFirmwareAdto(TYPE_MCR, mcrVersion, mcrCaps));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdditionalFirmwareAdto)) return false;
        AdditionalFirmwareAdto that = (AdditionalFirmwareAdto) o;
        // Objects.equals lets any field be null on either side.
        return Objects.equals(type, that.type) && Objects.equals(version, that.version) && Objects.equals(caps, that.caps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, version, caps);
    }
}
