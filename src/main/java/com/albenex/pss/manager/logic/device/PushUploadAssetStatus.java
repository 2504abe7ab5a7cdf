package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;

/**
 * What a pushed multi-file video knows about one of its elements: the digest the device gave, the
 * asset file saved for it (kept so a chunk declared again reuses it) and whether its upload is done.
 */
public class PushUploadAssetStatus {
	public DigestAdto digest;
	public AssetFile asset;
	public boolean done;

	public PushUploadAssetStatus(DigestAdto digest) {
		this.digest = digest;
	}
}
