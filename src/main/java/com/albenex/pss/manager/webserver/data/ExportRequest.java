package com.albenex.pss.manager.webserver.data;

import com.albenex.pss.manager.model.ExportProfileType;

import java.util.ArrayList;
import java.util.List;

/**
 * An export the central manager asks a site to make (sent as the payload of an EXPORT_REQUEST
 * event): what kind of export, the vault export it belongs to, who asked for it, the clips to
 * export and, for incremental metadata uploads, the metadata version to start from. A plain bean
 * for the JSON transport.
 */
public class ExportRequest {

	/** One clip to export: the video file it is cut from. */
	public static class ExportRequestClip {
		private VdsVideoFileShim video;

		public ExportRequestClip() {
		}

		public ExportRequestClip(VdsVideoFileShim video) {
			this.video = video;
		}

		public VdsVideoFileShim getVideo() {
			return video;
		}
	}

	private String vaultExportSignature;
	private String description;
	private String createdBy;
	private ExportProfileType exportProfileType;
	private boolean webRequest;
	private List<ExportRequestClip> clips = new ArrayList<>();
	private Long metadataVersionWindowStart;

	public String getVaultExportSignature() {
		return vaultExportSignature;
	}

	public void setVaultExportSignature(String vaultExportSignature) {
		this.vaultExportSignature = vaultExportSignature;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public ExportProfileType getExportProfileType() {
		return exportProfileType;
	}

	public void setExportProfileType(ExportProfileType exportProfileType) {
		this.exportProfileType = exportProfileType;
	}

	public boolean isWebRequest() {
		return webRequest;
	}

	public void setWebRequest(boolean webRequest) {
		this.webRequest = webRequest;
	}

	public List<ExportRequestClip> getClips() {
		return clips;
	}

	public void setClips(List<ExportRequestClip> clips) {
		this.clips = clips;
	}

	/** Null for a full (not incremental) metadata upload. */
	public Long getMetadataVersionWindowStart() {
		return metadataVersionWindowStart;
	}

	public void setMetadataVersionWindowStart(Long metadataVersionWindowStart) {
		this.metadataVersionWindowStart = metadataVersionWindowStart;
	}
}
