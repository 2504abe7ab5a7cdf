package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.model.Settings;

public class PreviewFeaturesAdto extends BaseSettingsAdto {
	/**
	 * This stays false for every instance built here, so its value only differs when a client
	 * sends it.
	 */
	public boolean noPreviewFeatures = false; // Because this is a patchy object, we need to create an attribute. Otherwise we wont be able to distinguish between an empty object and no object

	public boolean enableVideoEncoder;
	public boolean enableApxRadioIntegration;
	public boolean enableExperimentalUi;
	public boolean enableWgRemoteRecord;
	public boolean enableGcpStorage;
	public boolean enableMediaSearchOnMap;
	public boolean enableAssistedTranscriptionSettings;

	/**
	 * Copies every preview flag from the settings. The settings must have non-null preview feature
	 * settings or this throws.
	 */
	public PreviewFeaturesAdto(Settings settings, boolean readOnly) {
		super(settings, readOnly);
		
		PreviewFeatureSettings previewFeatureSettings = settings.getPreviewFeatureSettings();
		this.enableVideoEncoder = previewFeatureSettings.enableVideoEncoder;
		this.enableApxRadioIntegration = previewFeatureSettings.enableApxRadioIntegration;
		this.enableExperimentalUi = previewFeatureSettings.enableExperimentalUi;
		this.enableWgRemoteRecord = previewFeatureSettings.enableWgRemoteRecord;
		this.enableGcpStorage = previewFeatureSettings.enableGcpStorage;
		this.enableMediaSearchOnMap = previewFeatureSettings.enableMediaSearchOnMap;
		this.enableAssistedTranscriptionSettings = previewFeatureSettings.enableAssistedTranscriptionSettings;
	}
}
