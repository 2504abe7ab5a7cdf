package com.albenex.pss.manager.logic.filestore;

/**
 * The size of a file written to a file space: its length and the space it takes on disk, which is
 * the length rounded up to whole clusters.
 */
public class FileSpaceFileSize {

	private final long size;
	private final long sizeOnDisk;

	public FileSpaceFileSize(long size, long sizeOnDisk) {
		this.size = size;
		this.sizeOnDisk = sizeOnDisk;
	}

	/**
	 * Rounds the length up to whole clusters; a cluster size below 2 counts byte for byte.
	 */
	public static FileSpaceFileSize forLength(long size, long bytesPerCluster) {
		if (bytesPerCluster <= 1) {
			return new FileSpaceFileSize(size, size);
		}
		long clusters = (size + bytesPerCluster - 1) / bytesPerCluster;
		return new FileSpaceFileSize(size, clusters * bytesPerCluster);
	}

	public long getSize() {
		return size;
	}

	public long getSizeOnDisk() {
		return sizeOnDisk;
	}

	@Override
	public String toString() {
		return "FileSpaceFileSize{size=" + size + ", sizeOnDisk=" + sizeOnDisk + "}";
	}
}
