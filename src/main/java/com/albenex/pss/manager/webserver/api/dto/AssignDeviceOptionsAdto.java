/*
 * Options the web client shows when assigning a device: the device and Wi-Fi profiles with their
 * defaults, the operator, the allowed assignment modes with the chosen one, and which choices may
 * be edited.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceAssignmentMode;
import java.util.List;
import java.util.Set;

/**
 * Web API JSON for the assign device options.
 */
public class AssignDeviceOptionsAdto {

    public List<DeviceProfileNameAdto> deviceProfiles;
    public List<WifiProfileNameAdto> wifiProfiles;
    public UserNameAdto operator;
    public boolean operatorEditable;
    public Set<DeviceAssignmentMode> assignmentModes;
    public DeviceAssignmentMode assignmentMode;
    public boolean profileEditable;
    public boolean wifiProfileEditable;
    public DeviceProfileNameAdto defaultDeviceProfile;
    public WifiProfileNameAdto defaultWifiProfile;
}
