package com.albenex.pss.manager.model.deletion;

/** record holding restrictions on offloading or recording due to (MediaCategory) settings */
public record MediaCategoryRestrictions(MediaCategoryRestrictionDetail offloadRestriction, MediaCategoryRestrictionDetail recordRestriction) {
	
	/**
	 * True only when an offload restriction detail was supplied; null means none.
	 */
	public boolean hasOffloadRestriction() {
		return offloadRestriction != null;
	}
	
	public boolean hasRecordRestriction() {
		return recordRestriction != null;
	}
}
