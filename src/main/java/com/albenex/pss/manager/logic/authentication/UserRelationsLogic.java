package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the user principal table (each user with every group it belongs to, directly or through
 * other groups) up to date, and a cache of it for membership checks. The DB core rebuilds the table
 * at start up in the background; changes of users and group memberships are applied as they are
 * reported.
 */
public class UserRelationsLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {

    private static final Log LOG = Log.makeLog();

    /** Principal ids (sorted, the user's own id included) by user id. */
    private final Map<Long, long[]> principals = new ConcurrentHashMap<>();

    private final Set<Long> pendingIds = new HashSet<>();

    private final Set<Long> pendingGroupIds = new HashSet<>();

    private final CountDownLatch startupComplete = new CountDownLatch(1);

    private ExecutorService executor;

    public UserRelationsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Rebuilds the principal table in the background (on the DB core) and starts listening for
     * user changes.
     */
    public void initialise() {
        executor = ThreadUtil.newSingleThreadExecutor("UserRelationsLogic", 0L);
        logic.addServerListener(this);
        executor.execute(() -> {
            try {
                if (logic.gridLogic().isDbCore()) {
                    long start = System.currentTimeMillis();
                    try (PssHibernateThreadContext ctxt = getContext()) {
                        ctxt.db.pssUsersAndGroups.populateUserRelationsCache(this::updatePrincipal);
                        ctxt.commit();
                    }
                    LOG.info("User relations rebuilt for %s users in %s ms", principals.size(), System.currentTimeMillis() - start);
                }
            } catch (Throwable t) {
                LOG.error(t, "Failed to rebuild user relations");
            } finally {
                startupComplete.countDown();
            }
        });
    }

    /**
     * Waits until the start up rebuild has finished.
     */
    public void waitForStartupComplete() {
        try {
            startupComplete.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void updatePrincipal(long userId, long[] principalIds) {
        principals.put(userId, principalIds);
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        if (!changes.usersUpdated || changes.updatedUserOrGroupMap == null) {
            return;
        }
        boolean queued = false;
        synchronized (pendingIds) {
            for (Map.Entry<Long, ConfigChangeInfo.UserChangeInfo> e : changes.updatedUserOrGroupMap.entrySet()) {
                ConfigChangeInfo.UserChangeInfo info = e.getValue();
                if (info.isNew || info.groupsChanged) {
                    pendingIds.add(e.getKey());
                    if (info.ug != null && info.ug.isGroup()) {
                        pendingGroupIds.add(e.getKey());
                    }
                    queued = true;
                }
            }
        }
        if (queued && executor != null) {
            executor.execute(this::flushUpdatesQuietly);
        }
    }

    private void flushUpdatesQuietly() {
        try {
            flushUpdates();
        } catch (Throwable t) {
            LOG.error(t, "Failed to update user relations");
        }
    }

    /**
     * Applies the membership changes reported so far, now, in the calling thread.
     */
    public void flushUpdates() {
        Set<Long> ids;
        Set<Long> groupIds;
        synchronized (pendingIds) {
            if (pendingIds.isEmpty()) {
                return;
            }
            ids = new HashSet<>(pendingIds);
            groupIds = new HashSet<>(pendingGroupIds);
            pendingIds.clear();
            pendingGroupIds.clear();
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.pssUsersAndGroups.updateUserRelationsCache(ids, groupIds, this::updatePrincipal);
            ctxt.commit();
        }
    }

    /**
     * True if the user is the principal or belongs to it (a group), directly or through other
     * groups.
     */
    public boolean hasPrincipal(long userId, long principalId) {
        if (userId == principalId) {
            return true;
        }
        long[] ids = principals.get(userId);
        if (ids == null) {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                List<Long> list = ctxt.db.pssUsersAndGroups.getPrincipalIds(userId);
                ids = list.stream().mapToLong(Long::longValue).sorted().toArray();
            }
            long[] current = principals.putIfAbsent(userId, ids);
            if (current != null) {
                ids = current;
            }
        }
        for (long id : ids) {
            if (id == principalId) {
                return true;
            }
        }
        return false;
    }

    public void shutdown() {
        logic.removeServerListener(this);
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }
}
