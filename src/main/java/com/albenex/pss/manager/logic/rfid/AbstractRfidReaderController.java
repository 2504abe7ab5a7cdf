/*
 * Base for RFID reader controllers bound to a Netty channel. Each discovered tag starts a new
 * ScanEvent, kept as the current event, and is handed to RfidLogic.processScanEvent. Disconnect
 * clears that event and unregisters the controller from RfidLogic, while shutdown closes the
 * channel.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.rfid.ScanEvent;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.Channel;

public abstract class AbstractRfidReaderController implements RfidReaderController<DeviceController> {

    private final RfidLogic logic;
    protected Channel channel;
    private ScanEvent<RfidReaderController<DeviceController>, DeviceController> currentEvent;

    protected AbstractRfidReaderController(RfidLogic logic, Channel channel) {
        this.logic = logic;
        this.channel = channel;
    }

    @Override
    public ScanEvent<RfidReaderController<DeviceController>, DeviceController> getCurrentEvent() {
        return currentEvent;
    }

    @Override
    public void setCurrentEvent(ScanEvent<RfidReaderController<DeviceController>, DeviceController> newEvent) {
        currentEvent = newEvent;
    }

    @Override
    public void shutdown() {
        channel.close();
    }

    @Override
    public void tagDiscovered(String id) {
        // The trace is keyed by the tag id cut to 16 characters. The scan goes to RfidLogic with
        // client name USB and no dock controller, so RfidLogic skips its reader check and the
        // audit entry gets no location.
        try (TraceSpan span = logic.getLogic().traceRecorder(StringUtil.truncate(id, 16)).startSpan("RfidReaderController.tagDiscovered")) {
            currentEvent = new ScanEvent<>(this);
            logic.processScanEvent(id, currentEvent, "USB", null, span);
        }
    }

    @Override
    public void deviceDisconnected() {
        currentEvent = null;
        logic.removeRfidReaderController(this);
    }

    /**
     * Does nothing here; subclasses may override it, and RfidLogic calls it on every registered
     * controller when RFID settings change.
     */
    public void updateConfig(RfidReaderConfigAdto ignored) {
    }
}
