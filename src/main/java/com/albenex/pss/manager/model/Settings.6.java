package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.onvif.OnvifConfigDto;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Entity
public class Settings extends HibernateEntity implements Cloneable {
	@AuditField(ignore = true)
	private InitSettings initSettings;

	@AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
	private boolean vdsReplicateDeviceImages;

	@AuditField(eventType = AuditEntry.EventType.WEB_MAP_SETTINGS_UPDATED)
	private MapSettings mapSettings;

	@AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
	private String webLoginWarning;

	@AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
	private boolean requireUserAgreement;

	@AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
	private String userAgreementTitle;

	@AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
	private String webLoginUserAgreement;

	@AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
	private String userAgreementAcceptanceText;

	/**
	 * Not audited. None of the agreement setters here update it, so whoever changes the agreement
	 * text is responsible for setting this timestamp.
	 */
	@AuditField(ignore = true)
	private Date lastUserAgreementChange;

	@AuditField(eventType = AuditEntry.EventType.SHAREABLE_KEY_UPDATED)
	private Key defaultShareableKey;

	@AuditField(eventType = AuditEntry.EventType.WIFI_PROFILE_UPDATED)
	private WifiProfile defaultWifiProfile;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private boolean rtspServerEnabled;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private RtspAuthMode rtspAuthMode;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private String rtspServerUser;

	/**
	 * Kept out of JSON output while still being audited under the RTSP event.
	 */
	@JsonRedact
	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private String rtspServerPass;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private RtspVideoCodec rtspVideoCodec;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private RtspAudioCodec rtspAudioCodec;

	public enum RtspVideoCodec {
		MPEG4, H264;

		/**
		 * Lower-cases the constant name with Locale.ROOT, giving "mpeg4" and "h264". This keeps
		 * the result the same whatever the default locale is, for example under a Turkish locale.
		 */
		public String getGenetecCodecName() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Works by matching constant names, so the OnvifDeviceVideoCodec enum must contain MPEG4
		 * and H264. A constant added here without a matching ONVIF constant makes valueOf throw
		 * IllegalArgumentException.
		 */
		public OnvifConfigDto.OnvifDeviceVideoCodec getOnvifCodec() {
			return OnvifConfigDto.OnvifDeviceVideoCodec.valueOf(name());
		}

		/**
		 * Spelled out rather than derived from name(), so renaming a constant does not change the
		 * endpoint string.
		 */
		public String getRtspEndpointCodecName() {
			return this == MPEG4 ? "mpeg4" : "h264";
		}

		public Codec toCodec() {
			return this == MPEG4 ? Codec.MPEG4 : Codec.H264;
		}
	}

	public enum RtspAudioCodec {
		G711_ULAW, AAC;

		/**
		 * Maps each codec to its Genetec name, "g711" or "aac".
		 */
		public String getGenetecCodecName() {
			switch (this) {
			case G711_ULAW:
				return "g711";
			case AAC:
				return "aac";
			}
			return null;
		}

		/**
		 * Works by matching constant names, so the OnvifDeviceAudioCodec enum must contain
		 * G711_ULAW and AAC. Otherwise valueOf throws IllegalArgumentException.
		 */
		public OnvifConfigDto.OnvifDeviceAudioCodec getOnvifCodec() {
			return OnvifConfigDto.OnvifDeviceAudioCodec.valueOf(name());
		}

		/**
		 * G711_ULAW maps to "ulaw" here but to "g711" in getGenetecCodecName, so the two names are
		 * not interchangeable.
		 */
		public String getRtspEndpointCodecName() {
			return this == G711_ULAW ? "ulaw" : "aac";
		}

		public Codec toCodec() {
			return this == G711_ULAW ? Codec.ULAW : Codec.AAC;
		}
	}

	public enum RtspMultiDeviceMode {
		OFF, MULTI_IP, MULTI_DOMAIN
	}

	public enum RtspAuthMode {
		NONE, BASIC, BASIC_WITH_ONVIF_AUTH
	}

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private List<RtspOutput> rtspOutputs = new ArrayList<>();

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private List<RtspOutputIp> rtspOutputIps = new ArrayList<>();

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private RtspMultiDeviceMode rtspMultiDeviceMode;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private int rtspServerPort;

	@AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
	private boolean rtspHistoricFootage;

