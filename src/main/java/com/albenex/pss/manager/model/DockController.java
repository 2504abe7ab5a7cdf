package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController.DockType;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController.Mode;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored record of a dock controller (or smart dock), found by its device id (did).
 *
 * <p>It keeps what must survive a restart: identity and hardware, the last known connection and
 * location, whether it is deleted or seen elsewhere, and its settings. The live state of a
 * controller (addresses, temporary state, capabilities) is kept by its DockControllerController,
 * which applies each {@link DockControllerStatusUpdate} here first through
 * {@link #update(DockControllerStatusUpdate)}.
 */
@Entity
@Table(name = "dock_controller")
public class DockController extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String did;
	private String shortId;
	private String serial;
	private String hardwareRevision;
	private DockType type;
	private String macAddress;
	private Mode mode;
	private String svnUrlTail;
	private boolean connected;
	private Date firstSeenTime;
	private Date lastSeenTime;
	private AuditLocation location;
	private DeviceDeleted deleted = DeviceDeleted.VISIBLE;
	private Date deletedTime;
	private String timeZone;
	private VdsSiteBandwidthRule bandwidthRule;
	private boolean highPriority;
	private boolean useDefaultDeviceSettings = true;
	private TouchAssignChargeCriteria touchAssignChargeCriteria = new TouchAssignChargeCriteria();
	private PssUserOrGroup autoChangeOwner;
	private Map<CustomField, Variant> offloadDefaults = new HashMap<>();
	private String useRfidReaderFrom;
	private boolean basEnabled;
	private DockControllerBasState basState = DockControllerBasState.Unknown;
	private Date basBootstrapRequestTime;
	private Date basDisableRequestTime;

	protected DockController() {
	}

	public DockController(String did) {
		this.did = did;
	}

	/**
	 * Applies the fields of the update that this record keeps, and returns whether anything
	 * changed. Fields of the update that are null (or not flagged) are left alone;
	 * {@link DockControllerStatusUpdate#CLEAR_DATE} and {@link DockControllerStatusUpdate#CLEAR_USER}
	 * clear a date or user.
	 */
	public boolean update(DockControllerStatusUpdate u) {
		boolean changed = false;
		if (u.shortId != null && !StringUtil.areEqual(shortId, u.shortId)) {
			shortId = u.shortId;
			changed = true;
		}
		if (u.serial != null && !StringUtil.areEqual(serial, u.serial)) {
			serial = u.serial;
			changed = true;
		}
		String newHwRev = u.rawHardwareRevision != null ? u.rawHardwareRevision : u.hwRev;
		if (newHwRev != null && !StringUtil.areEqual(hardwareRevision, newHwRev)) {
			hardwareRevision = newHwRev;
			changed = true;
		}
		DockType newType = parseType(u.type);
		if (newType == null && newHwRev != null)
			newType = DockType.forHwRevision(newHwRev);
		if (newType != null && newType != type) {
			type = newType;
			changed = true;
		}
		if (u.macAddress != null && !StringUtil.areEqual(macAddress, u.macAddress)) {
			macAddress = u.macAddress;
			changed = true;
		}
		if (u.mode != null && u.mode != mode) {
			mode = u.mode;
			changed = true;
		}
		if (u.svnUrlTail != null && !StringUtil.areEqual(svnUrlTail, u.svnUrlTail)) {
			svnUrlTail = u.svnUrlTail;
			changed = true;
		}
		if (u.connected != null && u.connected != connected) {
			connected = u.connected;
			changed = true;
		}
		if (u.firstSeen != null) {
			Date value = clearable(u.firstSeen);
			if (!ObjectUtil.areEqual(firstSeenTime, value)) {
				firstSeenTime = value;
				changed = true;
			}
		} else if (connected && firstSeenTime == null) {
			firstSeenTime = u.lastSeen != null ? clearable(u.lastSeen) : new Date();
			changed = true;
		}
		if (u.lastSeen != null) {
			Date value = clearable(u.lastSeen);
			if (!ObjectUtil.areEqual(lastSeenTime, value)) {
				lastSeenTime = value;
				changed = true;
			}
		}
		if (u.location != null && !ObjectUtil.areEqual(location, u.location)) {
			location = u.location;
			changed = true;
		}
		if (u.deleted != null && u.deleted != deleted) {
			deleted = u.deleted;
			changed = true;
		}
		if (u.deletionTime != null) {
			Date value = clearable(u.deletionTime);
			if (!ObjectUtil.areEqual(deletedTime, value)) {
				deletedTime = value;
				changed = true;
			}
		}
		if (u.timeZone != null && !StringUtil.areEqual(timeZone, u.timeZone)) {
			timeZone = u.timeZone;
			changed = true;
		}
		if (u.setBandwidthRule && !ObjectUtil.areEqual(bandwidthRule, u.bandwidthRule)) {
			bandwidthRule = u.bandwidthRule;
			changed = true;
		}
		if (u.highPriority != null && u.highPriority != highPriority) {
			highPriority = u.highPriority;
			changed = true;
		}
		if (u.useDefaultDeviceSettings != null && u.useDefaultDeviceSettings != useDefaultDeviceSettings) {
			useDefaultDeviceSettings = u.useDefaultDeviceSettings;
			changed = true;
		}
		if (u.touchAssignChargeCriteria != null && !u.touchAssignChargeCriteria.equals(touchAssignChargeCriteria)) {
			touchAssignChargeCriteria = new TouchAssignChargeCriteria(u.touchAssignChargeCriteria.fullChargeRequired,
					u.touchAssignChargeCriteria.minChargeTimeMins);
			changed = true;
		}
		if (u.autoChangeOwner != null) {
			PssUserOrGroup value = u.autoChangeOwner == DockControllerStatusUpdate.CLEAR_USER ? null : u.autoChangeOwner;
			if (!ObjectUtil.areEqual(autoChangeOwner, value)) {
				autoChangeOwner = value;
				changed = true;
			}
		}
		if (u.offloadDefaults != null && !u.offloadDefaults.equals(offloadDefaults)) {
			// The map is kept, because Hibernate tracks the collection it loaded.
			if (offloadDefaults == null)
				offloadDefaults = new HashMap<>();
			offloadDefaults.clear();
			offloadDefaults.putAll(u.offloadDefaults);
			changed = true;
		}
		if (u.setRfidConfig && !StringUtil.areEqual(useRfidReaderFrom, u.useRfidReaderFrom)) {
			useRfidReaderFrom = u.useRfidReaderFrom;
			changed = true;
		}
		if (u.basEnabled != null && u.basEnabled != basEnabled) {
			basEnabled = u.basEnabled;
			changed = true;
		}
		if (u.basState != null && u.basState != basState) {
			basState = u.basState;
			changed = true;
		}
		if (u.basBootstrapRequestTime != null) {
			Date value = clearable(u.basBootstrapRequestTime);
			if (!ObjectUtil.areEqual(basBootstrapRequestTime, value)) {
				basBootstrapRequestTime = value;
				changed = true;
			}
		}
		if (u.basDisableRequestTime != null) {
			Date value = clearable(u.basDisableRequestTime);
			if (!ObjectUtil.areEqual(basDisableRequestTime, value)) {
				basDisableRequestTime = value;
				changed = true;
			}
		}
		return changed;
	}

	private static Date clearable(Date date) {
		return date == DockControllerStatusUpdate.CLEAR_DATE ? null : date;
	}

	private static DockType parseType(String type) {
		if (StringUtil.isEmpty(type))
			return null;
		try {
			return DockType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The device id, which identifies the controller everywhere. */
	@Column(nullable = false, unique = true)
	public String getDid() {
		return did;
	}

	protected void setDid(String did) {
		this.did = did;
	}

	public String getShortId() {
		return shortId;
	}

	public void setShortId(String shortId) {
		this.shortId = shortId;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public void setHardwareRevision(String hardwareRevision) {
		this.hardwareRevision = hardwareRevision;
	}

	/** The kind of dock; GENERIC until known. Never null. */
	@Enumerated(EnumType.STRING)
	public DockType getType() {
		return type == null ? DockType.GENERIC : type;
	}

	public void setType(DockType type) {
		this.type = type;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	@Enumerated(EnumType.STRING)
	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/** The tail of the software build path, which names the software version. */
	public String getSvnUrlTail() {
		return svnUrlTail;
	}

	public void setSvnUrlTail(String svnUrlTail) {
		this.svnUrlTail = svnUrlTail;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getFirstSeenTime() {
		return firstSeenTime;
	}

	public void setFirstSeenTime(Date firstSeenTime) {
		this.firstSeenTime = firstSeenTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastSeenTime() {
		return lastSeenTime;
	}

	public void setLastSeenTime(Date lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "location_id")
	public AuditLocation getLocation() {
		return location;
	}

	public void setLocation(AuditLocation location) {
		this.location = location;
	}

	@Enumerated(EnumType.ORDINAL)
	public DeviceDeleted getDeleted() {
		return deleted;
	}

	public void setDeleted(DeviceDeleted deleted) {
		this.deleted = deleted;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletedTime() {
		return deletedTime;
	}

	public void setDeletedTime(Date deletedTime) {
		this.deletedTime = deletedTime;
	}

	/** The time zone id the controller runs in. */
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/** The rule that limits the download rate from the controller; null for none. */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "bandwidth_rule_id")
	public VdsSiteBandwidthRule getBandwidthRule() {
		return bandwidthRule;
	}

	public void setBandwidthRule(VdsSiteBandwidthRule bandwidthRule) {
		this.bandwidthRule = bandwidthRule;
	}

	public boolean getHighPriority() {
		return highPriority;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	/** True if the device settings of the server apply rather than the controller's own. */
	public boolean getUseDefaultDeviceSettings() {
		return useDefaultDeviceSettings;
	}

	public void setUseDefaultDeviceSettings(boolean useDefaultDeviceSettings) {
		this.useDefaultDeviceSettings = useDefaultDeviceSettings;
	}

	/** The controller's own charge criteria, used when it does not use the default settings. */
	@Embedded
	public TouchAssignChargeCriteria getTouchAssignChargeCriteria() {
		if (touchAssignChargeCriteria == null)
			touchAssignChargeCriteria = new TouchAssignChargeCriteria();
		return touchAssignChargeCriteria;
	}

	public void setTouchAssignChargeCriteria(TouchAssignChargeCriteria touchAssignChargeCriteria) {
		this.touchAssignChargeCriteria = touchAssignChargeCriteria;
	}

	/** The user that devices taken from the controller are given to; null for none. */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "auto_change_owner_id")
	public PssUserOrGroup getAutoChangeOwner() {
		return autoChangeOwner;
	}

	public void setAutoChangeOwner(PssUserOrGroup autoChangeOwner) {
		this.autoChangeOwner = autoChangeOwner;
	}

	/** Custom field values given to recordings offloaded through the controller. */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "dock_controller_offload_default", joinColumns = @JoinColumn(name = "dock_controller_id", nullable = false))
	@MapKeyJoinColumn(name = "custom_field_id")
	public Map<CustomField, Variant> getOffloadDefaults() {
		return offloadDefaults;
	}

	public void setOffloadDefaults(Map<CustomField, Variant> offloadDefaults) {
		this.offloadDefaults = offloadDefaults;
	}

	/** The did of the controller whose RFID reader this one uses; null for its own. */
	public String getUseRfidReaderFrom() {
		return useRfidReaderFrom;
	}

	public void setUseRfidReaderFrom(String useRfidReaderFrom) {
		this.useRfidReaderFrom = useRfidReaderFrom;
	}

	/** True if real time access (RTA) is enabled on the controller. */
	public boolean getBasEnabled() {
		return basEnabled;
	}

	public void setBasEnabled(boolean basEnabled) {
		this.basEnabled = basEnabled;
	}

	@Enumerated(EnumType.STRING)
	public DockControllerBasState getBasState() {
		return basState;
	}

	public void setBasState(DockControllerBasState basState) {
		this.basState = basState;
	}

	/** When a bootstrap key was last requested for the controller; null for none pending. */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getBasBootstrapRequestTime() {
		return basBootstrapRequestTime;
	}

	public void setBasBootstrapRequestTime(Date basBootstrapRequestTime) {
		this.basBootstrapRequestTime = basBootstrapRequestTime;
	}

	/** When RTA was last asked to be disabled; null for none pending. */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getBasDisableRequestTime() {
		return basDisableRequestTime;
	}

	public void setBasDisableRequestTime(Date basDisableRequestTime) {
		this.basDisableRequestTime = basDisableRequestTime;
	}

	@Transient
	public boolean isVisible() {
		return deleted == DeviceDeleted.VISIBLE;
	}

	@Override
	public String toString() {
		return "DockController[" + did + (serial == null ? "" : " " + serial) + "]";
	}
}
