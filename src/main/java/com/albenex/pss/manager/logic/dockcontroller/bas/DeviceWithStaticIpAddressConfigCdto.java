package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;

/**
 * A device as it goes into the device information of a dock controller, with its static IP
 * address configuration (null when the device obtains its address automatically).
 */
public class DeviceWithStaticIpAddressConfigCdto extends DeviceCdto {
	public String did;
	public StaticIpAddressConfigCdto staticIpAddressConfig;
}
