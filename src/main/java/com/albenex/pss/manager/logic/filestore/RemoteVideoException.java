package com.albenex.pss.manager.logic.filestore;

/**
 * Thrown when a video's files are not held by this server but by another one, so they cannot be
 * changed here.
 */
public class RemoteVideoException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteVideoException(String message) {
		super(message);
	}
}
