/*
 * Records one failed device-file deletion attempt; applyVideoFileDeletionPolicy turns the first
 * failure into a warning and adds each failed file's id to its skip list.
 */
package com.albenex.pss.manager.model.deletion;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.DeviceFile;

public class FileDeletionFailure {
	public final DeviceFile              file;
	public final String                  fileSpace;
	/**
	 * Null for stale-object conflicts.
	 */
	public final Throwable               throwable; // may be null
	public final UiBundle.MessageFormatArgs error;

	public FileDeletionFailure(DeviceFile file, String fileSpaceName, Throwable throwable, UiBundle.MessageFormatArgs error) {
		this.file = file;
		this.fileSpace = fileSpaceName;
		this.throwable = throwable;
		this.error = error;
	}
}
