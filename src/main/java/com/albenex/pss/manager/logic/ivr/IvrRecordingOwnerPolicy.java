/*
 * Turns a comma-separated owner policy such as "default,sticky,none" into an ordered array of
 * elements, each reading one user source from PolicyVariables. Users are read when eval runs, not
 * at construction. eval walks the elements in order and takes the first one that yields a non-null
 * user, or a "none" element, which yields a null owner. That element's index becomes the priority.
 * When nothing applies, the owner stays null and the priority stays 0.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;

import org.eclipse.jetty.util.StringUtil;

public class IvrRecordingOwnerPolicy {
	private final Element[] elements;
	
	// 1st one wins
	public interface PolicyVariables {
		PssUserOrGroup getUserWhoPressedButton();
		PssUserOrGroup getDefaultUser();
		PssUserOrGroup getStickyLoginUser();
	}
	
	public static class CurrentRecordingOwner {
		public PssUserOrGroup owner;
		public int priority;
	}
	
	private static abstract class Element {
		boolean appliesIfUserNull() { return false; }
		PssUserOrGroup getUser() { return null; }
	}

	/**
	 * A blank configured policy falls back to defaultPolicy.
	 */
	public IvrRecordingOwnerPolicy(String configuredPolicy, String defaultPolicy, PolicyVariables vars) {
		this(StringUtil.isNotBlank(configuredPolicy) ? configuredPolicy : defaultPolicy, vars);
	}
	
	public IvrRecordingOwnerPolicy(String policy, PolicyVariables vars) {
		if (policy == null) {
			policy = "";
		}
		
		ArrayList<Element> elements = new ArrayList<>();
		
		// "user, ,default" yields two elements, and an empty policy yields none.
		for(String bit : policy.split(",")) {
			if(StringUtil.isBlank(bit)) {
				continue;
			}
			
			// Matching ignores case and surrounding spaces, so " Sticky " selects the sticky
			// element.
			switch(bit.toLowerCase().trim()) {
				case "user":
					elements.add(new Element() {
						@Override
						PssUserOrGroup getUser() {
							return vars.getUserWhoPressedButton();
						}
					});
					break;
				case "sticky":
					elements.add(new Element() {
						@Override
						PssUserOrGroup getUser() {
							return vars.getStickyLoginUser();
						}
					});
					break;
				case "default":
					elements.add(new Element() {
						@Override
						PssUserOrGroup getUser() {
							return vars.getDefaultUser();
						}
					});
					break;
				case "none":
					elements.add(new Element() {
						@Override
						boolean appliesIfUserNull() {
							return true;
						}
					});
					break;
				default:
					// Error is unchecked and is not caught by catch (Exception), so one unknown
					// term aborts construction.
					throw new Error("Invalid element " + bit + " in recording owner policy");
			}
		}
		
		this.elements = elements.toArray(new Element[elements.size()]);
	}
	
	/**
	 * Under "default,sticky,none" with no default user but a sticky user, the result is that user
	 * with priority 1. With neither user, the none element gives a null owner with priority 2.
	 */
	public CurrentRecordingOwner eval() {
		CurrentRecordingOwner result = new CurrentRecordingOwner();
		
		for (int i = 0; i < elements.length; i++) {
			Element e = elements[i];	
			PssUserOrGroup user = e.getUser();

			if (user != null || e.appliesIfUserNull()) {
				result.owner = user;
				result.priority = i;
				break;
			}
		}
		
		return result;
	}
	
}
