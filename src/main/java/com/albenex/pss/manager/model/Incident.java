package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.security.SecureRandom;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * An incident (table incident): a signed, owned collection of video clips (incident_video_clip, in
 * order), attached files (incident_attached_file), custom field values (incident_property) and
 * shares (incident_share). An incident may hold child incidents (parent_incident_id, in pi_idx
 * order). Its control and sync state say which server may edit it and whether the centre has its
 * latest edit. A deleted incident keeps its row with a deletion time until it is cleaned up.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "signature", "basestation_id" }))
public class Incident extends SerializableReplicatableHibernateEntity implements CustomFieldHolder, OwnedItem {
	private static final long serialVersionUID = 1L;

	private static final SecureRandom RANDOM = new SecureRandom();

	private String signature;
	private Basestation basestation;
	private PssUserOrGroup owner;
	private Double locationLat;
	private Double locationLng;
	private Date creationTimeStamp;
	private Date editTimeStamp;
	private Date deletionTimeStamp;
	private Date lastOwnerChangeTime;
	private boolean restricted;
	private String compositeVideoConfig;
	private Basestation copyOfBasestation;
	private String copyOfSignature;
	private IncidentControlState controlState = IncidentControlState.LOCAL;
	private IncidentSyncState syncState = IncidentSyncState.SYNCED;
	private Basestation sourceBasestation;
	private Incident parentIncident;
	private List<Incident> childIncidents = new ArrayList<>();
	private List<IncidentVideoClip> clips = new ArrayList<>();
	private List<IncidentAttachment> attachments = new ArrayList<>();
	private Map<PssUserOrGroup, ShareDetails> shares = new HashMap<>();
	private Map<CustomField, Variant> properties = new HashMap<>();
	private int userRelationship;

	protected Incident() {
	}

	/** A new local incident of this server, created now. */
	public Incident(String signature, PssUserOrGroup owner, GeoLocation location) {
		this.signature = signature;
		this.owner = owner;
		setLocation(location);
		this.basestation = Basestation.LOCAL;
		this.creationTimeStamp = new Date();
		this.editTimeStamp = this.creationTimeStamp;
	}

