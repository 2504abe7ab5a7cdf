package com.albenex.pss.ivr.input.ptz;

/** Inform an external controller about discovered/withdrawn Onvif devices */
public interface OnvifController {

    void deviceOnline();

    void deviceOffline();

}
