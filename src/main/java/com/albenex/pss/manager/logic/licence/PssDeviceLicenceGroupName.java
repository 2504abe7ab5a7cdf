/*
 * Maps licence groups, given as enum values or as names, to display names. Most of these names
 * come from Brand.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.Brand;

public class PssDeviceLicenceGroupName {
	
	public static String getDisplayName(PssDeviceLicenceGroup g) {
		// A null group throws NullPointerException here, before default is reached.
		switch(g) {
			case VIDEOBADGE: return Brand.getVideoBadgeGroupName();
			case VIDEOTAG: return Brand.getVideoTagName();
			case BODYWORN: return "BodyWorn";
			case IVR: return Brand.getIvrName();
			case M500: return Brand.getM500Name();
			case V700: return Brand.getV700Name();
			case UNKNOWN: return "unknown";
			default: return "null";
		}
	}
	
	/**
	 * Unrecognised names fall back to the lowercased input, so "FOO" gives "foo". A null name
	 * makes valueOf throw NullPointerException, which is caught and gives "null".
	 */
	public static String getDisplayName(String licenceGroup) {
		try {
			PssDeviceLicenceGroup g = PssDeviceLicenceGroup.valueOf(licenceGroup);
			return getDisplayName(g);
		} catch (IllegalArgumentException | NullPointerException ex) {
			return licenceGroup != null ? licenceGroup.toLowerCase() : "null";
		}
	}
}
