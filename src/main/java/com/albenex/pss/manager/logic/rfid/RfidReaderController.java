/*
 * Base class for a USB RFID reader connected over a Netty channel. Subclasses parse its messages
 * and drive its feedback states (success, failure, short success, awaiting a tag), while this
 * class turns each discovered tag into a scan event handed to RfidLogic. Each scan creates a
 * ScanEvent that acts as the touch-assign initiator and forwards notifications only while it is
 * still the current event. A new scan, a finishing notification or a disconnect replaces or clears
 * that event. The controller registers itself with the logic on construction and deregisters on
 * disconnect.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.TouchAssignInitiator;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.Channel;

import java.time.Instant;
import java.util.Locale;

public abstract class RfidReaderController {
    private static final Log LOG = Log.makeLog();
    private RfidLogic logic;
    protected Channel channel;
    /**
     * The event for the most recent tag; null when no scan is in progress.
     */
    private ScanEvent currentEvent;

    public final static String DEFAULT_MASK = "FFFFFFFF";
    /**
     * 15000 ms, that is 15 seconds, returned as the collect badge timeout for every USB scan.
     */
    public final static long ASSIGN_COLLECT_TIMEOUT_DELAY_MS = 15000;
    protected static final long FAILURE_LOCK_OUT_MS = 5000;
    protected final static long SHORT_SUCCESS_LOCK_OUT_MS = 2000;

    class ScanEvent implements TouchAssignInitiator {
        RfidReaderController controller;
        private final Instant startTime = Instant.now();

        public ScanEvent(RfidReaderController controller) {
            this.controller = controller;
        }

        @Override
        public String getName() {
            return "USB";
        }

        @Override
        public Instant getStartTime() {
            return startTime;
        }

        @Override
        public boolean isDeviceInScope(DeviceController device) {
            return true;
        }

        @Override
        public long getCollectBadgeTimeoutMs() {
            return ASSIGN_COLLECT_TIMEOUT_DELAY_MS;
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public void notifyAssignSuccessful() {
            // The identity check drops notifications from an earlier scan once a newer tag has
            // replaced it. Success does not finish the event, so a later removal, return or
            // success notification still reaches the reader.
            if (currentEvent==this) {
                LOG.info("Touch assign success");
                controller.success();
            }
        }

        @Override
        public void notifyFailed() {
            if (currentEvent==this) {
                LOG.info("Touch assign failure");
                controller.failure();
                eventFinished();
            }
        }

        @Override
        public void notifyBadgeRemoved(DeviceController device) {
            if (currentEvent==this) {
                LOG.info("Device removed");
                controller.awaitTag();
                eventFinished();
            }
        }

        @Override
        public void notifyBadgeReturned(DeviceController device) {
            if (currentEvent==this) {
                LOG.info("Device automatically returned");
                controller.awaitTag();
                eventFinished();
            }
        }

        @Override
        public void notifySuccess() {
            if (currentEvent==this) {
                LOG.info("Notify success");
                controller.shortSuccess();
                eventFinished();
            }
        }

        /**
         * Clears the controller's field, so any further notification for this event is ignored.
         */
        void eventFinished() {
            currentEvent = null;
        }
    }

    public RfidReaderController(RfidLogic logic, Channel channel) {
        this.logic = logic;
        this.channel = channel;
        logic.addRfidReaderController(this);
    }

    public void shutdown() {
        channel.close();
    }

    protected void tagDiscovered(String id) {
        // Replaces any unfinished event, whose later notifications are then ignored.
        currentEvent = new ScanEvent(this);
        logic.processScanEvent(id, currentEvent, "USB", null);
    }

    protected void deviceDisconnected() {
        // Cleared before deregistering, so notifications still arriving for the old event have no
        // effect.
        currentEvent = null;
        logic.removeRfidReaderController(this);
    }

    public abstract void messageReceived(String message);

    public abstract void success();

    public abstract void failure();

    public abstract void awaitTag();

    public abstract void shortSuccess();

    public static String sanitizeTagTypeMask(String mask) {
        // trim
        mask = StringUtil.trimToEmpty(mask);
        // Empty input, including whitespace only, falls back to the default mask.
        if (StringUtil.isEmpty(mask)) {
            return DEFAULT_MASK;
        }
        // uppercase and strip any leading 0x
        mask = mask.toUpperCase(Locale.ROOT);
        if (mask.startsWith("0X")) {
            mask = mask.replaceFirst("0X", "");
        }
        // check at most 8 chars are being sent
        if (mask.length()>8) {
            return DEFAULT_MASK;
        }
        // test it is a valid hex number, which will blow up if it isnt
        try {
            // do a byte order reverse
            return StringUtil.byteOrderReverse(String.format("%08X", Long.parseLong(mask, 16)));
        } catch (NumberFormatException e) {
            LOG.error(e, "invalid rfid mask %s", mask);
            return DEFAULT_MASK;
        }
    }
}
