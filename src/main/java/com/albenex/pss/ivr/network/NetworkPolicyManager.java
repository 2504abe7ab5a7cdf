/*
 * Chooses the current VDS and TVM policy by matching each configured policy's network names
 * against the names its pollers report. The constructor appends default policies allowing connect,
 * replicate and upload (VDS) and connect (TVM), and picks the first policies. It then creates one
 * full local poller per LOCAL source, plus a WiFi-only poller if WiFi polling is wanted without
 * one. Pollers call connectionChanged and wifiChanged, and a change of policy is passed on to the
 * registered PolicyListeners.
 */
package com.albenex.pss.ivr.network;

import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Takes a NetworkPolicyConfigDto from the configuration and applies it based on the status of the
 * network interfaces.
 */
public class NetworkPolicyManager implements NetworkStatePollerListener {

    /**
     * Listen for policy changes on the current network.
     */
    public interface PolicyListener {
        void policyChange();
        void wifiChanged(String ssid);
    }

    private static final Log LOG = Log.makeLog();

    private List<NetworkStatePoller> pollers = new ArrayList<>();
    private List<PolicyListener> listeners = new ArrayList<>();
    private IvrBehaviourConfigDto.NetworkPolicyConfigDto config;

    private IvrBehaviourConfigDto.VdsPolicyDto currentVdsPolicy;
    private IvrBehaviourConfigDto.TvmPolicyDto currentTvmPolicy;

    public NetworkPolicyManager(IvrBehaviourConfigDto.NetworkPolicyConfigDto policyConfig, ScheduledExecutorService executor, PssServerListenerSet serverListeners) {
        this.config = policyConfig;
        this.setup();

        // Runs before any poller exists, so the status is empty and only a policy with no network
        // specification or an empty name list can be chosen at start.
        updateCurrentPolicies();

        boolean wifiPollingActive = false;
        if (config.sources != null) {
            for (final IvrBehaviourConfigDto.NetworkStatePollerDto poller : config.sources) {
                if (StringUtil.areEqual(poller.type, "LOCAL")) {
                    // A full local poller also polls WiFi, so this stops a second, WiFi-only
                    // poller being added below.
                    wifiPollingActive = true;
                    pollers.add(LocalNetworkStatePoller.create(executor, config.lanNetworks == null ? new ArrayList<>() : config.lanNetworks, this, serverListeners));
                } else {
                    LOG.error("Unknown network poller %s", poller.type);
                }
            }
        }

        if (config.pollWifi && !wifiPollingActive) {
            pollers.add(LocalNetworkStatePoller.createWifiOnly(executor, this, serverListeners));
        }
    }

    /**
     * Make sure everything is in place in this NetworkPolicyConfigDto, adding any sensible defaults
     * as necessary
     */
    private void setup() {
        if (this.config == null) {
            this.config = new IvrBehaviourConfigDto.NetworkPolicyConfigDto();
        }
        final IvrBehaviourConfigDto.VdsPolicyDto defaultVdsPolicy = new IvrBehaviourConfigDto.VdsPolicyDto();
        defaultVdsPolicy.connect = true;
        defaultVdsPolicy.replicate = true;
        defaultVdsPolicy.upload = true;
        if (this.config.vds == null) {
            this.config.vds = new ArrayList<>();
        }
        // Defaults go after any configured entries, so updateCurrentPolicies reaches them only
        // when no earlier policy applies.
        this.config.vds.add(defaultVdsPolicy);

        final IvrBehaviourConfigDto.TvmPolicyDto defaultTvmPolicy = new IvrBehaviourConfigDto.TvmPolicyDto();
        defaultTvmPolicy.connect = true;
        if (this.config.tvm == null) {
            this.config.tvm = new ArrayList<>();
        }
        this.config.tvm.add(defaultTvmPolicy);
    }

    public synchronized void addListener(PolicyListener listener) {
        listeners.add(listener);
    }

    public IvrBehaviourConfigDto.VdsPolicyDto getVdsPolicy() {
        return currentVdsPolicy;
    }

    public IvrBehaviourConfigDto.TvmPolicyDto getTvmPolicy() {
        return currentTvmPolicy;
    }

    @Override
    public void connectionChanged() {
        // Listeners are told only when a different policy entry is chosen, not on every network
        // change.
        if (updateCurrentPolicies()) {
            final List<PolicyListener> listenersCopy = new ArrayList<>();
            // Listeners are called outside the lock, so one may call addListener without the list
            // changing mid-loop.
            synchronized (this) {
                listenersCopy.addAll(listeners);
            }
            for (final PolicyListener listener : listenersCopy) {
                listener.policyChange();
            }
        }
    }

    @Override
    public void wifiChanged(String ssid) {
        // Iterates a copy taken under the lock.
        final List<PolicyListener> listenersCopy = new ArrayList<>();
        synchronized (this) {
            listenersCopy.addAll(listeners);
        }
        for (final PolicyListener listener : listenersCopy) {
            listener.wifiChanged(ssid);
        }
    }

    private synchronized boolean updateCurrentPolicies() {
        final List<String> status = new ArrayList<>();
        for (final NetworkStatePoller poller : pollers) {
            // Status joins every poller's names, e.g. an interface type such as "LAN", a network
            // name and a WiFi SSID from a local poller.
            status.addAll(poller.getActiveNetworks());
        }
        LOG.info("Active networks: %s", StringUtil.cList(status));
        boolean fire = false;

        for (final IvrBehaviourConfigDto.VdsPolicyDto policy : config.vds) {
            // The first matching entry in list order wins; e.g. with status ["WIFI"] and entries
            // naming ["LAN"] then ["WIFI"], the second is chosen.
            if (doesPolicyApply(policy.networks, status)) {
                // Compares by reference, so fire is set only when a different list entry wins,
                // even if its fields equal the old one.
                if (currentVdsPolicy != policy) {
                    LOG.trace("New VdsPolicy: connect=%s, replicate=%s, upload=%s",
                            policy.connect, policy.replicate, policy.upload);
                    currentVdsPolicy = policy;
                    fire = true;
                }
                break;
            }
        }

        for (final IvrBehaviourConfigDto.TvmPolicyDto policy : config.tvm) {
            if (doesPolicyApply(policy.networks, status)) {
                if (currentTvmPolicy != policy) {
                    LOG.trace("New TvmPolicy: connect=%s", policy.connect);
                    currentTvmPolicy = policy;
                    fire = true;
                }
                break;
            }
        }
        return fire;
    }

    private boolean doesPolicyApply(IvrBehaviourConfigDto.NetworkStatusSpecification networkSpecifications, List<String> status) {
        // No specification matches any status, null names match none, and an empty list matches
        // any; otherwise one shared name is enough.
        if (networkSpecifications == null) {
            return true;
        }

        final List<String> networkNames = networkSpecifications.names;
        if (networkNames == null) {
            return false;
        }
        if (networkNames.isEmpty()) {
            return true;
        }

        for (final String network : networkNames) {
            if (status.contains(network)) {
                return true;
            }
        }
        return false;
    }

    public void shutdown() {
        LOG.info("Shutting down Network Policy Manager");
        // Each local poller cancels its own schedule and shuts down its WiFi process.
        for (NetworkStatePoller poller : pollers) {
            poller.shutdown();
        }
    }

}
