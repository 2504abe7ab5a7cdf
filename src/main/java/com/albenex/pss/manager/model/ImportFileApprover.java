package com.albenex.pss.manager.model;

/**
 * Decides, when an imported file's video record is created or updated, whether the import goes ahead for that
 * record (its owner, custom fields, location and shares are then set from the import).
 */
@FunctionalInterface
public interface ImportFileApprover {

	/** Approves every file. */
	ImportFileApprover ALWAYS = videoFile -> true;

	boolean proceedWithFileImport(VideoFile videoFile);
}
