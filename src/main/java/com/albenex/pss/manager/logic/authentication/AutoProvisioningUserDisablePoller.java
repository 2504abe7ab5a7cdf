package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/***
 * Periodically revisits the users in the auto-provisioning groups of all
 * configured services, and disables them and removes them from the group if
 * they haven't logged in for a while.
 */
public class AutoProvisioningUserDisablePoller {

	public static final Duration DEFAULT_INITIAL_DELAY = Duration.of(30, ChronoUnit.SECONDS);
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final Duration maxElapsedSinceLastLogin;
	private final Duration pollerFrequency;
	private final Duration initialDelay;
	private final ScheduledExecutorService executorService;
	private Future<?> task;

	/***
	 * @param logic
	 *            app logic, used to do operations on the PSS groups
	 * @param executor
	 *            runs the task
	 * @param initialDelay
	 *            wait for this long before running the first check
	 * @param maxLastLogin
	 *            only disable users who haven't logged in for longer than this.
	 * @param pollerFrequency
	 *            how often we should check for users to disable
	 */
	AutoProvisioningUserDisablePoller(Logic logic, ScheduledExecutorService executor, final Duration initialDelay,
			final Duration maxLastLogin, final Duration pollerFrequency) {
		this.logic = logic;
		this.maxElapsedSinceLastLogin = maxLastLogin;
		this.pollerFrequency = pollerFrequency;
		this.executorService = executor;
		this.initialDelay = initialDelay;
	}

	/***
	 * Begin polling the auto-provision groups for users to disable
	 */
	public void start() {
		// only one polling task at a time
		if (task != null) {
			// Cancelling without interrupt lets a run already in progress finish before the new
			// schedule begins.
			task.cancel(false);
		}
		// first run after the initial delay, then at the poller frequency
		this.task = executorService.scheduleAtFixedRate(pollingTask(), initialDelay.toSeconds(),
				pollerFrequency.toSeconds(), TimeUnit.SECONDS);
		LOG.info("Poller will check every %s and disable auto-provisioned users not logged in for over %s",
				pollerFrequency, maxElapsedSinceLastLogin);
	}

	/***
	 * @return a task that checks all users in the auto-provisioning groups and
	 *         disables those that have not logged in for a while
	 */
	private Runnable pollingTask() {
		// An exception escaping this lambda suppresses all later runs of a fixed-rate task, so
		// failures are caught here, and per-user failures in disableAndRemove.
		return () -> {
			try {
				LOG.info("Run polling task for automatic disabling of auto-provisioned users");
				getAutoProvisioningGroupNames().stream().map(this::getGroup).filter(Optional::isPresent).map(Optional::get)
						.forEach(this::disableMembersIfRequired);
			} catch (Exception e) {
				LOG.error(e, "Error in polling task for automatic disabling of auto-provisioned users: %s", e.getMessage());
			}
		};
	}

	/***
	 * @return the names of all the
	 *         {@link OAuth2Service#getAutoProvisioningGroupNames()} in the system
	 */
	private List<String> getAutoProvisioningGroupNames() {
		return this.logic.oAuth2Logic().getServiceMappings().values().stream()
				.map(OAuth2Service::getAutoProvisioningGroupNames).flatMap(Collection::stream).toList();
	}

	/**
	 * The executor is shut down for good; start() cannot be called again after this.
	 */
	public void stop() {
		Optional.ofNullable(task).ifPresent(t -> t.cancel(true));
		this.executorService.shutdownNow();
	}

