/*
 * An immutable burn-in overlay: the raw text plus the fields and separators it is split into,
 * exposed as a BURNIN metadata overlay.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayType;

import java.util.List;

public record BurninMetadata(
	String value,
	List<BurninField> fields,
	List<String> separators) implements MetadataOverlay {
	
	/**
	 * Null lists are rejected so that the formatter can call isEmpty without checks; value itself
	 * may be null.
	 */
	public BurninMetadata {
		if (fields == null) {
			throw new IllegalArgumentException("BurninMetadata fields undefined");
		}
		if (separators == null) {
			throw new IllegalArgumentException("BurninMetadata separators undefined");
		}		
	}
	
	/**
	 * This value-only form uses empty lists, which makes the formatter return the value as is.
	 */
	public BurninMetadata(String value) {
		this(value,List.of(),List.of());
	}
	
	public static BurninMetadata createEmpty() {
		return new BurninMetadata("");
	}

	@Override
	public MetadataOverlayType getType() {
		return MetadataOverlayType.BURNIN;
	}

	@Override
	public String getValue() {
		return value;
	}
}
