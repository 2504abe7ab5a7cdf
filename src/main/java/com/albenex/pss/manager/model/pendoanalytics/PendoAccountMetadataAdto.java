/*
 * Mutable holder of account metadata in public fields, with a static helper that copies every
 * field from one instance into another.
 */
package com.albenex.pss.manager.model.pendoanalytics;

import java.util.ArrayList;
import java.util.List;

public class PendoAccountMetadataAdto {

	// account fields

	public String id;
	public String accountId;
	public String accountName;
	public String accountFqdn;
	public String accountVmVersion;
	public String accountHostingLocation;
	public String accountCountryDataOrigin;
	public String accountTier;
	public String deploymentType;
	public boolean isGrid;
	public String segment;
	/**
	 * Null until set; cloneInto turns a null source list into an empty one.
	 */
	public java.util.List<String> licensedFeatures;

	public int licensedDevicesVB200_300_400;
	public int licensedDevicesVT50_100;
	public int licensedDevicesBodyWorn;
	public int licensedDevicesM500;
	public int licensedDevicesVSeries;
	public int licensedDevicesSVX;

	public double objectStorageCapacity;
	public String softwareAssuranceEndDate;

	public String mediaUsers;
	public long totalFootageStored;
	public long totalMediaInSystem;
	public java.util.List<String> deviceFirmwareVersions;

	/**
	 * Set on construction; cloneInto overwrites it with the source's value, even when that value
	 * is null.
	 */
	public String application = "VideoManager EX";

	/**
	 * Does nothing if either argument is null. Scalars and strings are assigned directly, while
	 * the two list fields get fresh ArrayList copies, so later changes to the source lists do not
	 * reach the target.
	 */
	public static void cloneInto(PendoAccountMetadataAdto from, PendoAccountMetadataAdto to) {

		if (from == null || to == null)	{
			return;
		}

		to.id = from.id;
		to.accountId = from.accountId;
		to.accountName = from.accountName;
		to.accountFqdn = from.accountFqdn;
		to.accountVmVersion = from.accountVmVersion;
		to.accountHostingLocation = from.accountHostingLocation;
		to.accountCountryDataOrigin = from.accountCountryDataOrigin;
		to.accountTier = from.accountTier;
		to.deploymentType = from.deploymentType;
		to.isGrid = from.isGrid;
		to.segment = from.segment;
		// A null source list becomes List.of(), which is immutable, so adding to the copied list
		// then throws UnsupportedOperationException; a non-null source gives a mutable copy.
		to.licensedFeatures = from.licensedFeatures != null ? new ArrayList<>(from.licensedFeatures) : List.of();

		to.licensedDevicesVB200_300_400 = from.licensedDevicesVB200_300_400;
		to.licensedDevicesVT50_100 = from.licensedDevicesVT50_100;
		to.licensedDevicesBodyWorn = from.licensedDevicesBodyWorn;
		to.licensedDevicesM500 = from.licensedDevicesM500;
		to.licensedDevicesVSeries = from.licensedDevicesVSeries;
		to.licensedDevicesSVX = from.licensedDevicesSVX;

		to.objectStorageCapacity = from.objectStorageCapacity;
		to.softwareAssuranceEndDate = from.softwareAssuranceEndDate;

		to.mediaUsers = from.mediaUsers;
		to.totalFootageStored = from.totalFootageStored;
		to.totalMediaInSystem = from.totalMediaInSystem;
		to.deviceFirmwareVersions = from.deviceFirmwareVersions != null ? new ArrayList<>(from.deviceFirmwareVersions) : List.of();

		to.application = from.application;
	}
}
