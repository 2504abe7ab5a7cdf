package com.albenex.pss.manager;

import java.util.Locale;

/**
 * Each constant carries the value used when no brand file is shipped. Its property name is derived
 * from the constant name, so renaming a constant changes the key that branded files must use.
 */
public enum BrandKey {
	/** Set when the brand changed from the first previous key */
	OLD_1(null),
	/** Set when the brand changed from the second previous key */
	OLD_2(null),
	/** Vendor part of the current brand key */
	CONFIG_KEY_VENDOR("Unbranded"),
	/** first old Vendor part of the brand key */
	CONFIG_KEY_VENDOR_OLD_1("VendorOld1"),
	/** second old Vendor part of the brand key */
	CONFIG_KEY_VENDOR_OLD_2("VendorOld2"),
	/** Product part of the current brand key */
	CONFIG_KEY_PRODUCT("VideoManager"),
	/** first old Product part of the brand key */
	CONFIG_KEY_PRODUCT_OLD_1("ProductOld1"),
	/** second old Product part of the brand key */
	CONFIG_KEY_PRODUCT_OLD_2("ProductOld2"),
	/** Name of the product */
	PRODUCT_NAME("Unbranded VideoManager"),
	/** first older name of the product */
	PRODUCT_NAME_OLD_1("Unbranded VideoManagerOld1"),
	/** second older name of the product */
	PRODUCT_NAME_OLD_2("Unbranded VideoManagerOld2"),
	/** name of the software that the manager is running on the manager
	 * server. */
	MANAGER_NAME("VideoManager"),
	/** name of this vendor's wearable video camera */
	VIDEOBADGE_NAME("Unbranded VB200 / VB300"),
	/** name of this vendor's portable video playback device */
	VIDEOTAG_NAME("Unbranded VT50 / VT100"),
	/** name of this vendor's wearable video camera running pss4 */
	PSS4_NAME("Unbranded V200 / VB400 / V500"),
	/** name of the video tag docking controller */
	DOCKCONTROLLER_NAME("Unbranded DockController"),
	/** name of the video badge smart dock */
	SMARTDOCK_NAME("Unbranded Smart Dock"),
	/** name of the V200 video badge smart dock */
	V200_SMARTDOCK("Unbranded V200 Smart Dock"),
	/** name of the V500 video badge smart dock */
	V500_SMARTDOCK("Unbranded V500 Smart Dock"),
	/** name of the edge controller */
	EDGECONTROLLER_NAME("Unbranded EdgeController"),
	/** name of the in-vehicle recorder */
	IVR_NAME("Unbranded IVR"),
	/** name of the the Site Manager */
	VDS_SITE_NAME("Site Manager"),
	/** name of the central master virtual manager */
	VDS_CENTRAL_NAME("Central VideoManager"),
	/** Short reference to a company name */
	COMPANY_SHORT("Unbranded"),
	/** Company web site URL*/
	COMPANY_URL("http://www.example.com/"),
	/** Name of this web server, as given on external web page */
	WEB_SERVER_NAME("Web Server"),
	/** Name of the site interface */
	SITE_NAME("Site"),
	/** Title of web application shown to client */
	PSSWEB_TITLE("Unbranded VideoManager"),
	/** Whether to show the login video on the login page. */
	PSSWEB_INCLUDE_LOGIN_VIDEO("false"),
	PSSWEB_INCLUDE_HELP("true"),
	VB100("VB100"),
	VB200("VB200"),
	VB300("VB300"),
	VB301("VB301"),
	VB321("VB321"),
	/** name of this vendor's wearable video camera running pss4 */
	HIPSS_VIDEOBADGE_NAME("Unbranded VB400"),
	VB400("VB400"),
	VB400N("VB400N"),
	V500("V500"),
	V500L("V500L"),
	V500W("V500W"),
	VT50("VT50"),
	VT100("VT100"),
	X100("X-100"),
	X200("X-200"),
	M500("M500"),
	M500E("M500E"),
	V700("V700"),
	SVX("SVX"),
	V200("V200"),
	VSERIES("VSeries"),
	DC200("DC-200"),
	DC100("DC-100"),
	DC("DC"),
	STREAM_NAME("Unbranded Streaming"),
	WEB_PORT("9080"),
	EXTERNAL_APP_NAME("External Application"),
	ENABLE_EXTERNAL_APP("false"),
	LICENSED_FEATURES("devices,streaming,assetimport,mediaprops"),
	DEVICE_FAMILY_VB("Unbranded VB200 / 300"),
	DEVICE_FAMILY_VB400("Unbranded VB400"),
	DEVICE_FAMILY_VT("Unbranded VT50 / 100"),
	DEVICE_FAMILY_BW("BodyWorn"),
	DEVICE_FAMILY_M500("Unbranded M500"),
	DEVICE_FAMILY_M500E("Unbranded M500E"),
	DEVICE_FAMILY_V700("Unbranded V700"),
	DEVICE_FAMILY_SVX("Unbranded SVX"),
	DEVICE_FAMILY_V500("Unbranded V500"),
	DEVICE_FAMILY_V200("Unbranded V200"),
	DEVICE_FAMILY_GENERIC("Generic"),
	COLOUR_SCHEME("{\"pageBg\":\"#f5f6f7\",\"textFg\":\"#000000\",\"anchorFg\":\"#007aaa\",\"darkBg\":\"#000000\",\"lightBg\":\"#d6d7d8\",\"navBg\":\"#213f59\",\"navFg\":\"#ffffff\",\"navActiveBg\":\"#3d576e\",\"navActiveFg\":\"#ffffff\",\"navHoverBg\":\"#596f83\",\"inIncidentHeaderBg\":\"#409bbf\"}"),
	COMPANION_APP_NAME("VB Companion"),
	/**
	 * The default colour scheme is a JSON object in one string, handed to callers unparsed.
	 */
	COMPANION_SERVICES_APP_NAME("VB Companion Services"),
	;
	

	private final String unbrandedValue;

	/**
	 * Only OLD_1 and OLD_2 have null defaults, which marks the unbranded build as never having
	 * changed brand.
	 */
	BrandKey(String unbrandedValue) {
		this.unbrandedValue = unbrandedValue;

	}
	
	/**
	 * @return the value to be used then there is no other information.
	 */
	public String getUnbrandedValue() {
		return unbrandedValue;
	}
	
	/**
	 * @param prefix
	 *            base prefix for the property name, for example 'pss.brand'
	 * @return the full property name to be used with this prefix.
	 */
	public String propertyName(String prefix) {
		// Lowercases the name and turns underscores into hyphens, e.g. CONFIG_KEY_VENDOR with
		// prefix pss.brand gives pss.brand.config-key-vendor. The Locale.ROOT setting keeps the
		// result the same under locales with special casing rules, such as Turkish.
		return prefix + "." + name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	public String makeRulesPrefix() {
		// The name is already upper case, so the result is e.g. BRAND_PSS4_NAME= for PSS4_NAME.
		return "BRAND_" + name().toUpperCase(Locale.ROOT) + '=';
	}
}
