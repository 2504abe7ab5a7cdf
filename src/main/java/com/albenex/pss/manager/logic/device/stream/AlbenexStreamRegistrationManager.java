package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Streams (of either albenex stream kind) waiting for a device to connect to them: each gets a random id, and the device is told a
 * URL naming it, which the live view servlet answers (acceptAlbenexStream).
 */
public class AlbenexStreamRegistrationManager {
	private final String baseUrl;
	private final Map<String, BaseSourceAvStream> streamsById = new HashMap<>();

	/** @param baseUrl the URL the ids are appended to (ending in its separator) */
	public AlbenexStreamRegistrationManager(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public synchronized String register(BaseSourceAvStream stream) {
		String id;
		do {
			id = StringUtil.generateSecureRandom(20);
		} while (streamsById.containsKey(id));
		streamsById.put(id, stream);
		return id;
	}

	public String getUrlForId(String id) {
		return baseUrl + id;
	}

	public synchronized BaseSourceAvStream get(String id) {
		return id == null ? null : streamsById.get(id);
	}

	public synchronized void release(String id) {
		if (id != null) {
			streamsById.remove(id);
		}
	}
}
