package com.albenex.pss.manager;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * Contains the brand as a static strings. Each string is identified by a
 * logical key, and configured using a property in the properties file shipped
 * with the binary.
 * </p>
 */
public class Brand {

	private static final Map<BrandKey, String> strings = new HashMap<BrandKey, String>(BrandKey.values().length);
	private static URL licenceResource;
	private static final String PROPPREFIX = "pss.brand";

	static {
		// The resource name is the class name lowercased with dots as slashes, so it is
		// /com/albenex/pss/manager/brand.properties next to this class.
		String brandResourse = '/' + Brand.class.getName().replace('.', '/').toLowerCase(Locale.ROOT) + ".properties";
		InputStream is = Brand.class.getResourceAsStream(brandResourse);
		// If there is no brand, use the Unbranded strings.
		if(is == null) {
			// With no brand file every key gets its built-in unbranded value, so OLD_1 and OLD_2
			// stay null and both getBrandChanged methods return false.
			for(BrandKey key : BrandKey.values()) {
				strings.put(key, key.getUnbrandedValue());
			}
			// The unbranded licence is looked up in this class's package; if it is absent
			// licenceResource stays null here, with no Error raised as in the branded path.
			licenceResource = Brand.class.getResource("/" + Brand.class.getPackage().getName().replace('.', '/') + "/unbranded_licence_agreement.html");
		} else {
			Properties props = new Properties();
			try {
				// The stream is closed after loading; it is only read once during class
				// initialisation.
				props.load(is);
			} catch(IOException e) {
				// Throwing Error from a static initialiser makes the class unusable: every later
				// use fails with NoClassDefFoundError, so a damaged brand file stops the program
				// rather than running half-branded.
				throw new Error(e);
			} finally {
				try {
					is.close();
				} catch(IOException closeError) {
					// Nothing more to do; the properties are already read or the load failed.
				}
			}
			for(BrandKey key : BrandKey.values()) {
				// Keys missing from the properties file are stored as null, not as the unbranded
				// value; a branded file must list every key that callers read without a null
				// check.
				strings.put(key,  props.getProperty(key.propertyName(PROPPREFIX)));
			}
			// The licence path is taken as given and resolved relative to this class unless it
			// starts with a slash.
			String licenceResourceName = props.getProperty(PROPPREFIX + ".licence");
			licenceResource = Brand.class.getResource(licenceResourceName);
			// A branded build must ship its licence, so a missing one fails at startup instead of
			// later in getLicense.
			if(licenceResource == null) {
				throw new Error("Could not find license in " + licenceResourceName);
			}
		}
	}
	
	/**
	 * @return whether the brand at some point changed from the original key
	 *         'Unbranded'.
	 */
	public static boolean getBrandChanged1() {
		// True only when the branded file sets pss.brand.old-1; the unbranded defaults leave it
		// null.
		return strings.get(BrandKey.OLD_1) != null;
	}

	/**
	 * @return whether the brand at some point changed from a previous key.
	 */
	public static boolean getBrandChanged2() {
		return strings.get(BrandKey.OLD_2) != null;
	}

	/**
	 * @return Vendor part of the current brand key
	 */
	public static String getConfigKeyVendor() {
		return strings.get(BrandKey.CONFIG_KEY_VENDOR);
	}

	/**
	 * @return old Vendor part of the brand key
	 * @see #getBrandChanged1()
	 */
	public static String getConfigKeyVendorOld1() {
		return strings.get(BrandKey.CONFIG_KEY_VENDOR_OLD_1);
	}

	/**
	 * @return old Vendor part of the brand key
	 * @see #getBrandChanged2()
	 */
	public static String getConfigKeyVendorOld2() {
		return strings.get(BrandKey.CONFIG_KEY_VENDOR_OLD_2);
	}

	/**
	 * @return Product part of the current brand key
	 */
	public static String getConfigKeyProduct() {
		return strings.get(BrandKey.CONFIG_KEY_PRODUCT);
	}

	/**
	 * @return old Product part of the brand key
	 * @see #getBrandChanged1()
	 */
	public static String getConfigKeyProductOld1() {
		return strings.get(BrandKey.CONFIG_KEY_PRODUCT_OLD_1);
	}

