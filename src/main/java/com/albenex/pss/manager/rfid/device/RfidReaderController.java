package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.ScanEvent;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Locale;

/**
 * An RFID reader connected to the server: it reports the tags it reads and shows the outcome of
 * the touch assign each scan starts (success, failure, waiting for a tag).
 *
 * @param <D> the device type
 */
public interface RfidReaderController<D> {
	Log LOG = Log.makeLog();

	/** The mask that lets every tag type through. */
	String DEFAULT_MASK = "FFFFFFFF";

	/**
	 * The tag type mask as a reader takes it: 8 hex digits in reversed byte order, or
	 * {@link #DEFAULT_MASK} for empty, over-long or non-hex input.
	 */
	static String sanitizeTagTypeMaskForVmex(String mask) {
		String hex = StringUtil.trimToEmpty(mask).toUpperCase(Locale.ROOT);
		if (hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		if (hex.isEmpty() || hex.length() > 8) {
			return DEFAULT_MASK;
		}
		try {
			return StringUtil.byteOrderReverse(String.format("%08X", Long.parseLong(hex, 16)));
		} catch (NumberFormatException e) {
			LOG.error(e, "invalid rfid mask %s", mask);
			return DEFAULT_MASK;
		}
	}

	ScanEvent<RfidReaderController<D>, D> getCurrentEvent();

	void setCurrentEvent(ScanEvent<RfidReaderController<D>, D> event);

	void tagDiscovered(String id);

	void deviceDisconnected();

	void shutdown();

	/** Shows that the scan assigned a device. */
	void success();

	/** Shows that the scan failed. */
	void failure();

	/** Shows that the reader waits for a tag. */
	void awaitTag();

	/** Shows a brief success, for a scan that needed no assignment. */
	void shortSuccess();
}
