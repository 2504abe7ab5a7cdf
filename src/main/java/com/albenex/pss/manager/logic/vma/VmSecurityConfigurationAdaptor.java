/*
 * Turns a VmSecurityConfig into yes/no answers about enrolment, warnings and locking. Every answer
 * except enrolment is false while the configuration is disabled. Otherwise the answer depends on
 * the relevant strictness mode: OPEN never warns, and TRIAL warns but does not lock.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.model.VmSecurityConfig;

/**
 * Adapt the raw VM Security Configuration into more useful properties
 */
public class VmSecurityConfigurationAdaptor
{
	/**
	 * The fields are read afresh on each call rather than copied, so every answer reflects the
	 * object's state at call time.
	 */
	private final VmSecurityConfig configuration;

	public VmSecurityConfigurationAdaptor(VmSecurityConfig configuration)
	{
		if (configuration == null)
		{
			throw new IllegalArgumentException("configuration field is required");
		}

		this.configuration = configuration;
	}

	/**
	 * Are devices currently going to be enrolled when they report to us
	 */
	public boolean shouldEnrollDevices()
	{
		return configuration.enabled;
	}

	/**
	 * Are clients currently showing warnings when they do not trust the server
	 */
	public boolean shouldShowClientToServerVerificationWarnings()
	{
		return shouldShowWarningBasedOnMode(configuration.clientStrictness);
	}

	/**
	 * Are clients currently showing warnings when we do not trust them
	 */
	public boolean shouldShowServerToClientVerificationWarnings()
	{
		return shouldShowWarningBasedOnMode(configuration.serverStrictness);
	}

	/**
	 * For client and server to client warnings, have a common method of computing if warnings
	 * should show based on the mode setting.
	 */
	private boolean shouldShowWarningBasedOnMode(VmSecurityConfig.VmSecurityMode mode)
	{
		if (!configuration.enabled)
		{
			return false;
		}

		// A switch expression must cover every mode, so a new mode will not compile until it is
		// given a case here and in the lock switch below.
		return switch (mode)
		{
			case TRIAL, NORMAL, STRICT -> true;
			case OPEN -> false;
		};
	}

	/**
	 * Should we lock clients that we do not trust (but that are enrolled)
	 */
	public boolean shouldLockClientsWithFailedServerToClientVerification()
	{
		if (!configuration.enabled)
		{
			return false;
		}

		// TRIAL is split from NORMAL and STRICT here. For example, enabled with serverStrictness
		// TRIAL shows warnings for untrusted clients but returns false here.
		return switch (configuration.serverStrictness)
		{
			case NORMAL, STRICT -> true;
			case OPEN, TRIAL -> false;
		};
	}
}
