/*
 * Records who owned a recording over time as the mode switches between manual and auto. Each
 * update closes the current entry with an end time, files it in history, and evaluates the policy
 * for the current mode. A lower priority number wins.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.ArrayList;

public class IvrRecordingOwnerTracker {
	
	private static final Log LOG = Log.makeLog();

	private class Entry {
		public Instant endDate;
		public int priority; // lower wins
		public IvrRecordingOwnerPolicy.CurrentRecordingOwner owner;
		
		public Entry(boolean manual, IvrRecordingOwnerPolicy.CurrentRecordingOwner owner) {
			this.owner = owner;
			// A manual "user" match scores 0, and an auto sticky match under "default,sticky,none"
			// scores 1 + 10 = 11. A null owner scores Integer.MAX_VALUE in either mode.
			this.priority = owner.owner == null ? Integer.MAX_VALUE : owner.priority + (manual ? 0 : 10);
		}
	}
	
	private boolean manual;
	private IvrRecordingOwnerPolicy manualPolicy;
	private IvrRecordingOwnerPolicy autoPolicy;
	
	private ArrayList<Entry> old = new ArrayList<>();
	private Entry current;

	public IvrRecordingOwnerTracker(IvrBehaviourConfigDto.RecordingPolicy recordingPolicy, IvrRecordingOwnerPolicy.PolicyVariables policyVars) {
		manualPolicy = new IvrRecordingOwnerPolicy(recordingPolicy.manualRecordUser, "user", policyVars);
		autoPolicy = new IvrRecordingOwnerPolicy(recordingPolicy.autoRecordUser, "default,sticky,none", policyVars);
		manual = true;
		// Starts in manual mode.
		current = new Entry(manual, manualPolicy.eval());
	}
	
	public void update(Boolean manual) {
		// A null argument keeps the current mode.
		if (manual != null && manual != this.manual) {
			this.manual = manual;
		}
		current.endDate = Instant.now();
		old.add(current);
		current = new Entry(this.manual, (this.manual ? manualPolicy : autoPolicy).eval());
		LOG.info("Recording owner %s: %s %s", this.manual ? "manual" : "auto", current.owner.owner, current.priority);
		// getUser(Instant) starts from current and only switches on a strictly lower number, so
		// entries that do not beat the new current can never be chosen.
		old.removeIf(e -> e.priority >= current.priority);
	}
	
	public PssUserOrGroup getUser() {
		return current.owner.owner;
	}
	
	public PssUserOrGroup getUser(Instant startTime) {
		Entry bestEntry = current;
		for (Entry e : old) {
			// Keeps only entries that ended at or after startTime; on equal priority the current
			// entry wins.
			if (!startTime.isAfter(e.endDate)) {
				if (e.priority < bestEntry.priority) {
					bestEntry = e;
				}
			}
		}
		return bestEntry.owner.owner;
	}
	
}
