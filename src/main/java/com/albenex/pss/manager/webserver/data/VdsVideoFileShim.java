package com.albenex.pss.manager.webserver.data;

import com.albenex.pss.manager.model.VideoFile;

/**
 * A video file as named between a central manager and its sites: by URN, and by database id as a
 * fallback when it has no URN (the receiver looks the file up by the URN first, then by the id).
 */
public class VdsVideoFileShim {

	private Long id;
	private String urn;

	public VdsVideoFileShim() {
	}

	public VdsVideoFileShim(VideoFile videoFile) {
		this.id = videoFile.getId();
		this.urn = videoFile.getUrn();
	}

	public Long getId() {
		return id;
	}

	public String getUrn() {
		return urn;
	}

	@Override
	public String toString() {
		return "VdsVideoFileShim[id=" + id + ", urn=" + urn + "]";
	}
}
