/*
 * Builds the recording-policy expression strings for an IVR from a recording mode and per-sensor
 * actions, then turns them into an IvrBehaviourConfigDto.RecordingPolicy. The constructor seeds
 * the user-control expression by mode. The add methods append " | " or " & " fragments to four
 * shared builders, and setSensorNames stores the global condition and the smoothing time.
 * generatePolicy must run last: it strips the leading joiner from each builder and ANDs the
 * user-control and auto-record expressions with the global condition.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto;
import com.albenex.pss.util.StringUtil;

public class RecordingPolicyBuilder {
	
	/**
	 * Copied unchanged into the generated policy.
	 */
	private final int fileDurationSecs;
	private IvrSettingsAdto.RecordingMode mode;

	/**
	 * User-control expression: it starts as "true" in MANUAL mode and "false" otherwise, and
	 * MANUAL sensor actions AND on " & !sensor", so "true & !s0" later becomes "!s0".
	 */
	private StringBuilder stopRecording = new StringBuilder();
	/**
	 * This builder and the two below collect fragments that each begin with " | "; generatePolicy
	 * drops the first joiner, so " | s0 | s1" becomes "s0 | s1".
	 */
	private StringBuilder autoRecord = new StringBuilder();
	private StringBuilder startRecording = new StringBuilder();
	private StringBuilder stopWhen = new StringBuilder();
	/**
	 * Stays null until setSensorNames runs, and is set to "" when there is no ignition sensor or
	 * the time is not positive.
	 */
	private String globalRecordingCondition;
	
	
	public RecordingPolicyBuilder(IvrSettingsAdto.RecordingMode mode, int fileDurationSecs) {
		this.fileDurationSecs = fileDurationSecs;
		// A null mode is treated as MANUAL.
		this.mode = (mode == null) ? IvrSettingsAdto.RecordingMode.MANUAL : mode;
		switch (this.mode) {
			case MANUAL: { stopRecording.append("true"); break; }
			case AUTO: { stopRecording.append("false"); break; }
			case ALWAYS: { 
				autoRecord.append("true");
				stopRecording.append("false"); 
			} break;
			default: throw new Error("Unknown record policy mode");
		}
	}

	public void addSensorAction(String sensorName, IvrSensorAdto.RecordingAction action) {
		if (mode == IvrSettingsAdto.RecordingMode.ALWAYS) {
			// In ALWAYS mode each call replaces autoRecord instead of appending, so only the last
			// call counts; it uses the cameraShutoffTime that setSensorNames last stored, which is
			// the int default 0 before that.
			autoRecord = new StringBuilder((sensorName == null ? "true" : String.format("smoothdips(%s, %s)", sensorName, cameraShutoffTime)));
		} else if (action != null) {
			switch (action) {
			case TOGGLE_RECORDING: {
				// start only while not recording, stop only while recording
				startRecording.append(" | (!recording & rising(").append(sensorName).append("))");
				stopWhen.append(" | (recording & rising(").append(sensorName).append("))");
			} break;
			case FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP: {
				// Only MANUAL starts with a "true" user-control expression to narrow; ANDing
				// "!sensor" removes user control while the sensor is active.
				if (mode == IvrSettingsAdto.RecordingMode.MANUAL) {
					stopRecording.append(" & !").append(sensorName);
					stopWhen.append(" | falling( ").append(sensorName).append(")");
				}
				autoRecord.append(" | ").append(sensorName);
			} break;
			case FORCE_RECORDING_WHILE_ACTIVE_NO_STOP: {
				if (mode == IvrSettingsAdto.RecordingMode.MANUAL) {
					stopRecording.append(" & !").append(sensorName);
				}
				autoRecord.append(" | ").append(sensorName);
			} break;
			case RECORDING_BASED_ON_LEVEL: {
				startRecording.append(" | rising(").append(sensorName).append(")");
				stopWhen.append(" | falling(").append(sensorName).append(")");
			} break;
			case START_RECORDING_WHEN_ACTIVE: {
				startRecording.append(" | rising(").append(sensorName).append(")");
			} break;
			case STOP_RECORDING_WHEN_ACTIVE: {
				stopWhen.append(" | rising(").append(sensorName).append(")");
			} break;
			default:
				break;
			}
		}
	}
	
	public void addAutoStartCondition(String condition) {
		startRecording.append(" | ").append(condition);
	}
	
	public void addAutoStopCondition(String condition) {
		stopWhen.append(" | ").append(condition);
	}
	
	private int cameraShutoffTime;
	
	/**
	 * Sets the condition later ANDed into userControl and autoRecord; for example ignition "s0",
	 * at-base "s3" and time 10 give "smoothdips(s0 | !s3,10)".
	 */
	public void setSensorNames(String ignitionSensorName, String atBaseSensorName, int time) {
		cameraShutoffTime = time;
		if (ignitionSensorName == null || time <= 0) {
			globalRecordingCondition = "";
		} else {
			if (atBaseSensorName != null) {
				globalRecordingCondition = String.format("smoothdips(%s | !%s,%s)", ignitionSensorName, atBaseSensorName, time);
			} else {
				globalRecordingCondition = String.format("smoothdips(%s,%s)", ignitionSensorName, time);
			}
		}
	}
	
	public boolean isAlwaysRecordingPolicy() {
		return mode == IvrSettingsAdto.RecordingMode.ALWAYS;
	}
	
	public IvrBehaviourConfigDto.RecordingPolicy generatePolicy() {
		IvrBehaviourConfigDto.RecordingPolicy policy = new IvrBehaviourConfigDto.RecordingPolicy();
		policy.fileDurationSecs = fileDurationSecs;
		// Stripping "true & " turns MANUAL with sensor s0 into "!s0"; with no sensors it stays
		// "true", which ignitionStateWrap replaces with the global condition when one is set.
		policy.userControl = ignitionStateWrap(filterPrefix(stopRecording.toString(), "true & "));
		policy.autoRecord = ignitionStateWrap(filterPrefix(autoRecord.toString(), " | "));
		policy.autoStart = filterPrefix(startRecording.toString(), " | ");
		policy.autoStop = filterPrefix(stopWhen.toString(), " | ");
		return policy;
	}

	/**
	 * An empty policy, or "true" while a global condition is set, collapses to the global condition alone. Otherwise the policy is
	 * ANDed with it, e.g. "smoothdips(s0,10) & (s1)".
	 */
	private String ignitionStateWrap(String policy) {
		if (StringUtil.isEmpty(policy) || ("true".equals(policy) && !StringUtil.isEmpty(globalRecordingCondition))) {		
			return globalRecordingCondition;
		}
		if (StringUtil.isEmpty(globalRecordingCondition)) {
			return policy;
		}
		return globalRecordingCondition + String.format(" & (%s)", policy);
	}
	
	/**
	 * Removes only one leading occurrence of the prefix; a string without it is returned as it is.
	 */
	private String filterPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}
}
