package com.albenex.pss.ivr.input.ptz;

/**
 * Callback applied to an ONVIF device to carry out one PTZ action.
 */
public interface OnvifCameraAction {
    /** Perform a PTZ action */
    void performAction(OnvifDevice device);
}
