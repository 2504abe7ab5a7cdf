/*
 * Holds whether finished exports are auto deleted and after how many seconds, with a readable
 * summary for the audit log and value equality over both fields.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * When finished exports are deleted automatically.
 */
public class ExportDeletionPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean autoDeleteExports;
	private long keepExportsForSecs;

	public ExportDeletionPolicy() {
	}

	public ExportDeletionPolicy(boolean autoDeleteExports, long keepExportsForSecs) {
		this.autoDeleteExports = autoDeleteExports;
		this.keepExportsForSecs = keepExportsForSecs;
	}

	/**
	 * Copies through the setters, so other must not be null; both fields are plain values, so
	 * nothing stays shared with other afterwards.
	 */
	public void copyFrom(ExportDeletionPolicy other) {
		setAutoDeleteExports(other.isAutoDeleteExports());
		setKeepExportsForSecs(other.getKeepExportsForSecs());
	}

	public boolean isAutoDeleteExports() {
		return autoDeleteExports;
	}

	public void setAutoDeleteExports(boolean autoDeleteExports) {
		this.autoDeleteExports = autoDeleteExports;
	}

	public long getKeepExportsForSecs() {
		return keepExportsForSecs;
	}

	public void setKeepExportsForSecs(long keepExportsForSecs) {
		this.keepExportsForSecs = keepExportsForSecs;
	}

	/** A readable description of the policy, for the audit log. */
	public String getSummary() {
		// The period is shown only when auto delete is on; with it off, policies that differ only
		// in keepExportsForSecs give the same text yet are not equal.
		if (autoDeleteExports)
			return "For exports:%n\tAuto delete after %s.".formatted(DateUtil.secondsToString(keepExportsForSecs));
		return "For exports:\n\tNever auto delete.";
	}

	@Override
	public boolean equals(Object o) {
		// Compares the period even when auto delete is off, and matches no null or object of
		// another type.
		return o instanceof ExportDeletionPolicy that && autoDeleteExports == that.autoDeleteExports
				&& keepExportsForSecs == that.keepExportsForSecs;
	}

	@Override
	public int hashCode() {
		return Objects.hash(autoDeleteExports, keepExportsForSecs);
	}

	@Override
	public String toString() {
		return "ExportDeletionPolicy{autoDeleteExports=" + autoDeleteExports + ", keepExportsForSecs=" + keepExportsForSecs + '}';
	}
}
