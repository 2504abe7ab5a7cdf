/*
 * States a review cycle moves through, stored by ordinal in ReviewCycle.
 */
package com.albenex.pss.manager.model.recordingreview;

public enum CycleStatus {
	NOT_STARTED,
	STARTED,
	COMPLETED,
	CANCELLED
}