	/**
	 * @return old Product part of the brand key
	 * @see #getBrandChanged2()
	 */
	public static String getConfigKeyProductOld2() {
		return strings.get(BrandKey.CONFIG_KEY_PRODUCT_OLD_2);
	}

	/**
	 * @return whole product name, including company, as a single label
	 */
	public static String getProductName() {
		return strings.get(BrandKey.PRODUCT_NAME);
	}

	/**
	 * @return old whole product name, including company, or null if no change.
	 */
	public static String getProductNameOld1() {
		return strings.get(BrandKey.PRODUCT_NAME_OLD_1);
	}

	/**
	 * @return name of the software that the manager is running on the manager
	 *         server
	 */
	public static String getManagerName() {
		return strings.get(BrandKey.MANAGER_NAME);
	}

	/**
	 * @return name of this vendor's wearable video camera
	 */
	public static String getVideoBadgeName() {
		return strings.get(BrandKey.VIDEOBADGE_NAME);
	}

	/**
	 * @return name of this vendor's portable video playback device
	 */
	public static String getVideoTagName() {
		return strings.get(BrandKey.VIDEOTAG_NAME);
	}

	/**
	 * @return name of this vendor's wearable video camera which runs pss4
	 */
	public static String getPss4Name() {
		return strings.get(BrandKey.PSS4_NAME);
	}

	/**
	 * @return name of the video tag docking controller
	 */
	public static String getDockControllerName() {
		return strings.get(BrandKey.DOCKCONTROLLER_NAME);
	}

	/**
	 * @return name of the video badge smart dock
	 */
	public static String getSmartDockName() {
		return strings.get(BrandKey.SMARTDOCK_NAME);
	}

	/**
	 * @return name of the v-series smart dock
	 */
	public static String getV200SmartDockName() {
		return strings.get(BrandKey.V200_SMARTDOCK);
	}
	public static String getV500SmartDockName() {
		return strings.get(BrandKey.V500_SMARTDOCK);
	}

	/**
	 * @return name of the edge controller
	 */
	public static String getEdgeControllerName() {
		return strings.get(BrandKey.EDGECONTROLLER_NAME);
	}

	/**
	 * @return name of the in-vehicle recorder
	 */
	public static String getIvrName() {
		return strings.get(BrandKey.IVR_NAME);
	}

	/**
	 * @return name of the virtual manager that runs on each site
	 */
	public static String getSiteManagerName() {
		return strings.get(BrandKey.VDS_SITE_NAME);
	}

	/**
	 * @return name of the central master virtual manager
	 */
	public static String getCentralManagerName() {
		return strings.get(BrandKey.VDS_CENTRAL_NAME);
	}

	/**
	 * @return short reference to the company that made this product.
	 */
	public static String getCompanyShort() {
		return strings.get(BrandKey.COMPANY_SHORT);
	}

	/**
	 * @return web site URL for the company that made this product.
	 */
	public static String getCompanyUrl() {
		return strings.get(BrandKey.COMPANY_URL);
	}

	/**
	 * Opens the licence file and returns an input stream. You must close the
	 * stream once done so IO resources can be freed up.
	 * 
	 * @throws IOException
	 *             if the licence resource cannot be opened
	 * @return a stream for reading licence agreement file
	 */
	public static InputStream getLicense() throws IOException {
		// Each call opens a new stream that the caller owns and must close. Throws
		// NullPointerException if no licence resource was found in the unbranded path.
		return licenceResource.openStream();
	}

	/**
	 * @return brand for product: {@link Device.Type#VB100}
	 */
	public static String getVb100Name() {
		return strings.get(BrandKey.VB100);
	}

	/**
	 * @return brand for product: {@link Device.Type#VB200}
	 */
	public static String getVb200Name() {
		return strings.get(BrandKey.VB200);
	}

	/**
	 * @return brand for product: {@link Device.Type#VB300}
	 */
	public static String getVb300Name() {
		return strings.get(BrandKey.VB300);
	}

	/**
	 * @return brand for product: {@link Device.Type#VB301}
	 */
	public static String getVb301Name() {
		return strings.get(BrandKey.VB301);
	}

	/**
	 * @return brand for product: {@link Device.Type#VB321}
	 */
	public static String getVb321Name() {
		return strings.get(BrandKey.VB321);
	}

