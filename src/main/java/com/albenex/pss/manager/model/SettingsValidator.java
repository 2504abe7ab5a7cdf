package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.UpdateReport;
import com.albenex.pss.manager.model.validation.UpdateValidationError.ValidationErrorCode;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Checks settings updates before they are applied; the findings go into a SettingsUpdateReport.
 */
public class SettingsValidator {

	/** The report of a settings or file space update. */
	public static class SettingsUpdateReport extends UpdateReport implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean firedConfigChange;

		/** Whether the update changed something and the configuration change was announced. */
		public boolean isFiredConfigChange() {
			return firedConfigChange;
		}

		public void setFiredConfigChange(boolean firedConfigChange) {
			this.firedConfigChange = firedConfigChange;
		}
	}

	/**
	 * Checks a new or changed file space against the current ones: it needs a name and a path, a
	 * path that neither equals nor nests in (or contains) another active local file space's path,
	 * and a non-negative size limit. If after the update no active, writable file space takes
	 * footage, NO_LIVE_FOOTAGE is reported (the caller lets that one through).
	 */
	public void validateFilespaceUpdate(SettingsUpdateReport report, Logic logic, List<FileSpace> fileSpaces, FileSpace updated) {
		if (updated == null) {
			report.addError(ValidationErrorCode.INVALID_VALUE, "No file space given");
			return;
		}
		if (StringUtil.isBlank(updated.getName())) {
			report.addError(ValidationErrorCode.INVALID_VALUE, "The file space needs a name");
		}
		if (StringUtil.isBlank(updated.getPath())) {
			report.addError(ValidationErrorCode.INVALID_VALUE, "The file space needs a path");
		}
		if (updated.getMaxBytes() < 0) {
			report.addError(ValidationErrorCode.INVALID_VALUE, "The size limit of file space " + updated.getName() + " is negative");
		}
		List<FileSpace> after = new ArrayList<>();
		for (FileSpace fs : fileSpaces == null ? List.<FileSpace>of() : fileSpaces) {
			if (isSame(fs, updated)) {
				continue;
			}
			after.add(fs);
			if (!fs.isActive() || fs.isDeleted() || !updated.isActive() || StringUtil.isBlank(updated.getPath()) || StringUtil.isBlank(fs.getPath())) {
				continue;
			}
			if (!isLocal(fs) || !isLocal(updated)) {
				continue;
			}
			String a = normalise(updated.getPath());
			String b = normalise(fs.getPath());
			if (a.equals(b) || a.startsWith(b) || b.startsWith(a)) {
				report.addError(ValidationErrorCode.INVALID_VALUE,
						"The path of file space " + updated.getName() + " overlaps file space " + fs.getName());
			}
		}
		after.add(updated);
		if (report.errors.isEmpty() && after.stream().noneMatch(SettingsValidator::takesLiveFootage)) {
			report.addError(ValidationErrorCode.NO_LIVE_FOOTAGE, "No active file space is left for footage");
		}
	}

	private static boolean isSame(FileSpace a, FileSpace b) {
		return a == b || (a.getId() != null && Objects.equals(a.getId(), b.getId()));
	}

	private static boolean isLocal(FileSpace fs) {
		return fs.getBasestation() == null || fs.getBasestation().isLocal();
	}

	private static boolean takesLiveFootage(FileSpace fs) {
		return fs.isActive() && !fs.isDeleted() && !fs.isReadOnly() && !fs.isEvacuate()
				&& (fs.getCategory() == Filesystem.FileSpaceCategory.ALL || fs.getCategory() == Filesystem.FileSpaceCategory.FOOTAGE);
	}

	/** Absolute path ending in a separator, so "/a/b" does not look nested in "/a/bc". */
	private static String normalise(String path) {
		String p = new File(path).getAbsoluteFile().toPath().normalize().toString();
		return p.endsWith(File.separator) ? p : p + File.separator;
	}
}