	/** A random signature for a new top-level incident; the caller makes sure it is unused. */
	public static String generateSignature() {
		return String.valueOf(100000 + RANDOM.nextInt(900000));
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/** The server the incident was created on; the signature is unique per basestation. */
	@ManyToOne
	@JoinColumn(name = "basestation_id")
	public Basestation getBasestation() {
		return basestation;
	}

	public void setBasestation(Basestation basestation) {
		this.basestation = basestation;
	}

	@Override
	@ManyToOne
	@JoinColumn(name = "owner_id")
	public PssUserOrGroup getOwner() {
		return owner;
	}

	public void setOwner(PssUserOrGroup owner) {
		this.owner = owner;
	}

	public Double getLocationLat() {
		return locationLat;
	}

	public void setLocationLat(Double locationLat) {
		this.locationLat = locationLat;
	}

	public Double getLocationLng() {
		return locationLng;
	}

	public void setLocationLng(Double locationLng) {
		this.locationLng = locationLng;
	}

	/** The location, from location_lat and location_lng; null when either is unset. */
	@Transient
	public GeoLocation getLocation() {
		return locationLat == null || locationLng == null ? null : new GeoLocation(locationLat, locationLng);
	}

	public void setLocation(GeoLocation location) {
		this.locationLat = location == null ? null : location.getLat();
		this.locationLng = location == null ? null : location.getLng();
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getEditTimeStamp() {
		return editTimeStamp;
	}

	public void setEditTimeStamp(Date editTimeStamp) {
		this.editTimeStamp = editTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastOwnerChangeTime() {
		return lastOwnerChangeTime;
	}

	public void setLastOwnerChangeTime(Date lastOwnerChangeTime) {
		this.lastOwnerChangeTime = lastOwnerChangeTime;
	}

	@Override
	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getCompositeVideoConfig() {
		return compositeVideoConfig;
	}

	public void setCompositeVideoConfig(String compositeVideoConfig) {
		this.compositeVideoConfig = compositeVideoConfig;
	}

	@Transient
	public boolean hasCompositeVideoConfig() {
		return compositeVideoConfig != null && !compositeVideoConfig.isEmpty();
	}

	/** The basestation of the incident this one was copied from, if it is a copy. */
	@ManyToOne
	@JoinColumn(name = "copy_of_basestation_id")
	public Basestation getCopyOfBasestation() {
		return copyOfBasestation;
	}

	public void setCopyOfBasestation(Basestation copyOfBasestation) {
		this.copyOfBasestation = copyOfBasestation;
	}

	public String getCopyOfSignature() {
		return copyOfSignature;
	}

	public void setCopyOfSignature(String copyOfSignature) {
		this.copyOfSignature = copyOfSignature;
	}

	public IncidentControlState getControlState() {
		return controlState;
	}

	public void setControlState(IncidentControlState controlState) {
		this.controlState = controlState;
	}

	public IncidentSyncState getSyncState() {
		return syncState;
	}

	public void setSyncState(IncidentSyncState syncState) {
		this.syncState = syncState;
	}

	/** The site the incident came from, for an incident a site controls. */
	@ManyToOne
	@JoinColumn(name = "source_basestation_id")
	public Basestation getSourceBasestation() {
		return sourceBasestation;
	}

	public void setSourceBasestation(Basestation sourceBasestation) {
		this.sourceBasestation = sourceBasestation;
	}

	@ManyToOne
	@JoinColumn(name = "parent_incident_id", insertable = false, updatable = false)
	public Incident getParentIncident() {
		return parentIncident;
	}

	public void setParentIncident(Incident parentIncident) {
		this.parentIncident = parentIncident;
	}

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "parent_incident_id")
	@OrderColumn(name = "pi_idx")
	public List<Incident> getChildIncidents() {
		return childIncidents;
	}

	public void setChildIncidents(List<Incident> childIncidents) {
		this.childIncidents = childIncidents;
	}

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "incident_id")
	@OrderColumn(name = "idx")
	public List<IncidentVideoClip> getClips() {
		return clips;
	}

	public void setClips(List<IncidentVideoClip> clips) {
		this.clips = clips;
	}

	@ElementCollection
	@CollectionTable(name = "incident_attached_file", joinColumns = @JoinColumn(name = "incident_id"))
	@OrderColumn(name = "idx")
	public List<IncidentAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<IncidentAttachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	@ElementCollection
	@CollectionTable(name = "incident_share", joinColumns = @JoinColumn(name = "incident_id"))
	@MapKeyJoinColumn(name = "user_id")
	public Map<PssUserOrGroup, ShareDetails> getShares() {
		return shares;
	}

	public void setShares(Map<PssUserOrGroup, ShareDetails> shares) {
		this.shares = shares;
	}

	@Override
	@ElementCollection
	@CollectionTable(name = "incident_property", joinColumns = @JoinColumn(name = "incident_id"))
	@MapKeyJoinColumn(name = "custom_field_id")
	public Map<CustomField, Variant> getProperties() {
		return properties;
	}

	public void setProperties(Map<CustomField, Variant> properties) {
		this.properties = properties;
	}

	public Variant getProperty(CustomField field) {
		return properties.get(field);
	}

	@Override
	@Transient
	public int getUserRelationship() {
		return userRelationship;
	}

	public void setUserRelationship(int userRelationship) {
		this.userRelationship = userRelationship;
	}

	@Override
	@Transient
	public Date getCfDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	/** The values of the built-in incident fields, worked out from the incident. */
	@Override
	@Transient
	public Variant getDerivedValue(CustomField f) {
		switch (f.getFieldType()) {
			case CREATION_TIME:
				return Variant.timestamp(creationTimeStamp);
			case UPDATE_TIME:
				return Variant.timestamp(editTimeStamp);
			case CLIP_COUNT:
				return Variant.text(String.valueOf(getClipCount()));
			case OWNER:
				return Variant.text(owner == null ? null : owner.getUsername());
			case SIGNATURE:
				return Variant.text(signature);
			default:
				throw new UnsupportedOperationException("Cannot derive value for field type " + f.getFieldType());
		}
	}

	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp != null;
	}

	/** Marks the incident deleted at the given time; its rows stay until cleanup. */
	public void delete(Date when) {
		this.deletionTimeStamp = when;
	}

	/** Undoes a deletion. */
	public void reinstate() {
		this.deletionTimeStamp = null;
	}

	@Transient
	public boolean isChildIncident() {
		return parentIncident != null;
	}

