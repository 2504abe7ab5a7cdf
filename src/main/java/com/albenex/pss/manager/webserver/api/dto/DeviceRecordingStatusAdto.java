/*
 * Wraps a single recording flag for the API. It has value equality, so two statuses compare and
 * hash equal whenever their flags match.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;

import java.util.Objects;

public class DeviceRecordingStatusAdto {

    public boolean isRecording;

    public DeviceRecordingStatusAdto(DeviceController dc) {
        // Reads the controller's flag once, at construction; later changes on the controller are
        // not reflected in this object.
        this(dc.isRecording());
    }

    public DeviceRecordingStatusAdto(boolean isRecording) {
        this.isRecording = isRecording;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null.
        if (!(obj instanceof DeviceRecordingStatusAdto)) {
            return false;
        }
        DeviceRecordingStatusAdto o = (DeviceRecordingStatusAdto) obj;
        return this.isRecording == o.isRecording;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(isRecording);
    }

    @Override
    public String toString() {
        return "DevRecStatus [ rec=" + isRecording + " ]";
    }

}
