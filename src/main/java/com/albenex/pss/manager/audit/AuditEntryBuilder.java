/*
 * Collects the fields of one audit record through chained setters and turns them into an
 * AuditEntry in build(). One of the three create methods starts each builder and fixes the session
 * choice: a given session, none, or the system session. The timestamp is taken at creation unless
 * it is overridden. The with-methods only store values on the builder. build() hands every
 * non-null field to the new entry and skips null ones. Several with-methods write the same fields,
 * so when two of them are called, the later call wins.
 */
package com.albenex.pss.manager.audit;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.Date;

public class AuditEntryBuilder {

	/**
	 * Set when the builder is created, not when build() runs. build() falls back to the current
	 * time only if withTimestamp(null) cleared it.
	 */
	private Date timestamp;
	private AuditSession auditSession;
	private AuditEntry.EventType eventType;
	
	private String text;
	
	private AuditUser user;
	private AuditUser affectedUserOrGroup;
	private AuditUser oldAffectedUserOrGroup;
	private Basestation basestation;
	private String client;
	private Digest.DigestType digestType;
	/**
	 * Keeps the array reference as given. Changes to the caller's array before build() show up in
	 * the entry.
	 */
	private byte[] digestBytes;
	private String affectedVideoFileUrn;
	/**
	 * Shared by import and export jobs. Whichever of withAffectedImportJob or
	 * withAffectedExportJob runs last decides the value.
	 */
	private String affectedImportExportJobSignature;
	private Device affectedDevice;
	private Basestation affectedIncidentBasestation;
	private String affectedIncidentSignature;
	private String affectedReportJobSignature;
	private AuditLocation location;
	
	public static AuditEntryBuilder create(AuditSession auditSession) {		
		AuditEntryBuilder builder = new AuditEntryBuilder();
		builder.timestamp = new Date();
		builder.auditSession = auditSession;
		
		return builder;
	}		
	
	/**
	 * The session stays null, and build() passes that null to the AuditEntry constructor unless
	 * withAuditSession is called first.
	 */
	public static AuditEntryBuilder createWithoutSession() {		
		AuditEntryBuilder builder = new AuditEntryBuilder();
		builder.timestamp = new Date();
		
		return builder;
	}
	
	public static AuditEntryBuilder createWithSystemSession() {		
		AuditEntryBuilder builder = new AuditEntryBuilder();
		builder.timestamp = new Date();
		builder.auditSession = AuditSession.SYSTEM;
		
		return builder;
	}

	public AuditEntryBuilder withAuditSession(AuditSession auditSession) {
		this.auditSession = auditSession;
		return this;
	}

	/**
	 * A null incident clears both the signature and the basestation, so an earlier
	 * withAffectedIncidentSignature or withAffectedIncidentBasestation is undone.
	 */
	public AuditEntryBuilder withAffectedIncident(Incident incident) {
		this.affectedIncidentSignature = incident != null ? incident.getSignature() : null;
		this.affectedIncidentBasestation = incident != null ? incident.getBasestation() : null;
		
		return this;
	}

	public AuditEntryBuilder withAffectedExportJob(ExportJob affectedExportJob) {
		// A non-null job also replaces the incident fields from its incident; a job without an
		// incident clears them. A null job clears only the job signature and leaves any incident
		// fields in place.
		if (affectedExportJob != null) {
			withAffectedIncident(affectedExportJob.getIncident());
			this.affectedImportExportJobSignature = affectedExportJob.getSignature();			
		} else {
			this.affectedImportExportJobSignature = null;
		}
		
		return this;
	}

	public AuditEntryBuilder withTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public AuditEntryBuilder withAffectedImportJob(ImportJob importJob) {
		this.affectedImportExportJobSignature = importJob == null ? null : importJob.getSignature();
		
		return this;
	}

	public AuditEntryBuilder withAffectedReportJob(ReportJob reportJob) {
		this.affectedReportJobSignature = reportJob == null ? null : reportJob.getSignature();
		
		return this;
	}

	public AuditEntryBuilder withEventType(AuditEntry.EventType eventType) {
		this.eventType = eventType;
		return this;
	}

	public AuditEntryBuilder withText(String text) {
		this.text = text;
		return this;
	}

	public AuditEntryBuilder withUser(AuditUser user) {
		this.user = user;
		return this;
	}

	public AuditEntryBuilder withAffectedUserOrGroup(AuditUser affectedUserOrGroup) {
		this.affectedUserOrGroup = affectedUserOrGroup;
		return this;
	}

