/*
 * Builds AuditEntry objects for the different kinds of audited action: plain events, video,
 * incident, device, export and API-key events. The short overloads fill in the current time and
 * nulls, then hand off to a wider overload, so each family ends in one method that sets every
 * field. Device references go through safeDevice, which drops transient devices before they are
 * attached. Nothing here stores an entry; each method only builds and returns it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditEntry.EventType;

import java.util.Date;

// Audit Creation Factory
//
public class AuditLog {
	/**
	 * Smallest form of entry: only time, type, session and text. apiKeyEvent builds its own text
	 * and then delegates here.
	 */
	public static AuditEntry event(AuditSession auditSession, EventType eventType, String text) {
		return new AuditEntry(new Date(), eventType, auditSession, text);
	}

	/**
	 * The overloads chain 18 → 27 → 32 → 37, adding the current time, then a null digest, then a
	 * null incident and location, then a null import job. A call here therefore yields an entry
	 * with only video, device and text set.
	 */
	public static AuditEntry videoEvent(EventType eventType, AuditSession auditSession, VideoFile affectedVideo, Device affectedDevice, String text) {
		return videoEvent(new Date(), eventType, auditSession, affectedVideo, affectedDevice, text, null);
	}

	public static AuditEntry videoEvent(EventType eventType, AuditSession auditSession, VideoFile affectedVideo, Device affectedDevice, String text,
			Digest digest) {
		return videoEvent(new Date(), eventType, auditSession, affectedVideo, affectedDevice, text, digest);
	}

	public static AuditEntry videoEvent(Date timestamp, EventType eventType, AuditSession auditSession, VideoFile affectedVideo, Device affectedDevice,
			String text, Digest digest) {
		return videoEvent(timestamp, eventType, auditSession, affectedVideo, null, affectedDevice, text, digest, null);
	}

	public static AuditEntry videoEvent(Date timestamp, EventType eventType, AuditSession auditSession, VideoFile affectedVideo,
			Incident affectedIncident, Device affectedDevice, String text, Digest digest, AuditLocation location) {
		return videoEvent(timestamp, eventType, auditSession, affectedVideo, affectedIncident, affectedDevice, text, digest, location, null);
	}

	/**
	 * The widest video overload sets every affected field, even when null. Nulls passed in by the
	 * shorter overloads are stored as null rather than skipped.
	 */
	public static AuditEntry videoEvent(Date timestamp, EventType eventType, AuditSession auditSession, VideoFile affectedVideo,
			Incident affectedIncident, Device affectedDevice, String text, Digest digest, AuditLocation location, ImportJob importJob) {
		AuditEntry e = new AuditEntry(timestamp, eventType, auditSession, text);
		e.setAffectedIncident(affectedIncident);
		e.setAffectedVideoFile(affectedVideo);
		// A transient device is replaced by null here, so the entry only points at a device for
		// which isTransient is false.
		e.setAffectedDevice(safeDevice(affectedDevice));
		e.setDigest(digest);
		e.setLocation(location);
		e.setAffectedImportJob(importJob);
		return e;
	}

	public static AuditEntry incidentEvent(EventType eventType, AuditSession auditSession, Incident affectedIncident, String text) {
		return incidentEvent(eventType, auditSession, affectedIncident, text, null);
	}

	public static AuditEntry incidentEvent(EventType eventType, AuditSession auditSession, Incident affectedIncident, String text, AuditLocation location) {
		return incidentEvent(eventType, auditSession, affectedIncident, text, location, null);
	}

	/**
	 * The timestamp is taken at call time. Incident entries never carry a video or a device.
	 */
	public static AuditEntry incidentEvent(EventType eventType, AuditSession auditSession, Incident affectedIncident, String text, AuditLocation location,
			ImportJob importJob) {
		Date timestamp = new Date();
		AuditEntry e = new AuditEntry(timestamp, eventType, auditSession, text);
		e.setAffectedIncident(affectedIncident);
		e.setLocation(location);
		e.setAffectedImportJob(importJob);
		return e;
	}

	/**
	 * Records both the incident and the user affected by the edit, for example a user added to or
	 * removed from it.
	 */
	public static AuditEntry incidentEditEvent(EventType eventType, AuditSession auditSession, Incident affectedIncident, AuditUser affectedUser, String text) {
		AuditEntry e = new AuditEntry(new Date(), eventType, auditSession, text);
		e.setAffectedIncident(affectedIncident);
		e.setAffectedUser(affectedUser);
		return e;
	}

	/**
	 * Unwraps the controller to its Device. device must not be null, because getDevice is called
	 * on it before anything else.
	 */
	public static AuditEntry deviceEvent(EventType eventType, AuditSession auditSession, DeviceController device, AuditUser deviceOperator, String text,
			AuditLocation location) {
		return deviceEvent(eventType, auditSession, device.getDevice(), deviceOperator, text, location);
	}

	public static AuditEntry deviceEvent(EventType eventType, AuditSession auditSession, Device device, AuditUser deviceOperator, String text,
			AuditLocation location) {
		return deviceEvent(new Date(), eventType, auditSession, device, deviceOperator, text, location);
	}

	public static AuditEntry deviceEvent(Date timestamp, EventType eventType, AuditSession auditSession, Device device, AuditUser deviceOperator, String text,
			AuditLocation location) {
		AuditEntry e = new AuditEntry(timestamp, eventType, auditSession, text);
		e.setAffectedDevice(safeDevice(device));
		// The operator is only set when non-null. Otherwise the entry keeps whatever affected user
		// AuditEntry starts with.
		if (deviceOperator != null) {
			e.setAffectedUser(deviceOperator);
		}
		e.setLocation(location);
		return e;
	}

	/**
	 * This variant identifies the video by its URN string rather than a VideoFile. It also takes a
	 * user and a digest instead of a location.
	 */
	public static AuditEntry deviceEvent(Date timesamp, EventType eventType, AuditSession auditSession, AuditUser affectedUser, Device affectedDevice,
			String affectedVideoFileUrn, String text, Digest digest) {
		AuditEntry e = new AuditEntry(timesamp, eventType, auditSession, text);
		e.setAffectedUser(affectedUser);
		e.setAffectedDevice(safeDevice(affectedDevice));
		e.setAffectedVideoFileUrn(affectedVideoFileUrn);
		e.setText(text);
		e.setDigest(digest);
		return e;
	}

	public static AuditEntry exportEvent(EventType eventType, AuditSession auditSession, ExportJob exportJob, String text, Digest digest) {
		AuditEntry e = new AuditEntry(new Date(), eventType, auditSession, text);
		e.setAffectedExportJob(exportJob);
		e.setDigest(digest);
		// The affected incident comes from the export job itself, so callers need not pass it
		// separately. With a null job, no incident is set.
		if (exportJob != null) {
			e.setAffectedIncident(exportJob.getIncident());
		}
		return e;
	}

	public static AuditEntry scheduledReportEvent(EventType eventType, AuditSession auditSession, String text) {
		return new AuditEntry(new Date(), eventType, auditSession, text);
	}

	/**
	 * A null device stays null, and a transient device becomes null. Any other device is returned
	 * unchanged.
	 */
	private static Device safeDevice(Device device) {
		if (device != null && device.isTransient()) {
			device = null;
		}
		return device;
	}

	public static AuditEntry apiKeyEvent(EventType eventType, AuditSession auditSession, String text, ApiKey key) {
		// The key must be non-null. When its role is USES_SYSTEM_ROLE, the name of the role
		// returned by getRole() is logged instead, so getRole() must be non-null then. Example:
		// text "Created", name "k1", another role value R and no expiry gives "Created: name=k1,
		// role=R".
		String s = text + ": name=" + key.getName() + ", role="  + (key.getKeyRole() != ApiKeyRole.USES_SYSTEM_ROLE ? key.getKeyRole() : key.getRole().getName());
		Date expiry = key.getExpiryTimeStamp();
		if (expiry != null) {
			// The expiry is added only when set, printed with Date.toString.
			s += ", expiry=" + expiry;
		}
		return event(auditSession, eventType, s);
	}

	/**
	 * Same as event, except the caller chooses the timestamp instead of taking the current time.
	 */
	public static AuditEntry testEvent(Date date, AuditSession auditSession, EventType eventType, String text) {
		return new AuditEntry(date, eventType, auditSession, text);
	}

	/** A change of the GPIO inputs of an in-car recorder; text lists the inputs and their states. */
	public static AuditEntry gpioEvent(EventType eventType, AuditSession auditSession, String text) {
		return event(auditSession, eventType, text);
	}

	public static AuditEntry roleElevationEvent(EventType eventType, AuditSession auditSession, String text) {
		return new AuditEntry(new Date(), eventType, auditSession, text);
	}

	/**
	 * Device, user and location are each set only when non-null. The device is stored as given,
	 * without passing through safeDevice.
	 */
	public static AuditEntry basEventLog(Date timestamp, EventType eventType, Device affectedDevice, AuditUser affectedUser, AuditSession auditSession, String text, AuditLocation location) {
		AuditEntry e = new AuditEntry(timestamp, eventType, auditSession, text);

		if (affectedDevice != null) {
			e.setAffectedDevice(affectedDevice);
		}
		if (affectedUser != null) {
			e.setAffectedUser(affectedUser);
		}
		if (location != null) {
			e.setLocation(location);
		}
		return e;
	}

}
