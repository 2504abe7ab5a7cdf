/*
 * Derives how a recording was started from an audit entry's event type and, for system starts and
 * recorder events, from phrases in its trimmed text. A null result means the entry says nothing
 * about activation.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.ActivationMethod;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.util.StringUtil;

/**
 * <p>
 * Maps {@link AuditEntry} instances to {@link ActivationMethod}s
 * </p>
 */
public class ActivationMethodMapper {

    /**
     * Matched case-sensitively with contains or startsWith, so "pre-record" does not match text
     * reading "Pre-recording".
     */
    public static final String PEER_ASSISTED_RECORDING_DEVICE_LOG = "Peer Assisted Recording";
    public static final String RADIO_EMERGENCY_START_DEVICE_LOG = "Radio Emergency Start";
    public static final String REMOTE_CONTROL_DEVICE_LOG = "Remote control";
    public static final String PRE_RECORD_DEVICE_LOG = "pre-record";
    public static final String PRE_RECORD_TRANSITION_DEVICE_LOG = "Pre-recording to recording transition: ";
    public static final String ESCALATION_DEVICE_LOG = "Escalation";

    private ActivationMethodMapper() {

    }

    public static ActivationMethod getActivationMethod(AuditEntry entry) {
        if (entry == null) {
            return null;
        }
        AuditEntry.EventType type = entry.getEventType();
        String details = StringUtil.trimToEmpty(entry.getText());
        ActivationMethod method;
        // As with any switch on an enum, a null event type throws NullPointerException here.
        switch (type) {
            case RECORDER_USER_START:
            case AUDIO_ONLY_RECORDING_STARTED:
                method = ActivationMethod.DEVICE_BUTTON_GESTURE;
                break;
            case ROUTINE_RECORDING_STARTED:
            case ROUTINE_RECORDING_RESUMED:
                method = ActivationMethod.ROUTINE_RECORDING;
                break;
            case RECORDER_SYSTEM_START:
                method = getSystemStartActivationMethod(details);
                break;
            case RECORDER_EVENT:
                method = getRecorderEventActivationMethod(details);
                break;
            default:
                method = null;
        }
        return method;
    }

    /**
     * The pre-record check comes first, so a pre-record start gives null even if it also names
     * another trigger; text matching no phrase falls through to DEVICE_SENSOR_INPUT.
     */
    private static ActivationMethod getSystemStartActivationMethod(String details) {
        if (details.contains(PRE_RECORD_DEVICE_LOG)) {
            return null;
        }
        else if (details.contains(PEER_ASSISTED_RECORDING_DEVICE_LOG)) {
            return ActivationMethod.PEER_ASSISTED_RECORDING;
        }
        else if (details.contains(REMOTE_CONTROL_DEVICE_LOG)) {
            return ActivationMethod.REMOTE_ACTIVATION;
        }
        else if (details.contains(RADIO_EMERGENCY_START_DEVICE_LOG)) {
            return ActivationMethod.RADIO_EMERGENCY_START;
        }
        else {
            return ActivationMethod.DEVICE_SENSOR_INPUT;
        }
    }

    /**
     * Only text that begins with the transition prefix counts; check order sets precedence, so
     * "Pre-recording to recording transition: Remote control Escalation" gives REMOTE_ACTIVATION,
     * while escalation alone maps to a button gesture.
     */
    private static ActivationMethod getRecorderEventActivationMethod(String details) {
        if (!details.startsWith(PRE_RECORD_TRANSITION_DEVICE_LOG)) {
            return null;
        }
        else {
            if (details.contains(PEER_ASSISTED_RECORDING_DEVICE_LOG)) {
                return ActivationMethod.PEER_ASSISTED_RECORDING;
            }
            else if (details.contains(REMOTE_CONTROL_DEVICE_LOG)) {
                return ActivationMethod.REMOTE_ACTIVATION;
            }
            else if (details.contains(RADIO_EMERGENCY_START_DEVICE_LOG)) {
                return ActivationMethod.RADIO_EMERGENCY_START;
            }
            else if (details.contains(ESCALATION_DEVICE_LOG)) {
                return ActivationMethod.DEVICE_BUTTON_GESTURE;
            }
            else {
                return ActivationMethod.DEVICE_SENSOR_INPUT;
            }
        }
    }

}
