package com.albenex.pss.manager.logic.filestore;

/**
 * Thrown when space for a moving object was reserved in the file space the object is leaving,
 * which happens when evacuation was turned off just before the move.
 */
public class MovingObjectAllocatedInOwnFilespaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public MovingObjectAllocatedInOwnFilespaceException() {
		super("Moving object allocated in its own file space");
	}
}
