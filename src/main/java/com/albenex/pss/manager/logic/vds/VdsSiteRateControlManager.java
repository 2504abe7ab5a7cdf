package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rate control for transfers from sites: the rate limit a site's bandwidth rule sets at a given
 * time and priority, a cap on the number of concurrent image fetches per site
 * (InitSettings vdsConcurrentImageFetches) and the back-off before a refused fetch is tried
 * again (min, increment, max retry times from InitSettings).
 */
public class VdsSiteRateControlManager {

    /** No limit, in kbit/s. */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private final InitSettings initSettings;
    private final Map<Long, AtomicInteger> activeFetches = new ConcurrentHashMap<>();
    private final Map<Long, AtomicInteger> refusals = new ConcurrentHashMap<>();

    public VdsSiteRateControlManager(InitSettings initSettings) {
        this.initSettings = initSettings;
    }

    /**
     * The rate limit in kbit/s for a transfer of the given priority from the site at the given
     * time: that of the first window of its bandwidth rule that covers them, else unlimited.
     */
    public int getMaxRateKbps(VdsSiteAccount site, int priority, Calendar when) {
        VdsSiteBandwidthRule rule = site == null ? null : site.getBandwidthRule();
        VdsRateLimitProfile profile = rule == null || rule.isDeleted() ? null : rule.getRateLimitProfile();
        if (profile == null || profile.entries == null) {
            return UNLIMITED;
        }
        int day = when.get(Calendar.DAY_OF_WEEK);
        int second = when.get(Calendar.HOUR_OF_DAY) * 3600 + when.get(Calendar.MINUTE) * 60 + when.get(Calendar.SECOND);
        for (VdsRateLimitProfile.Entry e : profile.entries) {
            if (e != null && (e.daysOfWeek & (1 << day)) != 0 && second >= e.startTime && second < e.endTime
                    && priority >= e.minPriority) {
                return e.maxRateKpbs;
            }
        }
        return UNLIMITED;
    }

    /**
     * Takes a fetch slot of the site; false when it already runs the most allowed.
     */
    public boolean tryStartFetch(long siteId) {
        int max = Math.max(1, initSettings.getVdsConcurrentImageFetches());
        boolean[] started = new boolean[1];
        activeFetches.compute(siteId, (k, a) -> {
            AtomicInteger active = a == null ? new AtomicInteger() : a;
            if (active.get() < max) {
                active.incrementAndGet();
                started[0] = true;
            }
            return active;
        });
        if (!started[0]) {
            refusals.computeIfAbsent(siteId, k -> new AtomicInteger()).incrementAndGet();
            return false;
        }
        refusals.remove(siteId);
        return true;
    }

    public void fetchFinished(long siteId) {
        activeFetches.computeIfPresent(siteId, (k, active) -> active.decrementAndGet() <= 0 ? null : active);
    }

    /**
     * How long to wait before trying a refused fetch again: the minimum, growing by the
     * increment with each refusal in a row, up to the maximum.
     */
    public long getRetryDelayMs(long siteId) {
        AtomicInteger r = refusals.get(siteId);
        int count = r == null ? 0 : Math.max(0, r.get() - 1);
        long delay = initSettings.getVdsImageFetchMinRetryTimeMs() + count * initSettings.getVdsImageFetchRetryIncrementMs();
        return Math.min(delay, initSettings.getVdsImageFetchMaxRetryTimeMs());
    }
}
