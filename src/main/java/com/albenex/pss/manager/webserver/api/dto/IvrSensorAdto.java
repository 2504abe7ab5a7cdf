/*
 * Describes one IVR sensor as an API object, and the same class is what the IVR config in Settings
 * stores and returns from findSensor. The Settings constructor looks up a stored sensor by id and
 * copies its fourteen fields; the base settings fields come from super. copy and equals cover the
 * same fourteen fields, so a new field must be added to both methods to survive copying and to
 * affect equality.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class IvrSensorAdto extends BaseSettingsAdto implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum RecordingAction {
		FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP, FORCE_RECORDING_WHILE_ACTIVE_NO_STOP, RECORDING_BASED_ON_LEVEL,
		START_RECORDING_WHEN_ACTIVE, STOP_RECORDING_WHEN_ACTIVE, TOGGLE_RECORDING, NONE;
	}

	public int id;
	public String name;
	public String input;
	public boolean activeWhenSignalHigh;
	public RecordingAction recordingAction;
	public boolean burninText;
	public String burninActiveText;
    public String burninInactiveText;
    public boolean statusBarText;
    public String statusBarActiveText;
    public String statusBarInactiveText;
	public String onActiveView;
	public String onInactiveView;
	public boolean overridable;

	/**
	 * Leaves every field at its default: null references, 0 for id, and false for the booleans.
	 */
	@SuppressWarnings("unused")
	protected IvrSensorAdto() {
	}

	public IvrSensorAdto(Settings s, boolean readOnly, int id) {
		super(s, readOnly);
		// copy reads every field of the found sensor, so the id must name a sensor that exists in
		// the IVR config.
		IvrSensorAdto sensor = s.getIvrConfig().findSensor(id);
		copy(sensor);
	}

	/**
	 * Overwrites each sensor field with the other sensor's value, sharing the string and enum
	 * references. Fields inherited from BaseSettingsAdto are left as they are.
	 */
	public void copy(IvrSensorAdto otherSensor) {
		this.id = otherSensor.id;
		this.name = otherSensor.name;
		this.input = otherSensor.input;
		this.activeWhenSignalHigh = otherSensor.activeWhenSignalHigh;
		this.recordingAction = otherSensor.recordingAction;
		this.burninText = otherSensor.burninText;
		this.burninActiveText = otherSensor.burninActiveText;
		this.burninInactiveText = otherSensor.burninInactiveText;
		this.statusBarText = otherSensor.statusBarText;
		this.statusBarActiveText = otherSensor.statusBarActiveText;
		this.statusBarInactiveText = otherSensor.statusBarInactiveText;
		this.onActiveView = otherSensor.onActiveView;
		this.onInactiveView = otherSensor.onInactiveView;
		this.overridable = otherSensor.overridable;
	}

	/**
	 * Compares getClass rather than using instanceof, so a subclass instance never equals a plain
	 * sensor. Inherited base fields are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IvrSensorAdto other = (IvrSensorAdto) obj;
		// Strings go through StringUtil and the id through NumberUtil, while enums and booleans
		// use ==. For example, changing only burninInactiveText makes two sensors unequal.
		return NumberUtil.areEqual(this.id, other.id) && StringUtil.areEqual(this.name, other.name) && StringUtil.areEqual(this.input, other.input)
				&& this.activeWhenSignalHigh == other.activeWhenSignalHigh && this.recordingAction == other.recordingAction
				&& StringUtil.areEqual(this.burninActiveText, other.burninActiveText)
				&& StringUtil.areEqual(this.burninInactiveText, other.burninInactiveText) && this.burninText == other.burninText
				&& StringUtil.areEqual(this.statusBarActiveText, other.statusBarActiveText)
				&& StringUtil.areEqual(this.statusBarInactiveText, other.statusBarInactiveText) && this.statusBarText == other.statusBarText
				&& StringUtil.areEqual(this.onActiveView, other.onActiveView) && StringUtil.areEqual(this.onInactiveView, other.onInactiveView)
				&& this.overridable == other.overridable;
	}

}
