/*
 * Holds the platform-level IVR configuration as plain objects with public fields. These cover
 * audio/video inputs with their recording and live-view streams and PTZ control, GPIO sensors and
 * outputs, Wi-Fi settings and local GPS settings.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IvrPlatformConfigDto {
	public static class Auth {
		public String user;

		@JsonRedact
		public String password;
	}

	public static class Stream {
		public String name;
		public String type;
		/**
		 * These stay null unless a converter sets them to false, as it does for audio-only or
		 * video-only inputs.
		 */
		public Boolean video;
		public Boolean audio;
		public String uri;
		public Integer maxUdpPacketSize;
		public boolean disconnectWhenIdle;
		public Auth auth;
		public String dar;
		/**
		 * Defaults to true; the other booleans start false and the wrapper fields start null until
		 * set.
		 */
		public boolean passthroughCertified = true;
		public boolean hflip;
		public String transport;
		public Integer videoLatencyMs;
		public Integer audioLatencyMs;
		public Integer videoInitialLatencyMs;
		public Integer audioInitialLatencyMs;

		/**
		 * Plain ints, so 0 means no byte rate, which is what the live-view streams are given.
		 */
		public int videoByteRate;
		public int audioByteRate;

	}

	public static class PtzAxisConfig {
		public Integer speed;
	}

	public static class Ptz {
		public String type;
		public String uri;
		public Auth auth;
		public PtzAxisConfig pan;
		public PtzAxisConfig tilt;
		public PtzAxisConfig zoom;
	}

	public static class AvInput {
		public String name;
		public Stream primary;
		public Stream liveView;

		public Ptz ptz;

		/**
		 * Two inputs are equal when their names match, including when both names are null; streams
		 * and PTZ are ignored, so list lookups and removal match by name alone.
		 */
		@Override
		public boolean equals(Object o) {
			return (o instanceof AvInput) && Objects.equals(((AvInput)o).name, this.name);
		}
	}

	public static enum SensorType {
		GPIO,
		GAUGE
	}

	public static class Sensor {
		public String name;
		public String displayName;
		public String data; //MAPPED TO GPIO DATA
		public boolean activeWhenHigh;
		public String units;
	}

	public static class LocalGps {
		public String command;
		public String host;
		public int port;
		public Double lat;
		public Double lng;
		public Double radius;
		public String blockStart;
		public String blockEnd;
		public String comPort;
	}

	public Integer samLowVoltageThreshold;

	/**
	 * Filled in by IvrJsonConverter, whose sensor defaults are appended to gpioInputs and
	 * gpioOutputs.
	 */
	public ArrayList<AvInput> avInputs;
	public ArrayList<Sensor> gpioInputs;
	public ArrayList<Sensor> gpioOutputs;
	public List<WifiConfigAdto> wifiConfigs;

	public LocalGps gps;
}
