/*
 * Plain holder of device identity strings; the constructor and field initialiser fill in fixed
 * default manufacturer, model, hardware and firmware values.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class Device {
    public String id;
    public String manufId = "Motorola Solutions";
    public String modelNum;
    public String hwId;
    public String firmwareVer;
    
    public Device() {
        modelNum = "SV350";
        hwId = "1.0";
        firmwareVer = "1.0.0";
    }
}
