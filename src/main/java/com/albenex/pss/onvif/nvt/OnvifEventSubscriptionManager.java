package com.albenex.pss.onvif.nvt;

import com.albenex.pss.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event subscriptions of the ONVIF server, by id. Expired subscriptions are dropped when
 * looked up or when events are submitted.
 */
public class OnvifEventSubscriptionManager {
    private static final Log LOG = Log.makeLog();

    private final Map<UUID, OnvifEventSubscription> subscriptions = new ConcurrentHashMap<>();

    public void registerEventSubscription(OnvifEventSubscription sub) {
        subscriptions.put(sub.uuid, sub);
    }

    /** The live subscription with the id, or null. */
    public OnvifEventSubscription getEventSubscription(UUID uuid) {
        OnvifEventSubscription sub = subscriptions.get(uuid);
        if (sub != null && sub.hasExpired(System.currentTimeMillis())) {
            subscriptions.remove(uuid);
            return null;
        }
        return sub;
    }

    public void unregisterEventSubscription(UUID uuid) {
        subscriptions.remove(uuid);
    }

    public void cancelEventSubscriptions() {
        if (!subscriptions.isEmpty()) {
            LOG.info("Cancelling %s ONVIF event subscriptions", subscriptions.size());
        }
        subscriptions.clear();
    }

    /**
     * Queues the event for the given subscription only, or, when sub is null, for every live
     * subscription made on the profile.
     */
    public void submitEvent(OnvifEventSubscription.OnvifEvent event, OnvifEncoderProfile profile, OnvifEventSubscription sub) {
        if (sub != null) {
            sub.addEvent(event);
            return;
        }
        long now = System.currentTimeMillis();
        for (Iterator<OnvifEventSubscription> it = subscriptions.values().iterator(); it.hasNext();) {
            OnvifEventSubscription s = it.next();
            if (s.hasExpired(now)) {
                it.remove();
            } else if (profile == null || s.getProfile() == null || s.getProfile() == profile) {
                s.addEvent(event);
            }
        }
    }
}
