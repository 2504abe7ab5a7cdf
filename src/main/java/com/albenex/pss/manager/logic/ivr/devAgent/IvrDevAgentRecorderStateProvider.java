/*
 * Supplies the pending incident name, or null, for reported device status.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

public interface IvrDevAgentRecorderStateProvider {
	String getIncidentCreateName();
}
