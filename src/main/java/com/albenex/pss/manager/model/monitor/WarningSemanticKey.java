/*
 * Value key that identifies a warning by its code, its implementing class name and a map of field
 * values. The factory methods take the class name from a warning instance, and leave the code null
 * or the map empty when those are not given.
 */
package com.albenex.pss.manager.model.monitor;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public record WarningSemanticKey(Warning.WarningCode type, String clazz, Map<String, Object> fieldValues) {

	/**
	 * Leaves clazz out of the hash; equal keys still share a hash, and keys that differ only by
	 * class merely collide.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(type, fieldValues);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof WarningSemanticKey(Warning.WarningCode otherType, String otherClazz, Map<String, Object> otherValues)) {
			// Map.equals compares entries, so a key built with Map.of equals a HashMap-backed key
			// holding the same pairs.
			return Objects.equals(type, otherType) && Objects.equals(clazz, otherClazz) && fieldValues.equals(otherValues);
		}
		return false;
	}

	public String toString() {
		return "SemanticKey {\n" +
		"    type = %s,\n".formatted(type) +
		"    class = %s,\n".formatted(clazz) +
		"    values =\n" +
		"    {\n" +
		"        %s\n".formatted(fieldValues.entrySet().stream() .map(e -> e.getKey() + "=" + e.getValue()) .collect(Collectors.joining("\n\t\t"))) +
		"    }\n" +
		"}\n";
	}

	public static WarningSemanticKey withClassOnly(Warning warning) {
		// The class name comes from getCanonicalName of the runtime class, so two instances of one
		// implementation give equal keys.
		return new WarningSemanticKey(null, warning.getClass().getCanonicalName(), Map.of());
	}
	public static WarningSemanticKey withClassAndArgsOnly(Warning warning, Map<String, Object> contents) {
		return new WarningSemanticKey(null, warning.getClass().getCanonicalName(), contents);
	}
	public static WarningSemanticKey withCodeAndClass(Warning.WarningCode code, Warning warning) {
		return new WarningSemanticKey(code, warning.getClass().getCanonicalName(), Map.of());
	}
	public static WarningSemanticKey with(Warning.WarningCode code, Warning warning, Map<String, Object> contents) {
		return new WarningSemanticKey(code, warning.getClass().getCanonicalName(), contents);
	}

}