	/** The incident this one is nested in, or this one when it is top-level. */
	@Transient
	public Incident getOuterIncident() {
		return parentIncident == null ? this : parentIncident;
	}

	/**
	 * The signature as shown within its parent: for a child incident, the part after the parent's
	 * signature, or its 1-based place among the parent's children while it has no signature yet.
	 */
	@Transient
	public String getDisplaySignature() {
		if (parentIncident == null) {
			return signature;
		}
		String prefix = parentIncident.getSignature() + '-';
		if (signature != null && !signature.isEmpty()) {
			return signature.startsWith(prefix) ? signature.substring(prefix.length()) : signature;
		}
		return String.valueOf(parentIncident.getChildIncidents().indexOf(this) + 1);
	}

	/** A name for the incident in file names: its signature, or its id when it has none. */
	@Transient
	public String getDisplayName() {
		return signature == null || signature.isEmpty() ? String.valueOf(getId()) : signature;
	}

	/** How the incident is named in audit and log entries. */
	@Transient
	public String getLogReference() {
		return getDisplayName();
	}

	@Transient
	public int getClipCount() {
		return clips.size();
	}

	public void addClip(IncidentVideoClip clip) {
		clips.add(clip);
	}

	/** The clips of this incident followed by those of its child incidents. */
	@Transient
	public List<IncidentVideoClip> getClipsIncludingChildClips() {
		List<IncidentVideoClip> all = new ArrayList<>(clips);
		for (Incident child : childIncidents) {
			all.addAll(child.getClips());
		}
		return all;
	}

	/** The distinct video files of the clips in clip order, with those of the child incidents if asked. */
	public List<VideoFile> getAllVideoFiles(boolean includeChildIncidents) {
		Set<VideoFile> files = new LinkedHashSet<>();
		for (IncidentVideoClip clip : includeChildIncidents ? getClipsIncludingChildClips() : clips) {
			files.addAll(clip.getVideoFiles());
		}
		return new ArrayList<>(files);
	}

	/** Records the child incidents of this, being new, as added. */
	public void getNewChildChanges(IncidentChanges changes) {
		for (Incident child : childIncidents) {
			changes.addChildIncident(child, IncidentChanges.CHILD_ADDED);
		}
	}

	/** Applies imported metadata: its location, with the given clips, field values and composite configuration. */
	public IncidentChanges update(IncidentMetadata metadata, List<IncidentVideoClip> newClips,
			Map<CustomField, Variant> newProperties, String newCompositeVideoConfig) {
		return update(metadata.getLocation(), newClips, newProperties, newCompositeVideoConfig);
	}

	/**
	 * Applies the given location, clips, field values and composite video configuration, each only
	 * where given (not null), and returns what changed. Field values are merged into the stored
	 * ones; a bool value other than TRUE removes the property.
	 */
	public IncidentChanges update(GeoLocation location, List<IncidentVideoClip> newClips,
			Map<CustomField, Variant> newProperties, String newCompositeVideoConfig) {
		IncidentChanges changes = new IncidentChanges();
		if (location != null && !location.equals(getLocation())) {
			changes.add(IncidentChanges.formatChange("Location", getLocation(), location));
			setLocation(location);
		}
		if (newClips != null) {
			for (IncidentVideoClip clip : clips) {
				if (!newClips.contains(clip)) {
					changes.addClip(clip, IncidentChanges.CLIP_DELETED);
				}
			}
			for (IncidentVideoClip clip : newClips) {
				if (!clips.contains(clip)) {
					changes.addClip(clip, IncidentChanges.CLIP_ADDED);
				}
			}
			clips.clear();
			clips.addAll(newClips);
		}
		if (newProperties != null) {
			updateProperties(changes, newProperties);
		}
		if (newCompositeVideoConfig != null && !newCompositeVideoConfig.equals(compositeVideoConfig)) {
			changes.add(IncidentChanges.formatChange("Composite video", compositeVideoConfig, newCompositeVideoConfig));
			compositeVideoConfig = newCompositeVideoConfig;
		}
		return changes;
	}

