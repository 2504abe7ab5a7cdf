package com.albenex.pss.manager.model.evidence;

import java.util.List;

/**
 * The evidence service's answer to an upload request: per file, the links its chunks are uploaded to.
 * <p>
 * The JSON follows the completion body (FileChecksumAdto): files with id, path and name, each with its chunk
 * links (index, offset, size, url).
 */
public class UploadLinksResponseAdto {
	public String uploadId;
	public List<FileUploadLinksAdto> files;

	public static class FileUploadLinksAdto {
		public String id;
		public String path;
		public String name;
		public List<ChunkUploadLinkAdto> chunks;
	}

	public static class ChunkUploadLinkAdto {
		public int index;
		public long offset;
		public long size;
		public String url;
	}
}
