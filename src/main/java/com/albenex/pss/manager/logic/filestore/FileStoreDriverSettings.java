package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileSpace;

/**
 * What a driver factory needs to build the driver of one file space.
 */
public class FileStoreDriverSettings {

	public final FileSpace fileSpace;
	public final int writeBufferSize;
	public final boolean useGridFs;

	public FileStoreDriverSettings(FileSpace fileSpace, int writeBufferSize, boolean useGridFs) {
		this.fileSpace = fileSpace;
		this.writeBufferSize = writeBufferSize;
		this.useGridFs = useGridFs;
	}

	@Override
	public String toString() {
		return "FileStoreDriverSettings{" + fileSpace + ", writeBufferSize=" + writeBufferSize + ", grid=" + useGridFs + "}";
	}
}