	private void updateProperties(IncidentChanges changes, Map<CustomField, Variant> newProperties) {
		for (Map.Entry<CustomField, Variant> e : newProperties.entrySet()) {
			CustomField field = e.getKey();
			Variant value = e.getValue();
			if (field instanceof CustomBoolField && !Boolean.TRUE.equals(CustomBoolField.value(value))) {
				value = null;
			}
			Variant old = properties.get(field);
			if (!Objects.equals(old, value)) {
				changes.add(IncidentChanges.formatCustomField(field, old, value));
				if (value == null) {
					properties.remove(field);
				} else {
					properties.put(field, value);
				}
			}
		}
	}

	/**
	 * Makes this incident like the edited one and returns what changed. A clip of the edited
	 * incident is matched to a clip of this one by id, or through clonedFromClipMap (edited clip to
	 * the id of the clip it was cloned from); a matched clip with its own id takes the edited
	 * values, a cloned one takes the place of its source. Clips left unmatched are removed and
	 * handed to removedClipHandler (when given). Child incidents are matched by id the same way.
	 */
	public IncidentChanges update(Incident edited, Map<IncidentVideoClip, Long> clonedFromClipMap,
			Consumer<IncidentVideoClip> removedClipHandler) {
		IncidentChanges changes = new IncidentChanges();
		List<IncidentVideoClip> result = new ArrayList<>();
		Set<IncidentVideoClip> kept = new HashSet<>();
		for (IncidentVideoClip newClip : edited.getClips()) {
			Long clonedFromId = clonedFromClipMap == null ? null : clonedFromClipMap.get(newClip);
			Long matchId = newClip.getId() != null ? newClip.getId() : clonedFromId;
			IncidentVideoClip old = matchId == null ? null : findClip(matchId);
			if (old == null) {
				changes.addClip(newClip, clonedFromId != null ? IncidentChanges.CLIP_CLONED : IncidentChanges.CLIP_ADDED);
				result.add(newClip);
			} else if (newClip.getId() == null) {
				kept.add(old);
				changes.addClip(newClip, IncidentChanges.CLIP_CLONED | clipModifications(old, newClip));
				result.add(newClip);
			} else {
				kept.add(old);
				int modifications = clipModifications(old, newClip);
				if (modifications != 0) {
					copyClip(newClip, old);
					changes.addClip(old, modifications);
				}
				result.add(old);
			}
		}
		for (IncidentVideoClip old : clips) {
			if (!kept.contains(old)) {
				changes.addClip(old, IncidentChanges.CLIP_DELETED);
				if (removedClipHandler != null) {
					removedClipHandler.accept(old);
				}
			}
		}
		clips.clear();
		clips.addAll(result);

		updateAttachments(changes, edited.getAttachments());
		updateChildren(changes, edited.getChildIncidents(), clonedFromClipMap, removedClipHandler);

		GeoLocation location = edited.getLocation();
		if (!Objects.equals(location, getLocation())) {
			changes.add(IncidentChanges.formatChange("Location", getLocation(), location));
			setLocation(location);
		}
		if (!Objects.equals(edited.getCompositeVideoConfig(), compositeVideoConfig)) {
			changes.add(IncidentChanges.formatChange("Composite video", compositeVideoConfig, edited.getCompositeVideoConfig()));
			compositeVideoConfig = edited.getCompositeVideoConfig();
		}
		Map<CustomField, Variant> newProperties = new HashMap<>(edited.getProperties());
		for (CustomField field : properties.keySet()) {
			newProperties.putIfAbsent(field, null);
		}
		updateProperties(changes, newProperties);
		return changes;
	}

	private IncidentVideoClip findClip(long id) {
		for (IncidentVideoClip clip : clips) {
			if (clip.getId() != null && clip.getId() == id) {
				return clip;
			}
		}
		return null;
	}

	private static int clipModifications(IncidentVideoClip old, IncidentVideoClip edited) {
		int modifications = 0;
		if (!Objects.equals(old.getStartTimeStamp(), edited.getStartTimeStamp())
				|| !Objects.equals(old.getEndTimeStamp(), edited.getEndTimeStamp())
				|| !Objects.equals(old.getVideoFiles(), edited.getVideoFiles())) {
			modifications |= IncidentChanges.CLIP_EDITED_BOUNDS;
		}
		if (!Objects.equals(old.getNotes(), edited.getNotes())) {
			modifications |= IncidentChanges.CLIP_EDITED_NOTES;
		}
		if (!Objects.equals(old.getBookmarkConfig(), edited.getBookmarkConfig())) {
			modifications |= IncidentChanges.CLIP_EDITED_BOOKMARKS;
		}
		if (!Objects.equals(old.getAnnotationConfig(), edited.getAnnotationConfig())) {
			modifications |= IncidentChanges.CLIP_EDITED_REDACTION;
		}
		if (old.getAudioStreamIndex() != edited.getAudioStreamIndex()
				|| old.getVideoStreamIndex() != edited.getVideoStreamIndex()) {
			modifications |= IncidentChanges.CLIP_SELECTED_STREAM;
		}
		return modifications;
	}

