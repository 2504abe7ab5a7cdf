/*
 * Plain data holder for in-vehicle recorder behaviour, built from nested public-field DTOs
 * covering recording, cameras, channels, burn-in, GPIO, views, login, the agent, shutdown,
 * networking, buttons, completion and muting. The getters for the recording policy, auto view
 * change and completion policy return a fresh empty object when the field is null.
 * getNetworkPolicy returns the field as is, so it may be null.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.IvrBurninConfig;
import com.albenex.pss.ivr.IvrChannelConfigDto;
import com.albenex.pss.ivr.IvrJsonBurninConfig;
import com.albenex.pss.manager.metadata.JsonRedact;

import java.util.List;

public class IvrBehaviourConfigDto {
	
	public static class RecordingPolicy {
		public String userControl;
		public String autoRecord;
		public String autoStart;
		public String autoStop;
		public String manualRecordUser;
		public String autoRecordUser;
		public int fileDurationSecs;
		public int videoPrerecordTime;
		public int audioPrerecordTime;
	}
	
	public static class CameraPowerPolicy {
		public String camerasOn;
		public int powerUpTimeMs;
		public boolean aggressiveConnectPolicy;
	}
	
	public static class NetworkStatusSpecification {
		public List<String> names;
	}
	
	public static class VdsPolicyDto {
		public NetworkStatusSpecification networks;
		public boolean connect;
		public boolean replicate;
		public boolean upload;
		public boolean atBase;
		public String uploadIncidentFilter;
		public String uploadMediaFilter;
		public boolean autoUploadAtBase;
	}
	
	public static class TvmPolicyDto {
		public NetworkStatusSpecification networks;
		public boolean connect;
	}
	
	public static class NetworkStatePollerDto {
		public String type;
	}
	
	public static class NetworkPolicyConfigDto {
		public List<String> lanNetworks;
		public List<NetworkStatePollerDto> sources;
		public List<VdsPolicyDto> vds;
		public List<TvmPolicyDto> tvm;
		public boolean pollWifi;
		public boolean allowIncarWifiConfig;
	}
	
	public static class OutputConfigDto {
		public String name;
		public String value;
	}
	
	public static class AutoViewChangeRuleDto {
		public String event;
		public String view;
	}
	
	public static class AutoViewChangeConfigDto {
		public String defaultView;
		public List<AutoViewChangeRuleDto> rules;
	}
	
	public static class IvrLoginConfigDto {
		public boolean enableStickyLogin;
		public boolean enableRfidLogin;
		public String stickySubnet;
		public String defaultUser;
	}
	
	public static class IvrDevAgentStatusElementDto {
		public String input;
		public String name;
	}
	
	/**
	 * The secret field is the only field in this file marked with JsonRedact.
	 */
	public static class IvrDevAgentConfigDto {
		public String uri;
		public String key;
		@JsonRedact
		public String secret;
		public String did;
		public String name;
		public String shareableKey;
		public String streamingExpr;
		public boolean hideGps;
	}
	
	public static class IvrAutoShutdownConfigDto {
		public String immediateShutdownExpression;
		public String idleShutdownExpression;
		public int idleIgnitionOffTime;
		public String immediateIgnitionOffExpression;
		public int immediateIgnitionOffTime;
	}
	
	public static class IvrCompletionPolicyConfigDto {
		/**
		 * A boxed Integer, so an unset value stays null and is distinct from 0.
		 */
		public Integer transitionToGarbageMins;
	}
	
	public static class MuteConfigDto {
		public List<MuteRule> muteRules;
	}
	
	public static class MuteRule {
		public String stream;
		public int subchannelMask;
		public String policy;
	}
	
	public RecordingPolicy recordPolicy;
	public CameraPowerPolicy cameraPowerPolicy;
	public List<IvrChannelConfigDto> channels;
	public IvrBurninConfig burnin;
	public IvrJsonBurninConfig jsonBurnin;
	public List<OutputConfigDto> gpioOutputs;
	public AutoViewChangeConfigDto autoViewChange;
	public IvrBurninConfig statusDisplay;
	public IvrLoginConfigDto loginConfig;
	public IvrDevAgentConfigDto agent;
	public List<IvrDevAgentStatusElementDto> agentStatusInputs;
	public IvrAutoShutdownConfigDto autoShutdown;
	public NetworkPolicyConfigDto networkPolicy;
	public IvrButtonsConfigDto buttons;
	public IvrCompletionPolicyConfigDto completionPolicy;
	public MuteConfigDto muteConfig;
	/**
	 * Starts at 1,000,000 bytes per second for every new instance, including those from
	 * createDefault.
	 */
	public long estimatedBytesPerSecond = 1000000;
	
	public RecordingPolicy getRecordPolicy() {
		// The fallback is a new object on each call and is not stored, so changes made to it are
		// lost. Its strings are null and its numbers are 0.
		return recordPolicy == null ? new RecordingPolicy() : recordPolicy;
	}
	
	public AutoViewChangeConfigDto getAutoViewChangeConfig() {
		// With an empty fallback, IvrAutoViewChangeController resolves a null default view to the
		// "all" view and subscribes to no events.
		return autoViewChange == null ? new AutoViewChangeConfigDto() : autoViewChange;
	}
	
	public NetworkPolicyConfigDto getNetworkPolicy() {
		return networkPolicy;
	}
	
	public static IvrBehaviourConfigDto createDefault() {
		// Every field is null except estimatedBytesPerSecond, so callers rely on the null-safe
		// getters.
		return new IvrBehaviourConfigDto();
	}

	public IvrCompletionPolicyConfigDto getCompletionPolicy() {
		// The fallback leaves transitionToGarbageMins null.
		return completionPolicy == null ? new IvrCompletionPolicyConfigDto() : completionPolicy;
	}
}