	@AuditField(eventType = AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_UPDATED)
	private VehicleNetworkProfile defaultVehicleNetworkProfile;

	public void setVdsReplicateDeviceImages(boolean vdsReplicateDeviceImages) {
		this.vdsReplicateDeviceImages = vdsReplicateDeviceImages;
	}

	/**
	 * Persisted through a custom user type, and must not be null when validated.
	 */
	@Type(MapSettings.MapSettingsUserType.class)
	@NotNull
	public MapSettings getMapSettings() {
		return mapSettings;
	}

	public void setMapSettings(MapSettings mapSettings) {
		this.mapSettings = mapSettings;
	}

	/**
	 * Stored as a CLOB, so the text length is not bound by a column size, and it may be null.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getWebLoginWarning() {
		return webLoginWarning;
	}

	public void setWebLoginWarning(String loginWarning) {
		webLoginWarning = loginWarning;
	}

	/**
	 * Stored as a CLOB and must not be null, so an agreement with no text should be an empty
	 * string, not null.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getWebLoginUserAgreement() {
		return webLoginUserAgreement;
	}

	public void setWebLoginUserAgreement(String webLoginUserAgreement) {
		this.webLoginUserAgreement = webLoginUserAgreement;
	}

	public boolean getRequireUserAgreement() {
		return requireUserAgreement;
	}

	public void setRequireUserAgreement(boolean requireUserAgreement) {
		this.requireUserAgreement = requireUserAgreement;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getUserAgreementTitle() {
		return userAgreementTitle;
	}

	public void setUserAgreementTitle(String userAgreementTitle) {
		this.userAgreementTitle = userAgreementTitle;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getUserAgreementAcceptanceText() {
		return userAgreementAcceptanceText;
	}

	public void setUserAgreementAcceptanceText(String userAgreementAcceptanceText) {
		this.userAgreementAcceptanceText = userAgreementAcceptanceText;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastUserAgreementChange() {
		return lastUserAgreementChange;
	}

	public void setLastUserAgreementChange(Date lastUserAgreementChange) {
		this.lastUserAgreementChange = lastUserAgreementChange;
	}

	/**
	 * Fetched lazily, so reading the key's fields after the persistence session has closed can
	 * raise Hibernate's lazy-initialisation error. The same applies to the Wi-Fi and vehicle
	 * network profiles.
	 */
	@ManyToOne(targetEntity = Key.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "default_shareable_key_id")
	public Key getDefaultShareableKey() {
		return defaultShareableKey;
	}

	public void setDefaultShareableKey(Key defaultShareableKey) {
		this.defaultShareableKey = defaultShareableKey;
	}

	@ManyToOne(targetEntity = WifiProfile.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "default_wifi_profile_id")
	public WifiProfile getDefaultWifiProfile() {
		return defaultWifiProfile;
	}

	public void setDefaultWifiProfile(WifiProfile defaultWifiProfile) {
		this.defaultWifiProfile = defaultWifiProfile;
	}

	@ManyToOne(targetEntity = VehicleNetworkProfile.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "default_vehicle_network_profile_id")
	public VehicleNetworkProfile getDefaultVehicleNetworkProfile() {
		return defaultVehicleNetworkProfile;
	}

