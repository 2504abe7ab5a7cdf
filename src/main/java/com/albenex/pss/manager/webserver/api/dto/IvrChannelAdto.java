/*
 * Describes one IVR channel as an API object, and the same class is what the IVR config in
 * Settings stores and returns from findChannel. The Settings constructor looks up a stored channel
 * by id and copies its twenty channel fields into the new object; the base settings fields come
 * from super. copy and equals cover exactly the same twenty fields. A field added to the class
 * must be added to both methods, or copies will silently drop it and equality will ignore it.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class IvrChannelAdto extends BaseSettingsAdto implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ChannelType {
		GPCZ_315A1GN, GPCR_117A1GN, LOCAL_AUDIO, USB, GENERIC_RTSP, AXIS, GPCR_673A1GN, HD2020SCE, GENERIC_RTSP_ONVIF, GPCF_673A1GN;
		/**
		 * Every channel type except LOCAL_AUDIO needs a licence, so a newly added constant is
		 * licensed by default unless this check changes.
		 */
		public boolean requiresLicence() {
			return this != LOCAL_AUDIO;
		}
	}

	public enum DAR {
		SIXTEEN_NINE, FOUR_THREE, UNSPECIFIED
	}

	public enum Transport {
		TCP, UDP
	}

	public int id;

    @AuditIdentifier
	public String name;
    public ChannelType type;
	public Integer latencyMs;
	public String hostOrIpAddress;
	public String usbPath;
	public String recordingUri;
	public String liveUri;
	public DAR dar;
	public Transport transport;
	public int maxUdpPacketSize;
	public String user;
	@JsonRedact
	public String password;
	public Integer recordAudioChannel;
	public Integer liveViewAudioChannel;
	public boolean liveViewVideo;
	public boolean ptzControls;
	public boolean liveViewMirrorMode;
	public Integer limitNupFps;
	public String liveViewCaption;

	/**
	 * Leaves every field at its default: null references, 0 for id and maxUdpPacketSize, and false
	 * for the booleans. Callers then fill it field by field or through copy.
	 */
	public IvrChannelAdto() {
	}

	public IvrChannelAdto(Settings s, boolean readOnly, int id) {
		super(s, readOnly);
		// copy reads every field of the found channel, so the id must name a channel that exists
		// in the IVR config.
		IvrChannelAdto channel = s.getIvrConfig().findChannel(id);
		copy(channel);
	}

	/**
	 * Overwrites each channel field with the other channel's value, sharing the string and enum
	 * references. Fields inherited from BaseSettingsAdto are not touched, and the order of
	 * assignments does not matter because the fields are independent.
	 */
	public void copy(IvrChannelAdto otherChannel) {
		this.id = otherChannel.id;
		this.name = otherChannel.name;
		this.type = otherChannel.type;
		this.latencyMs = otherChannel.latencyMs;
		this.hostOrIpAddress = otherChannel.hostOrIpAddress;
		this.usbPath = otherChannel.usbPath;
		this.recordingUri = otherChannel.recordingUri;
		this.liveUri = otherChannel.liveUri;
		this.dar = otherChannel.dar;
		this.transport = otherChannel.transport;
		this.maxUdpPacketSize = otherChannel.maxUdpPacketSize;
		this.user = otherChannel.user;
		this.password = otherChannel.password;
		this.liveViewAudioChannel = otherChannel.liveViewAudioChannel;
		this.liveViewCaption = otherChannel.liveViewCaption;
		this.liveViewMirrorMode = otherChannel.liveViewMirrorMode;
		this.liveViewVideo = otherChannel.liveViewVideo;
		this.ptzControls = otherChannel.ptzControls;
		this.recordAudioChannel = otherChannel.recordAudioChannel;
		this.limitNupFps = otherChannel.limitNupFps;
	}

	/**
	 * Compares getClass rather than using instanceof, so a subclass instance never equals a plain
	 * channel. Inherited base fields are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IvrChannelAdto other = (IvrChannelAdto) obj;
		// Enums and primitives use ==, while strings and boxed numbers go through the StringUtil
		// and NumberUtil helpers. For example, two channels that differ only in password are
		// unequal.
		return NumberUtil.areEqual(this.id, other.id) && StringUtil.areEqual(this.name, other.name) && this.type == other.type
				&& StringUtil.areEqual(this.hostOrIpAddress, other.hostOrIpAddress)
				&& StringUtil.areEqual(this.usbPath, other.usbPath) && StringUtil.areEqual(this.recordingUri, other.recordingUri)
				&& StringUtil.areEqual(this.liveUri, other.liveUri)
				&& this.dar == other.dar && this.transport == other.transport && this.maxUdpPacketSize == other.maxUdpPacketSize
				&& NumberUtil.areEqual(this.latencyMs, other.latencyMs) && StringUtil.areEqual(this.user, other.user)
				&& StringUtil.areEqual(this.password, other.password) && NumberUtil.areEqual(this.recordAudioChannel, other.recordAudioChannel)
				&& NumberUtil.areEqual(this.liveViewAudioChannel, other.liveViewAudioChannel) && this.liveViewVideo == other.liveViewVideo
				&& this.ptzControls == other.ptzControls && NumberUtil.areEqual(this.limitNupFps, other.limitNupFps)
				&& StringUtil.areEqual(this.liveViewCaption, other.liveViewCaption) && this.liveViewMirrorMode == other.liveViewMirrorMode;
	}

}
