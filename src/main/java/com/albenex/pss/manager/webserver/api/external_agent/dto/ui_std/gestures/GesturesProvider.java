/*
 * Produces the gesture list sent to the device: configured gestures first, then the predefined
 * gestures for the layout, each kept only if the support checker accepts its intent. Any bundle of
 * intents is dropped as a whole when not all of its members appear. get returns null when no
 * gesture configuration was given or when the predefined lookup throws.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.model.gestures.PredefinedGestures;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

public class GesturesProvider {
	private final DeviceUiLayout deviceUiLayout;
	private final GestureIntentSupportChecker intentSupportChecker;
	private final GesturesAdto gestures;
	private final boolean volumeControlEnabled;
	/**
	 * Together with the layout and volumeControlEnabled, this only selects the predefined gesture
	 * set.
	 */
	private final boolean menuEnabled;

	public GesturesProvider(DeviceUiLayout deviceUiLayout, GestureIntentSupportChecker intentSupportChecker, GesturesAdto gestures, final boolean volumeControlEnabled, final boolean menuEnabled) {
		this.deviceUiLayout = deviceUiLayout;
		this.intentSupportChecker = intentSupportChecker;
		this.gestures = gestures;
		this.volumeControlEnabled = volumeControlEnabled;
		this.menuEnabled = menuEnabled;
	}

	/**
	 * Returns null rather than an empty list when no configuration exists, so a null result
	 * differs from an empty one.
	 */
	public List<PssxGestureAdto> get() {
		if (this.gestures == null) {
			return null;
		}

		final PredefinedGestures predefinedGestures;
		// Any exception from the lookup is caught and turned into a null result.
		try {
			predefinedGestures = PredefinedGestures.forDevice(deviceUiLayout, volumeControlEnabled, menuEnabled);
		} catch (Exception e) {
			return null;
		}
		final List<PssxGestureAdto> gestureList;
		// With no configured list, only the supported predefined gestures are used.
		if (this.gestures.gestures == null) {
			gestureList = filterPssxGestures(predefinedGestures.get()).toList();
		} else {
			gestureList = buildGestureList(this.gestures.gestures, predefinedGestures.get());
		}
		return removePartialGestureBundles(gestureList, predefinedGestures.getBundles());
	}

	/**
	 * Configured gestures come first and are checked by their action field, which fromGestureAdto
	 * stores as the intent.
	 */
	private List<PssxGestureAdto> buildGestureList(List<GestureAdto> configuredGestures, List<PssxGestureAdto> predefinedGestures) {
		return Stream.concat(
			configuredGestures.stream()
				.filter(gesture -> intentSupportChecker.supported(gesture.action))
				.map(PssxGestureAdto::fromGestureAdto),
			filterPssxGestures(predefinedGestures)
		).toList();
	}

	private Stream<PssxGestureAdto> filterPssxGestures(List<PssxGestureAdto> gestures) {
		return gestures.stream().filter(gesture -> intentSupportChecker.supported(gesture.intent));
	}

	/**
	 * Each bundle is checked against the original gestureList, not the list as it is being
	 * filtered, so removing one bundle never causes another to be removed. For example, with a
	 * bundle of VOLUME_UP and VOLUME_DOWN where only VOLUME_UP is present, every VOLUME_UP gesture
	 * is dropped.
	 */
	private List<PssxGestureAdto> removePartialGestureBundles(List<PssxGestureAdto> gestureList, List<HashSet<GestureIntent>> bundles) {
		List<PssxGestureAdto> list = gestureList;
		for (HashSet<GestureIntent> bundle : bundles) {
			final boolean containsAllBundled = bundle.stream().allMatch(intent -> containsIntent(gestureList, intent));
			if (!containsAllBundled) {
				list = removeBundleGestures(list, bundle);
			}
		}
		return list;
	}

	/**
	 * Drops gestures whose main intent is in the bundle and strips bundled intents from the
	 * alternatives of the gestures kept. The alternatives field is set on the gesture objects
	 * themselves, so shared instances change too, and an emptied list becomes null.
	 */
	private List<PssxGestureAdto> removeBundleGestures(List<PssxGestureAdto> gestures, HashSet<GestureIntent> bundle) {
		final List<PssxGestureAdto> list = gestures.stream().filter(gesture -> !bundle.contains(gesture.intent)).toList();
		for (PssxGestureAdto gesture: list) {
			if (gesture.alternatives != null && !gesture.alternatives.isEmpty()) {
				List<PssxGestureAlternativeAdto> alternativeGestures = gesture.alternatives;
				alternativeGestures = alternativeGestures.stream().filter(x -> !bundle.contains(x.intent)).toList();
				gesture.alternatives = alternativeGestures.isEmpty() ? null : alternativeGestures;
			}
		}
		return list;
	}

	private boolean containsIntent(List<PssxGestureAdto> gestures, GestureIntent intent) {
		// An intent counts as present if it is a gesture's main intent or the intent of any of its
		// alternatives.
		return gestures.stream().anyMatch(gesture -> gesture.intent == intent || (gesture.alternatives != null && gesture.alternatives.stream().anyMatch(alternative -> alternative.intent == intent)));
	}
}
