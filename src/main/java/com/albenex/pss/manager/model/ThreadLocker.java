package com.albenex.pss.manager.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the monitors that keep threads from changing the video files of one device at the
 * same time. There is one monitor per device id (and one for files with no device), kept for the
 * life of the server.
 */
public class ThreadLocker {

	private final Map<Long, Object> deviceVideoFileLocks = new HashMap<>();
	private final Object noDeviceVideoFileLock = new Object();

	/** The monitor to synchronize on while changing the device's video files. */
	public Object getLockForDeviceVideoFiles(Device device) {
		if (device == null || device.getId() == null) {
			return noDeviceVideoFileLock;
		}
		synchronized (deviceVideoFileLocks) {
			return deviceVideoFileLocks.computeIfAbsent(device.getId(), id -> new Object());
		}
	}

	/**
	 * Runs the action holding the video file monitors of all the devices. The monitors are taken in
	 * order of device id, so two threads locking the same devices cannot deadlock.
	 */
	public void withDeviceVideoFileLocks(List<Device> devices, Runnable action) {
		List<Object> locks = new ArrayList<>();
		List<Device> sorted = new ArrayList<>(devices);
		sorted.sort(Comparator.comparing((Device d) -> d == null ? null : d.getId(), Comparator.nullsFirst(Comparator.naturalOrder())));
		for (Device d : sorted) {
			Object lock = getLockForDeviceVideoFiles(d);
			if (!locks.contains(lock)) {
				locks.add(lock);
			}
		}
		runLocked(locks, 0, action);
	}

	private void runLocked(List<Object> locks, int index, Runnable action) {
		if (index == locks.size()) {
			action.run();
			return;
		}
		synchronized (locks.get(index)) {
			runLocked(locks, index + 1, action);
		}
	}
}
