/*
 * Holds a device's pre-recording settings as read from JSON by Gson: how many seconds of
 * pre-recording to keep and whether audio is kept in that window.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

public class PreRecordingSettings {
	public enum PrerecordTime {
		/**
		 * Gson writes the value name and also accepts the alternate when reading, so both "Off"
		 * and "OFF" parse to OFF.
		 */
		@SerializedName(value = "Off", alternate = "OFF")
		OFF,
		@SerializedName(value = "30", alternate = "THIRTY")
		THIRTY,
		@SerializedName(value = "60", alternate = "SIXTY")
		SIXTY,
		@SerializedName(value = "90", alternate = "NINETY")
		NINETY,
		@SerializedName(value = "120", alternate = "ONE_HUNDRED_TWENTY")
		ONE_HUNDRED_TWENTY;

		/**
		 * Each constant maps to its seconds, e.g. NINETY gives 90; the closing throw exists
		 * because Java requires every path through the method to return or throw.
		 */
		public int getTime() {
			switch (this) {
			case OFF:
				return 0;
			case THIRTY:
				return 30;
			case SIXTY:
				return 60;
			case NINETY:
				return 90;
			case ONE_HUNDRED_TWENTY:
				return 120;
			}
			throw new Error("Unrecognised Prerecord time");
		}
	}

	public PrerecordTime prerecordTime;
	public boolean prerecordAudio;
}
