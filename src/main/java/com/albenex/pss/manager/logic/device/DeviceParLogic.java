package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceParIdentity;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.security.SecureRandom;
import java.time.Instant;

/**
 * Issues the identities devices use for peer assisted recording (PAR): each identity is a token,
 * unique across all rows of device_par_identity, tied to a device and optionally to the user or
 * group it was generated for. Tokens are random positive integers; a clash with the unique
 * constraint is retried with a new token.
 */
public class DeviceParLogic extends BaseLogic {
	private static final Log LOG = Log.makeLog();
	private static final int MAX_ATTEMPTS = 5;

	private final SecureRandom random = new SecureRandom();

	public DeviceParLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	/**
	 * Stores and returns a new PAR identity for the device and user (user may be null).
	 */
	public DeviceParIdentity createIdentity(Device device, PssUserOrGroup user) {
		RuntimeException last = null;
		for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
			throwIfShuttingDown();
			DeviceParIdentity identity = new DeviceParIdentity(1 + random.nextInt(Integer.MAX_VALUE - 1), device, user, Instant.now());
			try (PssHibernateThreadContext ctxt = getContext()) {
				ctxt.db.parIdentity.save(identity);
				ctxt.commit();
				return identity;
			} catch (RuntimeException e) {
				// Most likely the token is already taken; try another one.
				LOG.warn("Failed to store PAR identity for device %s (attempt %s): %s", device.getId(), attempt + 1, e.getMessage());
				last = e;
			}
		}
		throw last;
	}
}