	/**
	 * @return name of this vendor's wearable video camera which runs pss4
	 */
	public static String getVideoBadgePss4Name() {
		return strings.get(BrandKey.HIPSS_VIDEOBADGE_NAME);
	}

	/**
	 * @return brand for product: {@link Device.Type#VB400}
	 */
	public static String getVb400Name() {
		return strings.get(BrandKey.VB400);
	}

	public static String getVb400NName() {
		return strings.get(BrandKey.VB400N);
	}
	
	/**
	 * @return brand for product: {@link Device.Type#V500}
	 */
	public static String getV500Name() {
		return strings.get(BrandKey.V500);
	}

	/**
	 * @return brand for product: {@link Device.Type#V500L} (V500L)
	 */
	public static String getV500LteName() {
		return strings.get(BrandKey.V500L);
	}
	
	/**
	 * @return brand for product: {@link Device.Type#V500W} (V500W)
	 */
	public static String getV500WifiName() {
		return strings.get(BrandKey.V500W);
	}
	
	/**
	 * @return brand for product: {@link Device.Type#VT100}
	 */
	public static String getVt100Name() {
		return strings.get(BrandKey.VT100);
	}

	/**
	 * @return brand for product: {@link Device.Type#VT50}
	 */
	public static String getVt50Name() {
		return strings.get(BrandKey.VT50);
	}

	/**
	 * @return brand for product: {@link Device.Type#X100}
	 */
	public static String getX100Name() {
		return strings.get(BrandKey.X100);
	}

	/**
	 * @return brand for product: {@link Device.Type#X200}
	 */
	public static String getX200Name() {
		return strings.get(BrandKey.X200);
	}

	/**
	 * @return brand for product: {@link Device.Type#M500}
	 */
	public static String getM500Name() {
		return strings.get(BrandKey.M500);
	}

	/**
	 * @return brand for product: {@link Device.Type#M500E}
	 */
	public static String getM500EName() {
		return strings.get(BrandKey.M500E);
	}

	/**
	 * @return brand for product: {@link Device.Type#V700}
	 */
	public static String getV700Name() {
		return strings.get(BrandKey.V700);
	}

	/**
	 * @return brand for product: {@link Device.Type#SVX}
	 */
	public static String getSvxName() {
		return strings.get(BrandKey.SVX);
	}

	/**
	 * @return brand for product: {@link Device.Type#V200}
	 */
	public static String getV200Name() {
		return strings.get(BrandKey.V200);
	}

	
	/**
	 * @return brand for the VSeries product family includes V200 & V500.
	 */
	public static String getVSeriesName() {
		return strings.get(BrandKey.VSERIES);
	}

	/**
	 * @return brand for product: {@link Device.Family#VB}
	 */
	public static String getDeviceFamilyVbName() {
		return strings.get(BrandKey.DEVICE_FAMILY_VB);
	}
	/**
	 * These one-line getters follow the same rule: the value is null when a branded file omits the
	 * key.
	 */
	public static String getDeviceFamilyVb400Name() { return strings.get(BrandKey.DEVICE_FAMILY_VB400); }
	public static String getDeviceFamilyVtName() { return strings.get(BrandKey.DEVICE_FAMILY_VT); }
	public static String getDeviceFamilyBwName() { return strings.get(BrandKey.DEVICE_FAMILY_BW); }
	public static String getDeviceFamilyM500Name() { return strings.get(BrandKey.DEVICE_FAMILY_M500); }
	public static String getDeviceFamilyM500EName() { return strings.get(BrandKey.DEVICE_FAMILY_M500E); }
	public static String getDeviceFamilyV700Name() { return strings.get(BrandKey.DEVICE_FAMILY_V700); }
	public static String getDeviceFamilySvxName() { return strings.get(BrandKey.DEVICE_FAMILY_SVX); }
	public static String getDeviceFamilyGenericName() { return strings.get(BrandKey.DEVICE_FAMILY_GENERIC); }
	public static String getDeviceFamilyV500Name() { return strings.get(BrandKey.DEVICE_FAMILY_V500); }
	public static String getDeviceFamilyV200Name() { return strings.get(BrandKey.DEVICE_FAMILY_V200); }
	/**
	 * Any family without its own case, including ones added to DeviceProfileFamily later, gets the
	 * generic name. A null family throws NullPointerException at the switch.
	 */
	public static String getDeviceFamilyNameFor(DeviceProfileFamily family) {
		switch (family) {
			case VB:
				return getDeviceFamilyVbName();
			case VB_400:
				return getDeviceFamilyVb400Name();
			case VT:
				return getDeviceFamilyVtName();
			case BW:
				return getDeviceFamilyBwName();
			case M500:
				return getDeviceFamilyM500Name();
			case M500E:
				return getDeviceFamilyM500EName();
			case V700:
				return getDeviceFamilyV700Name();
			case V500:
				return getDeviceFamilyV500Name();
			case V200:
				return getDeviceFamilyV200Name();
			case SVX:
				return getDeviceFamilySvxName();
			default:
				return getDeviceFamilyGenericName();
		}
	}

