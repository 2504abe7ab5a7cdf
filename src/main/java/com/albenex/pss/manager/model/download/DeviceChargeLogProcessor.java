package com.albenex.pss.manager.model.download;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Thins out the charger events of one device's event log, which are fed in time order (from a device log
 * file as it is read, or from stored recorder-event audit entries when old ones are purged): every event that
 * is not about charging is kept; of a run of charger events with the same text only the first is kept, and
 * then one an hour while the text stays the same.
 * <p>
 * Charger events are the lines starting with "CHARGE" or "CHARGER" (any case).
 */
public class DeviceChargeLogProcessor {

	public enum ChargeEventResult {
		KEEP,
		DISCARD
	}

	private static final long REPEAT_KEEP_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

	private String lastChargeText;
	private long lastKeptChargeTime;

	public ChargeEventResult processEvent(String detail, long timeMs) {
		if (detail == null || !isChargeEvent(detail)) {
			return ChargeEventResult.KEEP;
		}
		String text = detail.trim();
		if (text.equals(lastChargeText) && timeMs >= lastKeptChargeTime
				&& timeMs - lastKeptChargeTime < REPEAT_KEEP_INTERVAL_MS) {
			return ChargeEventResult.DISCARD;
		}
		lastChargeText = text;
		lastKeptChargeTime = timeMs;
		return ChargeEventResult.KEEP;
	}

	private static boolean isChargeEvent(String detail) {
		return detail.trim().toUpperCase(Locale.ROOT).startsWith("CHARGE");
	}
}
