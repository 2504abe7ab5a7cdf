package com.albenex.pss.manager.model.msiportal;

import java.util.LinkedHashMap;

/**
 * The portal's metadata document as read from its endpoint and passed to the listeners. Its members are not
 * used by the server itself, so it is kept whole as a JSON object (name to value).
 */
public class MsiPortalMetadataAdto extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
