package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio back channel of one device, shared by every live view that may talk to it. The device
 * takes one back stream at a time: the first stream to attach gets the talk token, others get null
 * until it is released. Availability comes from the device's current stream and is passed on to
 * every listener; a listener added later is told the current value by asking getAvailability().
 */
public class AvStreamBackChannelGroup {
	private final String name;
	private final List<AvStreamConsumerListener> listeners = new CopyOnWriteArrayList<>();
	private AlbenexStreamPassiveAvStream target;
	private AvStreamConsumerAvailability availability = AvStreamConsumerAvailability.UNSUPPORTED;
	private AvStreamGroupTalkToken current;

	public AvStreamBackChannelGroup(String name) {
		this.name = name;
	}

	/**
	 * Points the group at the device stream that carries back audio (null when the device has none).
	 * Any stream talking to the old target is stopped.
	 */
	public void setTarget(AlbenexStreamPassiveAvStream newTarget) {
		AlbenexStreamPassiveAvStream old;
		AvStreamGroupTalkToken talking;
		synchronized (this) {
			if (newTarget == target) {
				return;
			}
			old = target;
			target = newTarget;
			talking = current;
			current = null;
		}
		if (talking != null) {
			talking.release();
		}
		if (old != null) {
			old.setStreamConsumerAvailabilityListener(null);
		}
		if (newTarget != null) {
			newTarget.setStreamConsumerAvailabilityListener(a -> availabilityChanged(newTarget, a));
		} else {
			availabilityChanged(null, AvStreamConsumerAvailability.UNSUPPORTED);
		}
	}

	private void availabilityChanged(AlbenexStreamPassiveAvStream from, AvStreamConsumerAvailability newAvailability) {
		synchronized (this) {
			if (from != target || newAvailability == availability) {
				return;
			}
			availability = newAvailability;
		}
		for (AvStreamConsumerListener l : listeners) {
			l.consumerAvailabilityChanged(newAvailability);
		}
	}

	public synchronized AvStreamConsumerAvailability getAvailability() {
		return availability;
	}

	public void addAvailabilityListener(AvStreamConsumerListener listener) {
		listeners.add(listener);
	}

	public void removeAvailabilityListener(AvStreamConsumerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Makes the stream the device's back stream. Returns null when the device cannot take it now
	 * (no target, not available, another stream is talking, or the device refuses it).
	 */
	public AvStreamGroupTalkToken attachStream(AvStream stream) {
		synchronized (this) {
			if (target == null || current != null || availability != AvStreamConsumerAvailability.AVAILABLE) {
				return null;
			}
			AlbenexStreamPassiveAvStream.AlbenexStreamBackStreamToken deviceToken = target.setBackStream(stream);
			if (deviceToken == null) {
				return null;
			}
			AvStreamGroupTalkToken[] self = new AvStreamGroupTalkToken[1];
			self[0] = () -> {
				synchronized (AvStreamBackChannelGroup.this) {
					if (current == self[0]) {
						current = null;
					}
				}
				deviceToken.release();
			};
			current = self[0];
			return current;
		}
	}

	@Override
	public String toString() {
		return "back channel " + name;
	}
}
