/*
 * Reduces an AuditLocation to a type and a text id for the API. fromAuditLocation picks the type
 * from the audit location's type, using the display name for a dock controller and the identifier
 * for WiFi.
 */
package com.albenex.pss.manager.webserver.api.dto.livestats;

import com.albenex.pss.manager.model.AuditLocation;

import io.swagger.v3.oas.annotations.media.Schema;

public class SimpleLocationAdto {

    /**
     * Shared instances with a null id, returned for every USB and unknown location; their fields
     * are public, so changing one changes it for all callers.
     */
    public static final SimpleLocationAdto USB = new SimpleLocationAdto(Type.USB, null);
    public static final SimpleLocationAdto UNKNOWN = new SimpleLocationAdto(Type.UNKNOWN, null);

    @Schema(description = "Type of location.")
    public Type type;
    @Schema(description = "Text identifier for the location.")
    public String id;

    public enum Type {
        USB, DOCK_CONTROLLER, WIFI, UNKNOWN;
    }

    protected SimpleLocationAdto() {
    }

    public SimpleLocationAdto(Type type, String id) {
        this.type = type;
        this.id = id;
    }

    public static SimpleLocationAdto fromAuditLocation(AuditLocation al) {
        SimpleLocationAdto simple;
        if (al == null) {
            simple = UNKNOWN;
        } else {
            switch (al.getType()) {
                case DockController:
                    simple = new SimpleLocationAdto(Type.DOCK_CONTROLLER, al.getDisplayName());
                    break;
                case WiFi:
                    simple = new SimpleLocationAdto(Type.WIFI, al.getIdentifier());
                    break;
                case Usb:
                    simple = USB;
                    break;
                // Any other audit location type maps to UNKNOWN, the same as a null al.
                default:
                    simple = UNKNOWN;
                    break;
            }
        }
        return simple;
    }
}
