package com.albenex.pss.manager.logic.filestore;

/**
 * What a driver's IOException means for the file space: a missing file, a file that cannot be
 * deleted, or a broken store.
 */
public enum ErrorMeaning {
	NO_SUCH_FILE,
	CANT_DELETE,
	FS_BROKEN
}
