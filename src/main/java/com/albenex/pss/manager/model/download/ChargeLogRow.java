/*
 * Turns one comma-split line of a device charge log into this row's fields, either by fixed
 * positions (process) or by header names (processP3pd), and fills the running counters for trip
 * time, time recording, time suspended and time since fully charged. Older short rows and all P3pd
 * rows get those counters by carrying forward the stored ChargeEntry that chargeEntryFetcher
 * returns for the row's log timestamp. A row older than that entry is rejected with null. The same
 * instance is overwritten and returned by every call, so a caller must use each result before
 * parsing the next line.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.VB300TemperatureUtil;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

public class ChargeLogRow {
	
	public String rowType;
	public Date logTimestamp;
	public Date dataTimestamp;
	public String systemState;
	public String powerState;
	public String chargerState;
	public int battery;
	public int tempMv;
	public double temperature;
	long uptime;
	/**
	 * -1 means the device is on battery or not fully charged; otherwise it is seconds spent fully
	 * charged on external power.
	 */
	long timeSinceAndStillFullyCharged;
	/**
	 * -1 means unknown, for example after a reboot or while fully charged on power.
	 */
	long tripTimeFromFullCharge;
	long timeRecording;
	long timeSuspended;
	String shutdownReason;

	public ChargeLogRow process(String[] split, Function<Date, ChargeEntry> chargeEntryFetcher) {
		rowType = split[0];
		// Timestamps arrive as whole seconds and are scaled to milliseconds, e.g. 5 becomes 5000.
		logTimestamp = new Date(Long.parseLong(split[1]) * 1000L);
		dataTimestamp = new Date(Long.parseLong(split[2]) * 1000L);
		systemState = split[3];
		powerState = split[4];
		chargerState = split[5];
		battery = Integer.parseInt(split[6]);
		tempMv = Integer.parseInt(split[7]);
		// Long rows carry every counter themselves, so no previous entry is consulted and nothing
		// can be rejected.
		if (split.length >= 14) {
			temperature = Double.parseDouble(split[8]);
			uptime = Long.parseLong(split[9]);
			timeSinceAndStillFullyCharged = Long.parseLong(split[10]);
			tripTimeFromFullCharge = Long.parseLong(split[11]);
			timeSuspended = Long.parseLong(split[12]);
			timeRecording = Long.parseLong(split[13]);
			shutdownReason = split.length > 14 ? split[14] : null;
		} else {
			// A startup row forces uptime to 0, which deriveDataFromPreviousEntry then treats as a
			// reboot.
			boolean startup = systemState.contains("startup");
			temperature = VB300TemperatureUtil.voltageToTemp(tempMv);
			ChargeEntry chargeEntry = chargeEntryFetcher.apply(logTimestamp);
			if (chargeEntry != null) {
				if (DateUtil.isBefore(logTimestamp, chargeEntry.getLogTimestamp())) {
					// Fields set above stay overwritten even though the row is rejected.
					return null;
				}
			}
			if (!startup && chargeEntry != null) {
				// Uptime is extrapolated from the previous entry, e.g. a stored uptime of 100 with
				// 30 seconds elapsed gives 130.
				uptime = chargeEntry.getUptime() + DateUtil.secondsElapsed(chargeEntry.getLogTimestamp(), logTimestamp);
			} else {
				uptime = 0;
			}
			deriveDataFromPreviousEntry(chargeEntry);
		}
		return this;
	}

	/**
	 * Each value is found through columnIndex by its header name, so column order may vary. Uptime
	 * comes straight from the row, and tempMv is not set, so it keeps whatever an earlier call
	 * left.
	 */
	public ChargeLogRow processP3pd(String[] split, Map<String, Integer> columnIndex, Function<Date, ChargeEntry> chargeEntryFetcher) {
		rowType = requiredString(split, columnIndex, "row-type");
		logTimestamp = new Date(requiredLong(split, columnIndex, "log-timestamp") * 1000L);
		dataTimestamp = new Date(requiredLong(split, columnIndex, "data-timestamp") * 1000L);
		systemState = requiredString(split, columnIndex, "system-state");
		powerState = requiredString(split, columnIndex, "power-state");
		chargerState = requiredString(split, columnIndex, "charger-state");
		// The battery-mV column is parsed as a long and narrowed to int.
		battery = (int) requiredLong(split, columnIndex, "battery-mV");
		temperature = requiredDouble(split, columnIndex, "temp-degC");
		uptime = requiredLong(split, columnIndex, "uptime");

		ChargeEntry chargeEntry = chargeEntryFetcher.apply(logTimestamp);
		if (chargeEntry != null) {
			if (DateUtil.isBefore(logTimestamp, chargeEntry.getLogTimestamp())) {
				return null;
			}
		}
		deriveDataFromPreviousEntry(chargeEntry);
		return this;
	}

	private void deriveDataFromPreviousEntry(ChargeEntry chargeEntry) {
		shutdownReason = "-";
		boolean onBattery = "battery".equals(powerState);
		boolean isFullyCharged = "done".equals(chargerState);
		boolean isRecording = systemState.contains("recording");
		boolean reboot = false;
		// A reboot is assumed when there is no earlier entry, uptime is zero, or uptime has gone
		// backwards; every counter then restarts.
		if (chargeEntry == null || uptime == 0 || uptime < chargeEntry.getUptime()) {
			reboot = true;
		}

		if (onBattery) {
			timeSinceAndStillFullyCharged = -1;

			if (reboot) {
				tripTimeFromFullCharge = -1;
				timeRecording = 0;
				timeSuspended = 0;
			} else {
				long time = DateUtil.secondsElapsed(chargeEntry.getLogTimestamp(), logTimestamp);
				// Leaving a full charge starts the trip from zero and clears the recording and
				// suspended totals.
				if (chargeEntry.isCharged()) {
					tripTimeFromFullCharge = 0;
					timeRecording = 0;
					timeSuspended = 0;
				} else {
					tripTimeFromFullCharge = chargeEntry.getTripTime();

					// a negative trip time means it is unknown, so it is not advanced
					if (tripTimeFromFullCharge >= 0) {
						// E.g. a stored trip of 600 seconds with 60 seconds elapsed gives 660.
						tripTimeFromFullCharge += time;
					}

					timeRecording = chargeEntry.getTimeRecording();
					timeSuspended = chargeEntry.getTimeSuspended();
					if (isRecording) {
						// The whole interval since the previous entry is credited to this row's
						// state, recording or not.
						timeRecording += time;
					} else {
						timeSuspended += time;
					}
				}
			}
		} else {
			if (reboot) {
				if (isFullyCharged) {
					timeSinceAndStillFullyCharged = 0;
				} else {
					timeSinceAndStillFullyCharged = -1;
				}
				tripTimeFromFullCharge = -1;
				timeRecording = 0;
				timeSuspended = 0;
			} else {
				long time = DateUtil.secondsElapsed(chargeEntry.getLogTimestamp(), logTimestamp);
				if (isFullyCharged) {
					// it is currently charged, initialise time counter if it wasn't already charged
					timeSinceAndStillFullyCharged = chargeEntry.getTimeSinceFullyCharged();
					if (timeSinceAndStillFullyCharged == -1) {
						// E.g. a stored -1 with 120 seconds elapsed gives 120, while a stored 300
						// gives 420.
						timeSinceAndStillFullyCharged = time;
					} else {
						timeSinceAndStillFullyCharged += time;
					}
					// Trip time counts only away from full charge, so it stays unknown while
					// charged on power.
					tripTimeFromFullCharge = -1;
				} else {
					timeSinceAndStillFullyCharged = -1;
					tripTimeFromFullCharge = chargeEntry.getTripTime();
				}

				// a negative trip time means it is unknown, so it is not advanced
				if (tripTimeFromFullCharge >= 0) {
					tripTimeFromFullCharge += time;
				}

				timeRecording = chargeEntry.getTimeRecording();
				timeSuspended = chargeEntry.getTimeSuspended();
				if (isRecording) {
					timeRecording += time;
				} else {
					timeSuspended += time;
				}
			}
		}
	}

	/**
	 * Throws IllegalArgumentException when the header has no such column or the row is too short,
	 * and trims the value it returns.
	 */
	private static String requiredValue(String[] split, Map<String, Integer> columnIndex, String columnName) {
		Integer index = columnIndex.get(columnName);
		if (index == null) {
			throw new IllegalArgumentException("Missing column '" + columnName + "' in V500 power-log header");
		}
		if (index >= split.length) {
			throw new IllegalArgumentException("Row is missing a value for column '" + columnName + "'");
		}
		return split[index].trim();
	}

	private static String requiredString(String[] split, Map<String, Integer> columnIndex, String columnName) {
		return requiredValue(split, columnIndex, columnName);
	}

	private static long requiredLong(String[] split, Map<String, Integer> columnIndex, String columnName) {
		// Non-numeric text throws NumberFormatException.
		return Long.parseLong(requiredValue(split, columnIndex, columnName));
	}

	private static double requiredDouble(String[] split, Map<String, Integer> columnIndex, String columnName) {
		return Double.parseDouble(requiredValue(split, columnIndex, columnName));
	}
}
