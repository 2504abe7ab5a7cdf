/*
 * Machine details in the licence model: a level, version, build date, and values such as hardware
 * id, web address and serial.
 */
package com.albenex.pss.manager.model.licence;

import java.util.Date;

public class PssLicenceMachineInfo {

    public int level;

    public String version;
    public Date effectiveBuildDate;
    // scopes
    public String hardwareId;
    public String publicWebAddress;
    public String customerName;
    public String basestationId;
    public Date dateCreated;
    public String platformSerial;
    public Boolean dev;

}
