package com.albenex.pss.manager.model.validation;

import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;

import java.io.Serializable;

/**
 * The outcome of checking a file space: the space checked, the validation result and the status
 * shown for it (inactive, or OK/broken, marked new while the space is not yet saved).
 */
public class FileSpaceValidationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final FileSpace fileSpace;
	private final ValidationResult validationResult;
	private final FileSpaceStatus fileSpaceStatus;

	public FileSpaceValidationResult(FileSpace fileSpace, ValidationResult validationResult) {
		this.fileSpace = fileSpace;
		this.validationResult = validationResult;
		boolean isNew = fileSpace.getId() == null;
		if (!fileSpace.isActive()) {
			fileSpaceStatus = FileSpaceStatus.sINACTIVE;
		} else if (validationResult.isSuccess()) {
			fileSpaceStatus = isNew ? FileSpaceStatus.sOK_NEW : FileSpaceStatus.sOK;
		} else {
			fileSpaceStatus = isNew ? FileSpaceStatus.sBROKEN_NEW : FileSpaceStatus.sBROKEN;
		}
	}

	public FileSpace getFileSpace() {
		return fileSpace;
	}

	public ValidationResult getValidationResult() {
		return validationResult;
	}

	public FileSpaceStatus getFileSpaceStatus() {
		return fileSpaceStatus;
	}
}
