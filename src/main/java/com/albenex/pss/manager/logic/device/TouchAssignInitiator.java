package com.albenex.pss.manager.logic.device;

/**
 * Receives callbacks on the progress of an automatic badge assign started by a scan.
 */
public interface TouchAssignInitiator extends com.albenex.pss.manager.rfid.device.TouchAssignInitiator<DeviceController> {

    public String getName();

    /**
     * @return true if this device would be a safe
     * choice for a user's badges to be assigned to them.
     * Specifically, think about how many physical or mechanical handovers are performed.
     */
    public boolean isDeviceInScope(DeviceController device);

    /**
     * Collect timeouts can be set to a long delay here when
     * the badge is being issued to a user and as soon as the collection happens
     * it collects every tag and reselects all the tags
     * @return id the collect badge timeout delay in ms
     */
    public long getCollectBadgeTimeoutMs();

    /**
     * A local assignment occurs when a tag is scanned from the USB RFID reader.
     * Local assignments do not return the badge automatically,
     * and is visually near the tag being assigned.
     * They also do not need a select to be performed.
     * Therefore, the success/error display should only be displayed for a short while.
     * Remote assignments are started from a web form,
     * remain longer on the display,
     * and return their badges automatically when one is scanned from the badge dispenser.
     */
    public boolean isLocal();

    /**
     * When an automatic assign has completed successfully, including select, read/write etc.
     * This occurs immediately, when the badge status is set to ASSIGNED.
     */
    public void notifyAssignSuccessful();

    /**
     * If the automatic assign fails.
     * After the failure is notified the Touch device will return the badge back to
     * the slot automatically.
     */
    public void notifyFailed();

    /**
     * A badge is removed from the base of Touch device,
     * from the point being being return to the slot.
     * If this event is notified before a success/failure then the assign has been cancelled
     * before completion.
     * Which means they should be presented with the badge data,
     * and asked if they want to do a normal assign,
     * or if they want to view their credentials.
     */
    public void notifyBadgeRemoved(DeviceController device);

    /**
     * The badge has been returned to the slot.
     * This may or may not be automatic depending on type of assignment.
     */
    public void notifyBadgeReturned(DeviceController device);

    /**
     * A success lock out time expires
     * May be different to the actual select success notification,
     * if the timeout is way longer.
     */
    public void notifySuccess();

}
