package com.albenex.pss.avstream.timing;

/**
 * Thrown for a frame whose conditioned timestamp would not be after the previous frame's; the
 * frame is dropped.
 */
public class DiscardOutOfSequenceFrame extends Exception {

	private static final long serialVersionUID = 1L;

	public DiscardOutOfSequenceFrame() {
		super("Out of sequence frame discarded");
	}
}