	private static void copyClip(IncidentVideoClip from, IncidentVideoClip to) {
		to.setStartTimeStamp(from.getStartTimeStamp());
		to.setEndTimeStamp(from.getEndTimeStamp());
		to.setVideoFiles(new ArrayList<>(from.getVideoFiles()));
		to.setNotes(from.getNotes());
		to.setBookmarkConfig(from.getBookmarkConfig());
		to.setAnnotationConfig(from.getAnnotationConfig());
		to.setAudioStreamIndex(from.getAudioStreamIndex());
		to.setVideoStreamIndex(from.getVideoStreamIndex());
		to.setEditTimeStamp(new Date());
	}

	/** Attachments are matched by file; a file no longer listed is removed. */
	private void updateAttachments(IncidentChanges changes, List<IncidentAttachment> newAttachments) {
		List<IncidentAttachment> result = new ArrayList<>();
		for (IncidentAttachment attachment : newAttachments) {
			IncidentAttachment old = findAttachment(attachment.getAttachedFile());
			if (old == null) {
				changes.add(attachment, AuditEntry.EventType.INCIDENT_ATTACHMENT_ADD);
				result.add(attachment);
			} else {
				result.add(old);
			}
		}
		for (IncidentAttachment old : attachments) {
			if (!result.contains(old)) {
				changes.add(old, AuditEntry.EventType.INCIDENT_ATTACHMENT_DELETE);
			}
		}
		attachments.clear();
		attachments.addAll(result);
	}

	private IncidentAttachment findAttachment(AttachedFile file) {
		for (IncidentAttachment attachment : attachments) {
			if (Objects.equals(attachment.getAttachedFile(), file)) {
				return attachment;
			}
		}
		return null;
	}

	private void updateChildren(IncidentChanges changes, List<Incident> newChildren,
			Map<IncidentVideoClip, Long> clonedFromClipMap, Consumer<IncidentVideoClip> removedClipHandler) {
		List<Incident> result = new ArrayList<>();
		for (Incident newChild : newChildren) {
			Incident old = null;
			for (Incident child : childIncidents) {
				if (newChild.getId() != null && newChild.getId().equals(child.getId())) {
					old = child;
				}
			}
			if (old == null) {
				if (newChild.getParentIncident() == null) {
					newChild.setParentIncident(this);
				}
				changes.addChildIncident(newChild, IncidentChanges.CHILD_ADDED);
				result.add(newChild);
			} else {
				if (old.update(newChild, clonedFromClipMap, removedClipHandler).isUpdated()) {
					changes.addChildIncident(old, IncidentChanges.CHILD_UPDATED);
				}
				result.add(old);
			}
		}
		for (Incident old : childIncidents) {
			if (!result.contains(old)) {
				changes.addChildIncident(old, IncidentChanges.CHILD_DELETED);
			}
		}
		childIncidents.clear();
		childIncidents.addAll(result);
	}

	/**
	 * Sets the shares (where given), keeping the share details of users already shared with, and
	 * the restriction; what changed is added to the given changes, which are returned.
	 */
	public IncidentChanges updateSharing(IncidentChanges changes, Map<PssUserOrGroup, ShareDetails> newShares,
			boolean newRestricted) {
		if (newShares != null && !newShares.keySet().equals(shares.keySet())) {
			changes.add(IncidentChanges.formatChange("Shares", shares.keySet(), newShares.keySet()));
			shares.keySet().retainAll(newShares.keySet());
			for (Map.Entry<PssUserOrGroup, ShareDetails> e : newShares.entrySet()) {
				shares.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		if (newRestricted != restricted) {
			changes.add(IncidentChanges.formatChange("Restricted", restricted, newRestricted));
			restricted = newRestricted;
		}
		return changes;
	}
}
