package com.albenex.pss.manager.model;

/**
 * A snapshot of the database backup settings, as the backup thread reads them: whether backups
 * run, how often (in the units of the stored interval), whether busy times are avoided, and how
 * long old backups are kept.
 */
public final class BackupSettings {

	private final Settings.BackupMode backupMode;
	private final long backupInterval;
	private final boolean backupAvoidBusyTimes;
	private final int backupRetainDays;
	private final int backupRetainHours;

	public BackupSettings(Settings.BackupMode backupMode, long backupInterval, boolean backupAvoidBusyTimes,
			int backupRetainDays, int backupRetainHours) {
		this.backupMode = backupMode;
		this.backupInterval = backupInterval;
		this.backupAvoidBusyTimes = backupAvoidBusyTimes;
		this.backupRetainDays = backupRetainDays;
		this.backupRetainHours = backupRetainHours;
	}

	public Settings.BackupMode getBackupMode() {
		return backupMode;
	}

	public long getBackupInterval() {
		return backupInterval;
	}

	public boolean getBackupAvoidBusyTimes() {
		return backupAvoidBusyTimes;
	}

	/** Old backups are kept for this many days plus {@link #getBackupRetainHours()} hours. */
	public int getBackupRetainDays() {
		return backupRetainDays;
	}

	public int getBackupRetainHours() {
		return backupRetainHours;
	}

	@Override
	public String toString() {
		return "BackupSettings[" + backupMode + " every " + backupInterval + (backupAvoidBusyTimes ? " avoiding busy times" : "")
				+ ", keep " + backupRetainDays + "d " + backupRetainHours + "h]";
	}
}
