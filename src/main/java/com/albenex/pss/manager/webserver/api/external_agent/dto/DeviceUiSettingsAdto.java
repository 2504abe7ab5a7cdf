/*
 * Collects device UI configuration: the peripheral and main UI state-machine models, timeouts,
 * battery thresholds, USB camera settings, input and output definitions, alarms, playback gain and
 * volume, plus boolean behaviour switches. Three large members carry JsonRedact annotations that
 * shape how redacted JSON renders them.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.PssxInputAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.PssxOutputAdto;
import com.albenex.pss.uifsm.DeviceUiBatterySocThresholds;
import com.albenex.pss.uifsm.DeviceUiTimeouts;
import com.albenex.pss.uifsm.DeviceUiUsbCameraSettings;
import com.albenex.pss.uifsm.PeripheralUiModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DeviceUiSettingsAdto {
  /**
   * Redacted with the KEYS action, applied to this map keyed by layout.
   */
  @JsonRedact(action = JsonRedactionAction.KEYS)
  public Map<DeviceUiLayout, PeripheralUiModel> peripheralsFsm;

  public DeviceUiTimeouts timeouts;
  public DeviceUiBatterySocThresholds batterySocThresholds;
  public DeviceUiUsbCameraSettings usb;

  public boolean disableIdleShutdown;
  public boolean safetyModeOnUndockIdle;
  public boolean stopRecordingOnEnteringHushMode;
  public boolean disableHushModeOnRecordingStart;
  public boolean disableHardReset;
  public boolean logGestureIntents;
  public boolean logButtonChanges;

  @JsonRedact(action = JsonRedactionAction.ELLIPSIS)
  public UiModel fsm;

  public Profile profile;

  @JsonRedact(action = JsonRedactionAction.ELLIPSIS)
  public PssxInputAdto input;

  /**
   * The JSON name is silentEscalation, not the field name, so renaming this field keeps existing
   * JSON compatible but changing the annotation value breaks it.
   */
  @SerializedName("silentEscalation")
  public DiscreetEscalationSettingsAdto discreetEscalation;

  public PssxOutputAdto output;

  public DeviceUiAlarmsSettingsAdto alarms;

  public AgcSettingsAdto agcPlaybackSettings;

  public VolumeSettingsAdto volume;
}
