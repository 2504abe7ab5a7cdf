package com.albenex.pss.manager.logic.filestore;

import java.io.FileNotFoundException;

/**
 * Thrown by a copy when the source file does not exist, as opposed to a failure at the
 * destination.
 */
public class SourceNotFoundException extends FileNotFoundException {

	private static final long serialVersionUID = 1L;

	public SourceNotFoundException(String message) {
		super(message);
	}
}
