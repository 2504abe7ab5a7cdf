package com.albenex.pss.manager.logic.device;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Converts between the vendor's device ids and serial numbers. A device id is a MAC-style id in
 * the vendor's block, "00:c0:d4:" followed by three octets, and the serial number is those three
 * octets as six hex digits: serial "0a1b2c" is device "00:c0:d4:0a:1b:2c" (as SupportResource
 * builds dock controller ids).
 */
public class SerialNumberUtil {
	private static final String VENDOR_DID_PREFIX = "00:c0:d4:";

	private static final Pattern SERIAL_NUMBER = Pattern.compile("[0-9a-f]{6}");

	private static final Pattern VENDOR_DID = Pattern.compile("00:c0:d4:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}");

	private SerialNumberUtil() {
	}

	/**
	 * The device id for a six hex digit serial number.
	 *
	 * @throws IllegalArgumentException when the serial number is not six hex digits
	 */
	public static String getAlbenexDidFromSerialNumber(String serialNumber) {
		String serial = serialNumber == null ? "" : serialNumber.trim().toLowerCase(Locale.ROOT);
		if (!SERIAL_NUMBER.matcher(serial).matches()) {
			throw new IllegalArgumentException("Invalid serial number: " + serialNumber);
		}
		return VENDOR_DID_PREFIX + serial.substring(0, 2) + ":" + serial.substring(2, 4) + ":" + serial.substring(4, 6);
	}

	/**
	 * The serial number of a device id in the vendor's block, or null for any other id.
	 */
	public static String getSerialNumberFromDid(String did) {
		if (did == null) {
			return null;
		}
		String id = did.trim().toLowerCase(Locale.ROOT);
		if (!VENDOR_DID.matcher(id).matches()) {
			return null;
		}
		return id.substring(VENDOR_DID_PREFIX.length()).replace(":", "");
	}
}
