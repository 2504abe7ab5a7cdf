package com.albenex.pss.manager.model;

/**
 * The download request registry of a grid core (or a stand-alone server): the first-commit
 * MasterDownloadRequestRegistry under the name of the live (core) generation of the grid. DownloadManager
 * holds one; getMasterDownloadRequestRegistry should return it.
 */
public class CoreDownloadRequestRegistry extends MasterDownloadRequestRegistry {

	public CoreDownloadRequestRegistry(Logic logic) {
		super(logic);
	}
}
