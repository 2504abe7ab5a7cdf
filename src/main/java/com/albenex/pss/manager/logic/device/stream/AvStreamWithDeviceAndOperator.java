package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * A stream that comes from a device, with the operator the device is assigned to; both decide who
 * may view it (StreamAllowedActions). Either may be null.
 */
public interface AvStreamWithDeviceAndOperator extends AvStream {
	DeviceController getDevice();

	PssUserOrGroup getOperator();
}
