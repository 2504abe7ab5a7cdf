/*
 * Holds six separate permission switches for one network, with a copy constructor and equality
 * over every switch, so profiles can be copied and compared by value.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * What a device may do while on a Wi-Fi network: stream live video, upload recordings, and dock
 * (count as being in its dock). Each has a separate switch for the newer body worn device
 * family. Everything is allowed by default, as for networks stored before the switches existed.
 */
@Embeddable
public class WifiNetworkBehaviour implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The true defaults are what the no-argument constructor gives; the copy constructor
	 * overwrites all six.
	 */
	private boolean streamingEnabled = true;
	private boolean uploadEnabled = true;
	private boolean dockingAllowed = true;
	/**
	 * The pss4 switches are kept apart from the three above, and changing one never touches its
	 * counterpart, so both must be cleared to restrict both device families.
	 */
	private boolean pss4StreamingEnabled = true;
	private boolean pss4UploadEnabled = true;
	private boolean pss4DockingAllowed = true;

	public WifiNetworkBehaviour() {
	}

	/**
	 * Copies every switch from a non-null source; a null argument throws NullPointerException. A
	 * new switch must be added here, in equals and in hashCode.
	 */
	public WifiNetworkBehaviour(WifiNetworkBehaviour copy) {
		this.streamingEnabled = copy.streamingEnabled;
		this.uploadEnabled = copy.uploadEnabled;
		this.dockingAllowed = copy.dockingAllowed;
		this.pss4StreamingEnabled = copy.pss4StreamingEnabled;
		this.pss4UploadEnabled = copy.pss4UploadEnabled;
		this.pss4DockingAllowed = copy.pss4DockingAllowed;
	}

	public boolean isStreamingEnabled() {
		return streamingEnabled;
	}

	public void setStreamingEnabled(boolean streamingEnabled) {
		this.streamingEnabled = streamingEnabled;
	}

	public boolean isUploadEnabled() {
		return uploadEnabled;
	}

	public void setUploadEnabled(boolean uploadEnabled) {
		this.uploadEnabled = uploadEnabled;
	}

	public boolean isDockingAllowed() {
		return dockingAllowed;
	}

	public void setDockingAllowed(boolean dockingAllowed) {
		this.dockingAllowed = dockingAllowed;
	}

	public boolean isPss4StreamingEnabled() {
		return pss4StreamingEnabled;
	}

	public void setPss4StreamingEnabled(boolean pss4StreamingEnabled) {
		this.pss4StreamingEnabled = pss4StreamingEnabled;
	}

	public boolean isPss4UploadEnabled() {
		return pss4UploadEnabled;
	}

	public void setPss4UploadEnabled(boolean pss4UploadEnabled) {
		this.pss4UploadEnabled = pss4UploadEnabled;
	}

	public boolean isPss4DockingAllowed() {
		return pss4DockingAllowed;
	}

	public void setPss4DockingAllowed(boolean pss4DockingAllowed) {
		this.pss4DockingAllowed = pss4DockingAllowed;
	}

	/**
	 * Uses instanceof rather than an exact class check, so a subclass instance with the same
	 * switches compares equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof WifiNetworkBehaviour that && streamingEnabled == that.streamingEnabled
				&& uploadEnabled == that.uploadEnabled && dockingAllowed == that.dockingAllowed
				&& pss4StreamingEnabled == that.pss4StreamingEnabled && pss4UploadEnabled == that.pss4UploadEnabled
				&& pss4DockingAllowed == that.pss4DockingAllowed;
	}

	@Override
	public int hashCode() {
		// Hashes the same six switches that equals compares, so equal behaviours always get the
		// same hash.
		return Objects.hash(streamingEnabled, uploadEnabled, dockingAllowed, pss4StreamingEnabled, pss4UploadEnabled,
				pss4DockingAllowed);
	}
}
