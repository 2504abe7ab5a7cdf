package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * A switch that, when made for a viewer (a visit and a stream type), only passes on a device
 * stream that viewer may see (StreamAllowedActions); any other device stream is replaced by no
 * source. Without a viewer (a TV wall panel) every source is passed on. The device and operator
 * are those of the current source.
 */
public class SecurableAvStreamSwitch extends AvStreamSwitch implements AvStreamWithDeviceAndOperator {
	private final LiveStreamManager streamManager;
	private final UserPermissionProvider visit;
	private final StreamAllowedActions.StreamType type;

	public SecurableAvStreamSwitch(LiveStreamManager streamManager, String name, UserPermissionProvider visit,
			StreamAllowedActions.StreamType type) {
		super(name);
		this.streamManager = streamManager;
		this.visit = visit;
		this.type = type == null ? StreamAllowedActions.StreamType.LIVEVIEW : type;
	}

	public LiveStreamManager getStreamManager() {
		return streamManager;
	}

	/** Whether this switch's viewer may see the stream. */
	public boolean isAllowed(AvStream source) {
		if (visit == null || !(source instanceof AvStreamWithDeviceAndOperator s)) {
			return true;
		}
		return new StreamAllowedActions(s, visit).canView(type);
	}

	@Override
	public void setSource(AvStream newSource) {
		super.setSource(newSource != null && isAllowed(newSource) ? newSource : null);
	}

	@Override
	public DeviceController getDevice() {
		return getSource() instanceof AvStreamWithDeviceAndOperator s ? s.getDevice() : null;
	}

	@Override
	public PssUserOrGroup getOperator() {
		return getSource() instanceof AvStreamWithDeviceAndOperator s ? s.getOperator() : null;
	}
}