	/**
	 * @return brand for the VB and VB400 family groups combined
	 */
	public static String getVideoBadgeGroupName() {
		// Joins the two family names, for example "Unbranded VB200 / 300 / Unbranded VB400" with
		// the unbranded values; a missing key appears as the text "null".
		return getDeviceFamilyVbName() + " / " + getDeviceFamilyVb400Name();
	}

	/**
	 * @return brand for product: {@link Device.Type#DC200}
	 */
	public static String getDc200Name() {
		return strings.get(BrandKey.DC200);
	}

	/**
	 * @return brand for product: {@link Device.Type#DC100}
	 */
	public static String getDc100Name() {
		return strings.get(BrandKey.DC100);
	}

	/**
	 * @return brand for product: generic DC
	 */
	public static String getDcName() {
		return strings.get(BrandKey.DC);
	}

	/**
	 * @return licensed features.
	 */
	public static String getLicencedFeatures() {
		return strings.get(BrandKey.LICENSED_FEATURES);
	}
	
	/**
	 * Prints every key with its resolved value, which helps check that a brand file covers all
	 * keys. Any failure, including one from static initialisation, is only printed.
	 */
	public static void main(String[] args) {
		try {
			Log LOG = Log.makeLog();
			for(BrandKey key : BrandKey.values()) {
				LOG.info("%s: %s", key.name(), strings.get(key));
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return name of the web server.
	 */
	public static String getWebServerName() {
		return strings.get(BrandKey.WEB_SERVER_NAME);
	}
	
	public static String getSiteName() {
		return strings.get(BrandKey.SITE_NAME);
	}

	/**
	 * @return the title of the web application.
	 */
	public static String getPssWebTitle() {
		return strings.get(BrandKey.PSSWEB_TITLE);
	}

	/**
	 * @return whether to show the login video on the login page.
	 */
	public static boolean getPssWebIncludeLoginVideo() {
		// Boolean.parseBoolean returns false for null or any text other than "true" in any case,
		// so a missing key turns the feature off.
		return Boolean.parseBoolean(strings.get(BrandKey.PSSWEB_INCLUDE_LOGIN_VIDEO));
	}

	/**
	 * @return streaming service name
	 */
	public static String getStreamingName() {
		return strings.get(BrandKey.STREAM_NAME);
	}

	/**
	 * Throws NumberFormatException if the value is missing or not a decimal integer; the unbranded
	 * default is 9080.
	 */
	public static int getDefaultWebListenPort() {
		String stringPort = strings.get(BrandKey.WEB_PORT);
		return Integer.parseInt(stringPort);
	}

	public static boolean getIncludeWebHelp() {
		// The unbranded default is "true", but a branded file that omits the key gives false.
		return Boolean.parseBoolean(strings.get(BrandKey.PSSWEB_INCLUDE_HELP));
	}

	public static String getExternalAppName() {
		return strings.get(BrandKey.EXTERNAL_APP_NAME);
	}

	public static boolean getEnableExternalAppDefault() {
		return Boolean.parseBoolean(strings.get(BrandKey.ENABLE_EXTERNAL_APP));
	}

	public static String getColourSchemeJson() {
		return strings.get(BrandKey.COLOUR_SCHEME);
	}

	public static String getCompanionAppName() { return strings.get(BrandKey.COMPANION_APP_NAME); }
	public static String getCompanionServicesAppName() { return strings.get(BrandKey.COMPANION_SERVICES_APP_NAME); }
}