	public AuditEntryBuilder withOldAffectedUserOrGroup(AuditUser oldAffectedUserOrGroup) {
		this.oldAffectedUserOrGroup = oldAffectedUserOrGroup;
		return this;
	}

	public AuditEntryBuilder withBasestation(Basestation basestation) {
		this.basestation = basestation;
		return this;
	}

	public AuditEntryBuilder withClient(String client) {
		this.client = client;
		return this;
	}

	public AuditEntryBuilder withDigestType(Digest.DigestType digestType) {
		this.digestType = digestType;
		return this;
	}

	public AuditEntryBuilder withDigestBytes(byte[] digestBytes) {
		this.digestBytes = digestBytes;
		return this;
	}

	public AuditEntryBuilder withAffectedDevice(Device affectedDevice) {
		this.affectedDevice = affectedDevice;
		return this;
	}
	
	/**
	 * A transient device is stored as null, so the entry gets no affected device. A null or
	 * non-transient device is kept as is.
	 */
	public AuditEntryBuilder withSafeAffectedDevice(Device affectedDevice) {
		this.affectedDevice = (affectedDevice != null && affectedDevice.isTransient() ? null : affectedDevice);
		return this;
	}

	public AuditEntryBuilder withAffectedIncidentBasestation(Basestation affectedIncidentBasestation) {
		this.affectedIncidentBasestation = affectedIncidentBasestation;
		return this;
	}

	public AuditEntryBuilder withAffectedIncidentSignature(String affectedIncidentSignature) {
		this.affectedIncidentSignature = affectedIncidentSignature;
		return this;
	}

	public AuditEntryBuilder withAffectedReportJobSignature(String affectedReportJobSignature) {
		this.affectedReportJobSignature = affectedReportJobSignature;
		return this;
	}

	public AuditEntryBuilder withLocation(AuditLocation location) {
		this.location = location;
		return this;
	}	
	
	public AuditEntryBuilder withDigest(Digest digest) {
		// Unlike the other setters, a null digest leaves any earlier digest type and bytes
		// unchanged.
		if(digest != null) {
			this.digestType = digest.type != null ? digest.type : null;
			this.digestBytes = digest.digest != null ? digest.digest : null;			
		}
		
		return this;
	}

	public AuditEntryBuilder withAffectedVideo(VideoFile affectedVideoFile) {
		this.affectedVideoFileUrn = affectedVideoFile == null ? null : affectedVideoFile.getUrn();
		return this;
	}

	/**
	 * build() does not reset the builder. Calling it twice gives two separate entries with the
	 * same values, and both get the same fallback-free timestamp if one was set.
	 */
	public AuditEntry build() {
		var entry = new AuditEntry(timestamp == null ? new Date() : timestamp, auditSession);
		entry.setEventType(eventType);
		entry.setText(text);
				
		// Each null check keeps whatever default the AuditEntry has for that field instead of
		// writing null over it.
		if (user != null) {
			entry.setUser(user);
		}
		
		if (affectedUserOrGroup != null) {
			entry.setAffectedUser(affectedUserOrGroup);
		}

		if (oldAffectedUserOrGroup != null) {
			entry.setOldAffectedUser(oldAffectedUserOrGroup);
		}

		if (basestation != null) {
			entry.setBasestation(basestation);
		}

		if (client != null) {
			entry.setClient(client);
		}
		
		if (digestType != null) {
			entry.setDigestType(digestType);
		}
		
		if (digestBytes != null) {
			entry.setDigestBytes(digestBytes);
		}
		
		if (affectedVideoFileUrn != null) {
			entry.setAffectedVideoFileUrn(affectedVideoFileUrn);
		}
		
		if (affectedImportExportJobSignature != null) {
			entry.setAffectedImportExportJobSignature(affectedImportExportJobSignature);
		}
		
		if (affectedDevice != null) {
			entry.setAffectedDevice(affectedDevice);
		}
		
		if (affectedIncidentBasestation != null) {
			entry.setAffectedIncidentBasestation(affectedIncidentBasestation);
		}
		
		if (affectedIncidentSignature != null) {
			entry.setAffectedIncidentSignature(affectedIncidentSignature);
		}
		
		if (affectedReportJobSignature != null) {
			entry.setAffectedReportJobSignature(affectedReportJobSignature);
		}	
		
		if (location != null) {
			entry.setLocation(location);
		}

		return entry;
	}

}
