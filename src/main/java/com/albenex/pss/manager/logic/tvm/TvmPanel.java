package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.webserver.api.dto.TvmLiveViewAdto;

/**
 * One panel of a TV wall: empty, or showing the live view of a device with the stream controls
 * chosen for it. The time of the last switch lets TvmLogic reuse the least recently switched
 * panel when none is empty.
 */
public class TvmPanel {
    private final int index;
    private DeviceController device;
    private DeviceAvStreamController streamController;
    private TvmLiveViewAdto liveView;
    private long lastSwitchTime;

    public TvmPanel(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEmpty() {
        return device == null;
    }

    public DeviceController getDevice() {
        return device;
    }

    public String getDeviceId() {
        return device == null ? null : device.getDid();
    }

    public DeviceAvStreamController getStreamController() {
        return streamController;
    }

    /** The stream controls of the live view shown; null when the panel is empty. */
    public TvmLiveViewAdto getLiveView() {
        return liveView;
    }

    /** When the panel last switched what it shows, in milliseconds since the epoch; 0 if never. */
    public long getLastSwitchTime() {
        return lastSwitchTime;
    }

    /** Shows the device's live view with default stream controls. */
    public void switchToLiveView(DeviceController device, DeviceAvStreamController streamController) {
        this.device = device;
        this.streamController = streamController;
        TvmLiveViewAdto view = new TvmLiveViewAdto();
        view.deviceId = device.getDid();
        this.liveView = view;
        this.lastSwitchTime = System.currentTimeMillis();
    }

    /**
     * Replaces the stream controls of the live view shown. The panel keeps its device, so the
     * controls are tied to that device whatever device they name.
     */
    public void switchStreamControl(TvmLiveViewAdto liveView) {
        if (device == null || liveView == null) {
            return;
        }
        liveView.deviceId = device.getDid();
        this.liveView = liveView;
    }

    public void switchToEmpty() {
        this.device = null;
        this.streamController = null;
        this.liveView = null;
        this.lastSwitchTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "panel " + index + (device == null ? " empty" : " " + device.getDid());
    }
}
