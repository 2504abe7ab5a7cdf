package com.albenex.pss.manager.model;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import com.albenex.pss.i18n.UiBundle;

/**
 * The operator part of a device status text: the operator name(s) a device carries (one name, or several
 * separated by commas), tidied into one display string. The accessor is the caller's locale; the names
 * themselves are not translated.
 */
public final class DeviceOperatorNames {

	private DeviceOperatorNames() {
	}

	public static String toString(String operator, UiBundle.Accessor ui) {
		if (operator == null) {
			return "";
		}
		return Arrays.stream(operator.split(","))
				.map(String::trim)
				.filter(Objects::nonNull)
				.filter(name -> !name.isEmpty())
				.distinct()
				.collect(Collectors.joining(", "));
	}
}
