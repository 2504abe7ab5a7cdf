package com.albenex.pss.manager.json;

/**
 * Response to request from client to perform directed discovery.
 */
public class DirectedDiscoveryResponse {
	private long repeatMillis;
	
	
	/**
	 * No-argument constructor for JSON deserialization.
	 */
	protected DirectedDiscoveryResponse() {
	}
	
	
	/**
	 * repeatMillis is how long the client should wait before sending discovery again.
	 */
	public DirectedDiscoveryResponse(long repeatMillis) {
		this.repeatMillis = repeatMillis;
	}
	
	
	public long getRepeatMillis() {
		return repeatMillis;
	}
}
