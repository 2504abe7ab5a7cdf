package com.albenex.pss.manager.model;

/**
 * The choices a user made when creating an export, for the options the export profile leaves editable (null: take
 * the profile's default), plus the clips selected and whether the export is only simulated (previews).
 */
public class ExportProfileOverrides {
	public Boolean includeTitlePages;
	public Boolean includeOverlay;
	public Boolean includeWatermark;
	public Boolean includeOriginalFootage;
	public Boolean includeConfidentialMetadata;
	public Boolean ntscDvd;
	public Boolean includeConvertedFootage;
	public Boolean includeGpsMetadata;
	public Long[] selectedClipIds;
	public boolean simulatedExport;

	/**
	 * The selected clip ids without nulls, or null when no selection was made.
	 */
	public long[] getSelectedClipIds() {
		if (selectedClipIds == null) {
			return null;
		}
		return java.util.Arrays.stream(selectedClipIds).filter(java.util.Objects::nonNull).mapToLong(Long::longValue).toArray();
	}
}
