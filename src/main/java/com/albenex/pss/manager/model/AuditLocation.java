/*
 * Persisted location made of a Basestation, a location type, an identifier such as an SSID or a
 * dock controller DID, and a display name. Static factories build each kind. The dock-controller
 * getters return a field only for the matching types, and the toString variants render plain or
 * localised text, leaving out the site name for the local basestation. A shared LOCAL instance
 * starts empty and is filled by setupLocalLocation from a stored location.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.i18n.UiBundle;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(indexes = @Index(name = "audit_location_idx", columnList = "basestation_id,type,identifier,displayName"))
public class AuditLocation extends SerializableHibernateEntity {
    /**
     * Built with the no-argument constructor, so every field is null until setupLocalLocation
     * copies basestation, id, version and type; identifier and displayName stay null.
     */
    public static final AuditLocation LOCAL = new AuditLocation();

    private static final int MAX_TEXT_LEN = 128;
    private static final long serialVersionUID = 4079466582502716867L;

    private Basestation basestation;
    private AuditLocationType type;
    private String identifier;
    private String displayName;

    protected AuditLocation() {
    }

    /**
     * Required by the join column, yet toString(ui) still tests it for null because LOCAL starts
     * without one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "basestation_id", nullable = false)
    public Basestation getBasestation() {
        return basestation;
    }

    protected void setBasestation(Basestation basestation) {
        this.basestation = basestation;
    }

    @NotNull
    public AuditLocationType getType() {
        return type;
    }

    public void setType(AuditLocationType type) {
        this.type = type;
    }

    @Column(length = MAX_TEXT_LEN)
    public String getIdentifier() {
        return identifier;
    }

    protected void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Column(length = MAX_TEXT_LEN)
    public String getDisplayName() {
        return displayName;
    }

    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Transient
    public String getDockControllerDid() {
        // SmartDock counts as a dock controller here; every other type gives null.
        if (type == AuditLocationType.DockController || type == AuditLocationType.SmartDock) {
            return identifier;
        } else {
            return null;
        }
    }

    @Transient
    public String getDockControllerName() {
        if (type == AuditLocationType.DockController || type == AuditLocationType.SmartDock) {
            return displayName;
        } else {
            return null;
        }
    }

    @Transient
    public String getDockControllerOrTransferStationDid() {
        // Also accepts TransferStation and returns its station identifier; other types give null.
        switch (type) {
        case DockController:
        case TransferStation:
        case SmartDock:
            return identifier;
        default:
            return null;
        }
    }

    @Transient
    public String getDockControllerOrTransferStationName() {
        switch (type) {
        case DockController:
        case TransferStation:
        case SmartDock:
            return displayName;
        default:
            return null;
        }
    }

    public AuditLocation(Basestation basestation, AuditLocationType type, String identifier, String displayName) {
        // Checked only when assertions are enabled; with assertions off, a null is stored
        // unchecked.
        assert basestation != null;
        this.basestation = basestation;
        this.type = type;
        this.identifier = identifier;
        this.displayName = displayName;
    }

    public static AuditLocation unknown(Basestation basestation) {
        return new AuditLocation(basestation, AuditLocationType.Unknown, null, null);
    }

    public static AuditLocation usb(Basestation basestation) {
        return new AuditLocation(basestation, AuditLocationType.Usb, null, null);
    }

    public static AuditLocation wifi(Basestation basestation, String ssid) {
        return new AuditLocation(basestation, AuditLocationType.WiFi, ssid, null);
    }

    public static AuditLocation dockController(Basestation basestation, DockController dockController) {
        return new AuditLocation(basestation, AuditLocationType.DockController, dockController.getDid(), dockController.getShortId());
    }

    /**
     * The station goes in identifier and the room in displayName, so the displays show the room.
     */
    public static AuditLocation transferStation(Basestation basestation, String transferStation, String transferStationRoom) {
        return new AuditLocation(basestation, AuditLocationType.TransferStation, transferStation, transferStationRoom);
    }

    public static AuditLocation usbBase(Basestation basestation, String identifier) {
        return new AuditLocation(basestation, AuditLocationType.UsbBase, identifier, null);
    }

    public static AuditLocation calipsa(Basestation basestation) {
        return new AuditLocation(basestation, AuditLocationType.Calipsa, null, null);
    }

    @Override
    public String toString() {
        // Types not listed, namely Unknown, Calipsa and SmartDock, show the basestation's display
        // name, or "unknown" when there is no basestation.
        switch (type) {
        case DockController:
            return "DockController/" + displayName;
        case TransferStation:
            return "TransferStation/" + displayName;
        case WiFi:
            return "WiFi/" + identifier;
        case Usb:
            return "USB";
        case UsbBase:
            return "USB Base";
        default:
            if (basestation != null) {
                return basestation.getDisplayName();
            } else {
                return "unknown";
            }
        }
    }

    @Transient
    public String toString(UiBundle.Accessor ui) {
        // Locations on the local basestation are shown without the site name
        if (basestation == null || basestation.isTransient() || Basestation.LOCAL.getId().longValue() == basestation.getId().longValue()) {
            // Locally, SmartDock and Calipsa fall to the default and show the unknown-location
            // text, while Unknown shows the local-location text.
            switch (type) {
            case DockController:
            case TransferStation:
                return displayName;
            case WiFi:
            case UsbBase:
                return identifier;
            case Usb:
                return ui.getString(UiBundle.Key.DeviceLocationUSB);
            case Unknown:
                return ui.getString(UiBundle.Key.DeviceLocationLocal);
            default:
                return ui.getString(UiBundle.Key.DeviceLocationUnknown);
            }
        } else {
            // For another site the site name is combined with the detail: a WiFi location with
            // SSID lab on site North formats DeviceLocationSite with North and lab. Unknown,
            // Calipsa and SmartDock show only the site name.
            switch (type) {
            case DockController:
            case TransferStation:
                return ui.formatString(UiBundle.Key.DeviceLocationSite, basestation.getDisplayName(), displayName);
            case WiFi:
            case UsbBase:
                return ui.formatString(UiBundle.Key.DeviceLocationSite, basestation.getDisplayName(), identifier);
            case Usb:
                return ui.formatString(UiBundle.Key.DeviceLocationSite, basestation.getDisplayName(), ui.getString(UiBundle.Key.DeviceLocationUSB));
            default:
                return basestation.getDisplayName();
            }
        }
    }

    public static String toString(UiBundle.Accessor ui, AuditLocation location) {
        if (location == null) {
            return ui.getString(UiBundle.Key.DeviceLocationUnknown);
        } else {
            return location.toString(ui);
        }
    }

    @Transient
    public AuditLocation cloneWithBasestation(Basestation newBasestation) {
        // Copies type, identifier and display name into a new entity without id or version.
        return new AuditLocation(newBasestation, type, identifier, displayName);
    }

    public static void setupLocalLocation(AuditLocation location) {
        // Copies id and version too, so LOCAL carries the stored row's identity; identifier and
        // displayName are not copied.
        LOCAL.basestation = location.getBasestation();
        LOCAL.copyIdFrom(location);
        LOCAL.setVersion(location.getVersion());
        LOCAL.setType(location.getType());
    }

    public boolean matchesFilterString(String downloadLocation) {
        // Case-sensitive substring match tried on identifier, then displayName, then the
        // basestation's display name, skipping nulls; for example, filter lab matches identifier
        // lab-2.
        if (identifier != null && identifier.contains(downloadLocation)) {
            return true;
        } else if (displayName != null && displayName.contains(downloadLocation)) {
            return true;
        } else if (basestation != null && basestation.getDisplayName() != null && basestation.getDisplayName().contains(downloadLocation)) {
            return true;
        }

        return false;
    }
}