	private Optional<PssUserOrGroup> getGroup(final String name) {
		Optional<PssUserOrGroup> group;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			group = Optional.ofNullable(ctxt.db.pssUsersAndGroups.findByName(name, PssUserOrGroup.PssUserType.GROUP, false));
		}
		if (group.isPresent()) {
			LOG.info("Retrieved auto-provision group %s", group.get().getUsername());
		} else {
			LOG.warn("Unable to retrieve auto provision group %s", name);
		}
		return group;
	}

	/***
	 * Retrieve the users in the group, and check when they last logged in. If that
	 * was beyond our maximum allowed, disable them and remove them from the group
	 * 
	 * @param group
	 *            the auto-provisioning group to check
	 */
	private void disableMembersIfRequired(final PssUserOrGroup group) {
		getAllEnabledUsersForGroup(group).stream().filter(this::hasNotLoggedInForAWhile)
				.forEach(user -> disableAndRemove(user, group));
	}

	private List<PssUserOrGroup> getAllEnabledUsersForGroup(PssUserOrGroup group) {
		final LinkedList<PssUserOrGroup> users = new LinkedList<>();
		try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
			// Only enabled, non-deleted, auto-provisioned direct members are fetched; groups are
			// filtered out and origin flags checked again afterwards.
			ctxt.db.pssUsersAndGroups.findAllWithMinimalJoins(new PssUserOrGroupDao.UserFilter().parentGroup(group.getId(), true)
					.includeDisabled(false).includeDeleted(false).fromAutoProvisioning()).stream()
					.filter(PssUserOrGroup::isUser).filter(this::activeDueToAutoProvisioning).forEach(users::add);
		}
		return users;
	}

	/***
	 * @param user
	 *            the user to check
	 * @return true if the user has stats and either never logged in or last
	 *         logged in longer ago than allowed
	 */
	private boolean hasNotLoggedInForAWhile(final PssUserOrGroup user) {

		if (!user.isUser()) {
			return false;
		}

		// Math.toIntExact throws ArithmeticException if the maximum duration exceeds
		// Integer.MAX_VALUE seconds (about 68 years), which aborts the polling run.
		final Date earliestPermissibleLogin = DateUtil.nSecondsBefore(DateUtil.getNow(),
				Math.toIntExact(maxElapsedSinceLastLogin.toSeconds()), TimeZone.getDefault(), Locale.getDefault());

		boolean result;
		try (final PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
			// Users with no stats record are never disabled; users with stats but no last login
			// date always are.
			result = Optional.ofNullable(ctxt.db.pssUserStats.get(user))
					.map(s -> s.getLastLoginDate() == null || DateUtil.isBefore(s.getLastLoginDate(), earliestPermissibleLogin))
					.orElse(false);
		}
		LOG.info("%s disable auto provisioned user %s", result ? "Will" : "Will not", user.getUsername());
		return result;

	}

	/***
	 * @param user
	 *            check this user
	 * @return true if there is an indication that user was automatically
	 *         provisioned
	 */
	private boolean activeDueToAutoProvisioning(final PssUserOrGroup user) {
		return user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_provisioned)
				|| user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso)
				|| user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
	}

	/**
	 * Runs in a writable context and commits per user, so one failure leaves the users already
	 * processed disabled.
	 */
	private void disableAndRemove(final PssUserOrGroup userToUpdate, final PssUserOrGroup groupToRemove) {

		try (final PssHibernateThreadContext ctxt = this.logic.getContext()) {

			// reload the user in this context to work on its latest state
			final PssUserOrGroup user = ctxt.db.pssUsersAndGroups.get(userToUpdate);
			user.getUserGroups().remove(groupToRemove);
			// A deleted user keeps its deleted state; only group membership and the SSO flag
			// change.
			if (!user.isDeleted()) {
				user.updateState(PssUserOrGroup.PssUserState.DISABLED);
			}
			// clear the flag set when the user was re-enabled by SSO
			user.removeOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
			ctxt.db.pssUsersAndGroups.update(user);
			ctxt.commit();
			LOG.info("Disabled user due to inactivity: %s", user.getUsername());

		} catch (Exception e) {
			// Errors are logged and swallowed so the remaining users in the group are still
			// processed.
			LOG.error(e, "Error trying to disable user %s: %s", userToUpdate.getUsername(), e.getMessage());
		}

	}

}