	public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile defaultVehicleNetworkProfile) {
		this.defaultVehicleNetworkProfile = defaultVehicleNetworkProfile;
	}

	public boolean isRtspServerEnabled() {
		return rtspServerEnabled;
	}

	public void setRtspServerEnabled(boolean enabled) {
		this.rtspServerEnabled = enabled;
	}

	@NotNull
	public RtspAuthMode getRtspAuthMode() {
		return rtspAuthMode;
	}

	public void setRtspAuthMode(RtspAuthMode rtspAuthMode) {
		this.rtspAuthMode = rtspAuthMode;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getRtspServerUser() {
		return rtspServerUser;
	}

	public void setRtspServerUser(String rtspServerUser) {
		this.rtspServerUser = rtspServerUser;
	}

	public int getRtspServerPort() {
		return rtspServerPort;
	}

	public void setRtspServerPort(int rtspServerPort) {
		this.rtspServerPort = rtspServerPort;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getRtspServerPass() {
		return rtspServerPass;
	}

	public void setRtspServerPass(String rtspServerPass) {
		this.rtspServerPass = rtspServerPass;
	}

	/**
	 * The column is non-null, so a null codec fails when the entity is saved.
	 */
	@Column(nullable = false)
	public RtspVideoCodec getRtspVideoCodec() {
		return rtspVideoCodec;
	}

	public void setRtspVideoCodec(RtspVideoCodec rtspVideoCodec) {
		this.rtspVideoCodec = rtspVideoCodec;
	}

	@Column(nullable = false)
	public RtspAudioCodec getRtspAudioCodec() {
		return rtspAudioCodec;
	}

	public void setRtspAudioCodec(RtspAudioCodec rtspAudioCodec) {
		this.rtspAudioCodec = rtspAudioCodec;
	}

	/**
	 * Stored in a separate rtsp_outputs table keyed by settings_id. The ordinal column keeps the
	 * list order across saves and loads, so index positions are significant.
	 */
	@ElementCollection
	@JoinTable(name = "rtsp_outputs", joinColumns = @JoinColumn(name = "settings_id", nullable = false))
	@OrderColumn(name = "ordinal", nullable = false)
	public List<RtspOutput> getRtspOutputs() {
		return rtspOutputs;
	}

	public void setRtspOutputs(List<RtspOutput> outputs) {
		this.rtspOutputs = outputs;
	}

	/**
	 * Stored in rtsp_output_ips with its own ordinal column, so its order is kept independently of
	 * the rtsp_outputs list.
	 */
	@ElementCollection
	@JoinTable(name = "rtsp_output_ips", joinColumns = @JoinColumn(name = "settings_id", nullable = false))
	@OrderColumn(name = "ordinal", nullable = false)
	public List<RtspOutputIp> getRtspOutputIps() {
		return rtspOutputIps;
	}

	public void setRtspOutputIps(List<RtspOutputIp> outputIps) {
		this.rtspOutputIps = outputIps;
	}

	@Transient
	public int getRtspOutputsPerIp() {
		return initSettings.getRtspOutputsPerIp();
	}

	@Transient
	public String getRtspGroupRegex() {
		return initSettings.getRtspGroupRegex();
	}

	@Transient
	public int getMaxRtspOutputs() {
		return initSettings.getMaxRtspOutputs();
	}

	@NotNull
	public RtspMultiDeviceMode getRtspMultiDeviceMode() {
		return rtspMultiDeviceMode;
	}

	public void setRtspMultiDeviceMode(RtspMultiDeviceMode mode) {
		rtspMultiDeviceMode = mode;
	}

	public boolean getRtspHistoricFootage() {
		return rtspHistoricFootage;
	}

	public void setRtspHistoricFootage(boolean rtspHistoricFootage) {
		this.rtspHistoricFootage = rtspHistoricFootage;
	}

	@Transient
	public RtspBlockFillMode getRtspBlockFillMode() {
		return initSettings.getRtspBlockFillMode();
	}

	@Transient
	public RtspBlockExpansionMode getRtspBlockExpansionMode() {
		return initSettings.getRtspBlockExpansionMode();
	}

	@Transient
	public RtspChannelAssignmentMode getRtspChannelAssignmentMode() {
		return initSettings.getRtspChannelAssignmentMode();
	}

	@Transient
	public int getRtspMaxBlockLimit() {
		return initSettings.getRtspMaxBlockLimit();
	}

	@Transient
	public int getRtspDelayedDeassignLimitDays() {
		return initSettings.getRtspDelayedDeassignLimitDays();
	}

	public boolean isRtspAutoChannelAssignmentEnabled() {
		return rtspAutoChannelAssignmentEnabled;
	}

	public void setRtspAutoChannelAssignmentEnabled(boolean rtspAutoChannelAssignmentEnabled) {
		this.rtspAutoChannelAssignmentEnabled = rtspAutoChannelAssignmentEnabled;
	}

	public boolean isRtspBackChannelAudioEnabled() {
		return rtspBackChannelAudioEnabled;
	}

	public void setRtspBackChannelAudioEnabled(boolean rtspBackChannelAudioEnabled) {
		this.rtspBackChannelAudioEnabled = rtspBackChannelAudioEnabled;
	}

	public RtspAudioCodec getRtspBackChannelAudioCodec() {
		return rtspBackChannelAudioCodec;
	}

	public void setRtspBackChannelAudioCodec(RtspAudioCodec rtspBackChannelAudioCodec) {
		this.rtspBackChannelAudioCodec = rtspBackChannelAudioCodec;
	}

	/**
	 * Applies a whole RTSP settings form in one call. Every field is overwritten except the
	 * password and, when ignoreChangesToOutputs is set, the output lists.
	 */
	public void updateRtspSettings(boolean rtspServerEnabled, RtspAuthMode rtspAuthMode, String rtspServerUser,
			String rtspServerPass, RtspVideoCodec rtspVideoCodec, RtspAudioCodec rtspAudioCodec,
			List<RtspOutput> outputs, List<RtspOutputIp> outputIps, RtspMultiDeviceMode rtspMultiDeviceMode,
			int rtspServerPort, boolean rtspHistoricFootage, boolean rtspAutoChannelAssignmentEnabled,
			boolean ignoreChangesToOutputs, boolean rtspBackChannelAudioEnabled,
			RtspAudioCodec rtspBackChannelAudioCodec) {
		this.rtspServerEnabled = rtspServerEnabled;
		this.rtspAuthMode = rtspAuthMode;
		this.rtspServerUser = rtspServerUser;
		// An empty or null user always clears the stored password, so no password is kept without
		// a user name. When a user is given, an empty password leaves the stored one unchanged; a
		// form can send a blank password to mean "keep the current one". Only a non-empty value
		// replaces it.
		if (StringUtil.isEmpty(rtspServerUser)) {
			this.rtspServerPass = null;
		} else if (StringUtil.isNotEmpty(rtspServerPass)) {
			this.rtspServerPass = rtspServerPass;
		}
		this.rtspVideoCodec = rtspVideoCodec;
		this.rtspAudioCodec = rtspAudioCodec;
		// When ignoreChangesToOutputs is true, both the output list and the output IP list keep
		// their current contents and the passed lists are not read. The two checks use the same
		// flag, so the lists are always replaced together or kept together.
		if (!ignoreChangesToOutputs) {
			setRtspOutputs(outputs);
		}
		if (!ignoreChangesToOutputs) {
			setRtspOutputIps(outputIps);
		}
		this.rtspMultiDeviceMode = rtspMultiDeviceMode;
		this.rtspServerPort = rtspServerPort;
		this.rtspHistoricFootage = rtspHistoricFootage;
		this.rtspAutoChannelAssignmentEnabled = rtspAutoChannelAssignmentEnabled;
		// The back-channel fields go through their setters, while the other fields are assigned
		// directly. Every other RTSP field is overwritten unconditionally, so callers must pass
		// the current value for anything they do not mean to change.
		setRtspBackChannelAudioEnabled(rtspBackChannelAudioEnabled);
		setRtspBackChannelAudioCodec(rtspBackChannelAudioCodec);
	}

	/**
	 * wgDefaultLocale is recomputed from serverLocale on every call. Setting serverLocale by any
	 * other route leaves the derived value stale.
	 */
	public void updateLocaleSettings(boolean useServerLocaleForLogin, String serverLocale) {
		this.useServerLocaleForLogin = useServerLocaleForLogin;
		this.serverLocale = serverLocale;
		this.wgDefaultLocale = calculateWGDefaultLocale(serverLocale);
	}

	@NotNull
	public PlayQuality getDefaultPlaybackQuality() {
		return defaultPlayQuality;
	}

	/**
	 * FULL_RES is replaced by HIGHEST, and every other quality is returned as stored. The stored
	 * default is left untouched, so getDefaultPlaybackQuality can still return FULL_RES.
	 */
	@Transient
	public PlayQuality getSafeDefaultPlaybackQuality() {
		return defaultPlayQuality == PlayQuality.FULL_RES ? PlayQuality.HIGHEST : defaultPlayQuality;
	}

	public void setDefaultPlaybackQuality(PlayQuality defaultPlayQuality) {
		this.defaultPlayQuality = defaultPlayQuality;
	}

	public void updatePlayerSettings(PlayQuality defaultPlayQuality) {
		this.defaultPlayQuality = defaultPlayQuality;
	}

	public boolean isExternalAppConfigEnabled() {
		return externalAppConfigEnabled;
	}

	public void setExternalAppConfigEnabled(boolean externalAppConfigEnabled) {
		this.externalAppConfigEnabled = externalAppConfigEnabled;
	}

	@NotNull
	public VideoDisplayMode getDashboardVideoDisplayMode() {
		return dashboardVideoDisplayMode;
	}

	public void setDashboardVideoDisplayMode(VideoDisplayMode dashboardVideoDisplayMode) {
		this.dashboardVideoDisplayMode = dashboardVideoDisplayMode;
	}

	public void updateDashboardSettings(VideoDisplayMode dashboardVideoDisplayMode,
			VideoFileSortOrder dashboardVideoOrderByMode) {
		setDashboardVideoDisplayMode(dashboardVideoDisplayMode);
		setDashboardVideoOrderByMode(dashboardVideoOrderByMode);
	}

	@NotNull
	public VideoDisplayMode getSearchVideoDisplayMode() {
		return searchVideoDisplayMode;
	}

	public void setSearchVideoDisplayMode(VideoDisplayMode videoDisplayMode) {
		this.searchVideoDisplayMode = videoDisplayMode;
	}

	@NotNull
	public VideoFileSortOrder getSearchVideoOrderByMode() {
		return searchVideoOrderByMode;
	}

	public void setSearchVideoOrderByMode(VideoFileSortOrder searchVideoOrderByMode) {
		this.searchVideoOrderByMode = searchVideoOrderByMode;
	}

	public void updateSearchVideoSettings(VideoDisplayMode videoDisplayMode, VideoFileSortOrder videoOrderByMode) {
		setSearchVideoDisplayMode(videoDisplayMode);
		setSearchVideoOrderByMode(videoOrderByMode);
	}

	@Column(nullable = false)
	public TwoFactorAuthenticationType getTwoFactorAuthenticationType() {
		return twoFactorAuthenticationType;
	}

	public void setTwoFactorAuthenticationType(TwoFactorAuthenticationType authenticationType) {
		twoFactorAuthenticationType = authenticationType;
	}

	@Type(LoginByEmailSettings.LoginByEmailSettingsUserType.class)
	public LoginByEmailSettings getLoginByEmailSettings() {
		return loginByEmailSettings;
	}

	public void setLoginByEmailSettings(LoginByEmailSettings loginByEmailSettings) {
		this.loginByEmailSettings = loginByEmailSettings;
	}

	public boolean getShowQrCodeBootstrapScreen() {
		return showQrCodeBootstrapScreen;
	}

	public void setShowQrCodeBootstrapScreen(boolean showQRCodeBootstrapScreen) {
		this.showQrCodeBootstrapScreen = showQRCodeBootstrapScreen;
	}

	/**
	 * Protected, so firmware and upgrade-window flags are changed only from within this class
	 * hierarchy or package. The getters are public.
	 */
	protected void setFirmwareAutoUpgradeEnabled(boolean firmwareAutoUpgradeEnabled) {
		this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
	}

	public boolean isFirmwareAutoUpgradeEnabled() {
		return firmwareAutoUpgradeEnabled;
	}

	protected void setFirmwareVehicleAutoUpgradeEnabled(boolean firmwareVehicleAutoUpgradeEnabled) {
		this.firmwareVehicleAutoUpgradeEnabled = firmwareVehicleAutoUpgradeEnabled;
	}

	public boolean isFirmwareVehicleAutoUpgradeEnabled() {
		return firmwareVehicleAutoUpgradeEnabled;
	}

	public void setDcAutoUpgradeEnabled(boolean dcAutoUpgradeEnabled) {
		this.dcAutoUpgradeEnabled = dcAutoUpgradeEnabled;
	}

	public boolean isDcAutoUpgradeEnabled() {
		return dcAutoUpgradeEnabled;
	}

	protected void setDcAutoUpgradeWindowStartTime(int dcAutoUpgradeWindowStartTime) {
		this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
	}

	public int getDcAutoUpgradeWindowStartTime() {
		return dcAutoUpgradeWindowStartTime;
	}

	protected void setDcAutoUpgradeWindowEndTime(int dcAutoUpgradeWindowEndTime) {
		this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
	}

	public int getDcAutoUpgradeWindowEndTime() {
		return dcAutoUpgradeWindowEndTime;
	}

	protected void setEcAutoUpgradeEnabled(boolean ecAutoUpgradeEnabled) {
		this.ecAutoUpgradeEnabled = ecAutoUpgradeEnabled;
	}

}
