/*
 * Accumulates pending changes to an incident. Clips and child incidents map to OR-combined bit
 * flags, and attachments map to their latest audit event type. Free-text change descriptions
 * collect in a list that toString joins. Every add method marks the object updated, and
 * setCommitted makes hasChangesOtherThanCommit discount one list entry.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents changes that are being made to an incident in the transaction, but aren't yet persisted
 */
public class IncidentChanges {

  /**
   * Each flag is a distinct bit, so addClip can combine several clip modifications in one int.
   */
  public static final int CLIP_ADDED = 0x1;
  public static final int CLIP_DELETED = 0x2;
  public static final int CLIP_CLONED = 0x4;
  public static final int CLIP_EDITED_BOUNDS = 0x8;
  public static final int CLIP_EDITED_NOTES = 0x10;
  public static final int CLIP_EDITED_BOOKMARKS = 0x20;
  public static final int CLIP_EDITED_REDACTION = 0x40;
  public static final int CLIP_SELECTED_STREAM = 0x80;
  public static final int CLIP_EDITED_TRANSCRIPTION = 0x100;
  /**
   * Union of the bits 0x8 through 0x100, meaning every edit flag plus CLIP_SELECTED_STREAM,
   * without added, deleted or cloned.
   */
  public static final int CLIP_EDITED = 0x1f8;
  
  /**
   * Child incident flags are separate bits that addChildIncident ORs together in the same way.
   */
  public static final int CHILD_ADDED = 1;
  public static final int CHILD_DELETED = 2;
  public static final int CHILD_UPDATED = 4;

  private boolean updated;
  /**
   * LinkedHashMap keeps clips in the order they were first added; later flag merges do not move
   * them.
   */
  private LinkedHashMap<IncidentVideoClip, Integer> modifiedClips = new LinkedHashMap<>();
  private HashMap<IncidentAttachment, AuditEntry.EventType> attachmentActions = new HashMap<>();
  private HashMap<Incident, Integer> childIncidentActions = new HashMap<>();
  private List<String> changes = new ArrayList<>();
  private boolean committed = false;

  public Map<IncidentVideoClip, Integer> getModifiedClips() {
    return this.modifiedClips;
  }

  public Map<Incident, Integer> getModifiedChildren() {
    return this.childIncidentActions;
  }

  public boolean isUpdated() {
    return this.updated;
  }

  public void setUpdated() {
    this.updated = true;
  }

  /**
   * New flags merge with earlier ones: CLIP_ADDED followed by CLIP_EDITED_NOTES leaves 0x11 for
   * that clip.
   */
  public void addClip(IncidentVideoClip clip, int modifications) {
    this.updated = true;
    if (!modifiedClips.containsKey(clip)) {
      modifiedClips.put(clip, modifications);
    }
    else {
      modifiedClips.put(clip, modifiedClips.get(clip) | modifications);
    }
  }

  /**
   * A later action for the same attachment replaces the earlier one rather than combining with it.
   */
  public void add(IncidentAttachment attachment, AuditEntry.EventType action) {
    this.updated = true;
    attachmentActions.put(attachment, action);
  }

  public void add(String change) {
    this.updated = true;
    changes.add(change);
  }

  public void addChildIncident(Incident incident, int modifications) {
    this.updated = true;
    if (!childIncidentActions.containsKey(incident)) {
      childIncidentActions.put(incident, modifications);
    }
    else {
      childIncidentActions.put(incident, childIncidentActions.get(incident) | modifications);
    }

  }

  public boolean hasChangesOtherThanCommit() {
    // After setCommitted, one entry is discounted: committed with 1 change gives false and with 2
    // gives true, while uncommitted needs just 1.
    return changes.size() > (committed ? 1 : 0);
  }

  @Override
  public String toString() {
    return StringUtil.join(changes, ", ");
  }

  public static String formatChange(String title, Object before, Object after) {
    // Produces "title[before]->[after]", with StringUtil.toString rendering each value.
    return new String(title + "[" + StringUtil.toString(before) + "]->[" + StringUtil.toString(after) + "]");
  }

  public static String formatCustomField(CustomField f, Variant before, Variant after) {
    return formatChange(f.getDisplayName(), CustomFields.toString(f, before), CustomFields.toString(f, after));
  }

  public void setCommitted() {
    committed = true;
  }

  public boolean wasCommitted() {
    return committed;
  }

  public HashMap<IncidentAttachment, AuditEntry.EventType> getAttachmentActions() {
    return attachmentActions;
  }

  /**
   * Keeps clips flagged as added or bounds-edited, so a clip with only its notes edited is left
   * out.
   */
  public Collection<IncidentVideoClip> getAddedAndUpdatedClips() {
    return modifiedClips.entrySet().stream()
        .filter(e -> (e.getValue() & (CLIP_ADDED | CLIP_EDITED_BOUNDS)) != 0)
        .map(e -> e.getKey())
        .collect(Collectors.toList());
  }
}
