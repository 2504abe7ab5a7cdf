/*
 * Reads and saves the three thumbnail expressions of the settings. The GET builds the DTO under
 * the settings lock, with a read-only flag for callers without the edit permission. The PUT
 * requires all three expressions and writes them through the settings update. It passes the
 * current watermark settings back unchanged and then returns a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * The expressions that choose the thumbnail of audio, PDF and other (non-video) files. The
 * thumbnail watermark settings stored beside them are kept as they are by a save here.
 */
@PssPermissionRequired(PssPermission.THUMBNAIL_VIEW)
public class ThumbnailSettingsResource extends PssSubResource {

	public static class ThumbnailSettingsAdto extends BaseSettingsAdto {
		public String audioExpression;
		public String pdfExpression;
		public String otherExpression;

		public ThumbnailSettingsAdto() {
		}

		ThumbnailSettingsAdto(Settings settings, boolean readOnly) {
			super(settings, readOnly);
			audioExpression = settings.getThumbnailExpressionAudio();
			pdfExpression = settings.getThumbnailExpressionPdf();
			otherExpression = settings.getThumbnailExpressionOther();
		}
	}

	public ThumbnailSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public ThumbnailSettingsAdto getThumbnailSettings() {
		boolean readOnly = !hasPermission(PssPermission.THUMBNAIL_EDIT);
		return SettingsResource.withLocked(this, s -> new ThumbnailSettingsAdto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.THUMBNAIL_EDIT)
	public ThumbnailSettingsAdto updateThumbnailSettings(ThumbnailSettingsAdto adto) {
		// Only null is rejected; an empty string is accepted and stored. A field cannot be left
		// out to keep its old value.
		if (adto == null || adto.audioExpression == null || adto.pdfExpression == null || adto.otherExpression == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.updateThumbnailExpressions(adto.audioExpression,
				adto.pdfExpression, adto.otherExpression, s.getThumbnailWatermarkSettings()));
		return getThumbnailSettings();
	}
}
