package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.repositories.DeviceRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Performs searches for devices.
 */
public class DeviceSearcher {


	private final DeviceRepository deviceRepository;

	private final boolean wildcard;
	private final boolean allowDisplayIds;

	/**
	 * Constructor.
	 *
	 * @param deviceRepository the device repository used for queries.
	 * @param wildcard if <code>true</code> device UID or display IDs will be match with "like" queries. If <code>false</code> they will match with equality queries.
	 * @param allowDisplayIds if <code>true</code> the query values will be matched with device display IDs, otherwise they will be matched only with device UIDs.
	 */
	public DeviceSearcher(DeviceRepository deviceRepository, boolean wildcard, boolean allowDisplayIds) {
		this.deviceRepository = deviceRepository;
		this.wildcard = wildcard;
		this.allowDisplayIds = allowDisplayIds;
	}

	/**
	 * Search for devices.
	 *
	 * @param searchValues the values to search for.The matching method and values differ depending the configuration of the search.
	 * @return list with all devices that match.
	 */
	public List<Device> search(Collection<String> searchValues) {
		// A null or empty collection returns an empty list without any repository call.
		if (searchValues == null || searchValues.isEmpty()) {
			return Collections.emptyList();
		}

        // Each value is looked up separately, and devices found by more than one value appear only
        // once. Results keep the order of first match, and the returned list cannot be modified.
        return searchValues.stream()
                .map(getLookupFunction())
                .flatMap(Collection::stream)
                .distinct()
                .toList();
	}

	/**
	 * Gets the lookup function for this device searcher. The function will depend on the configured search options.
	 *
	 * @return the lookup function.
	 */
	private Function<String, List<Device>> getLookupFunction() {
		if (allowDisplayIds) {
			return wildcard ? deviceRepository::findByDisplayIdLike : deviceRepository::findByDisplayId;
		} else {
			if (wildcard) {
				return deviceRepository::findByDidLike;
			} else {
				// An exact lookup by UID returns at most one device, so it is wrapped into a list
				// to fit the same function shape as the other lookups.
				return did -> {
					Device device = deviceRepository.findByDid(did, false);
					return device == null ? Collections.emptyList() : List.of(device);
				};
			}
		}
	}

}
