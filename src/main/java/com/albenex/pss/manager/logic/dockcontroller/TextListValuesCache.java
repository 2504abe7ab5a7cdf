package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The text list values the dock controllers use as offload defaults, per custom field. Each value
 * is counted once per dock controller default holding it, so a value stays while any dock
 * controller still uses it.
 */
public class TextListValuesCache {

	/** Custom field name to value to use count. */
	private final Map<String, Map<String, Integer>> counts = new HashMap<>();

	/**
	 * Adds the values of one dock controller's offload defaults.
	 */
	public synchronized void update(Map<CustomField, Variant> added) {
		apply(added, 1);
	}

	/**
	 * Replaces one dock controller's offload defaults: the old values are removed, the new added.
	 */
	public synchronized void update(Map<CustomField, Variant> previous, Map<CustomField, Variant> current) {
		apply(previous, -1);
		apply(current, 1);
	}

	/**
	 * The values in use for the field; empty when none.
	 */
	public synchronized Set<String> getCacheForCustomField(CustomField customField) {
		Map<String, Integer> values = counts.get(customField.getName());
		return values == null ? Collections.emptySet() : new HashSet<>(values.keySet());
	}

	private void apply(Map<CustomField, Variant> defaults, int delta) {
		if (defaults == null) {
			return;
		}
		for (Map.Entry<CustomField, Variant> e : defaults.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) {
				continue;
			}
			Map<String, Integer> values = counts.computeIfAbsent(e.getKey().getName(), k -> new HashMap<>());
			for (String value : CustomTextListField.getTextListValues(e.getValue())) {
				if (delta > 0) {
					values.merge(value, delta, Integer::sum);
				} else {
					values.computeIfPresent(value, (k, n) -> n + delta > 0 ? n + delta : null);
				}
			}
			if (values.isEmpty()) {
				counts.remove(e.getKey().getName());
			}
		}
	}
}
