package com.albenex.pss.ivr.network;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Polls the host's network interfaces and reports the active network names (subnets, interface
 * types and SSIDs) to the listener whenever that set changes.
 */
public class LocalNetworkStatePoller implements NetworkStatePoller {

    private static final Log LOG = Log.makeLog();

    private static final int POLL_TIME_MS = 1000;
    /**
     * Every 10 seconds the interface list is rebuilt from scratch. Between rebuilds only the
     * cached scanList is checked each second.
     */
    private static final int WIDE_SCAN_POLL_TIME_MS = POLL_TIME_MS * 10;

    private ScheduledExecutorService executor;
    private NetworkStatePollerListener listener;
    private boolean isShutdown;
    private List<String> activeNetworks = new ArrayList<>();
    private final List<String> lanNetworks;
    private List<InterfaceInfo> scanList = new ArrayList<>();
    private final Map<String, String> reportedSsids = new HashMap<>();
    private ScheduledFuture<?> poller;
    private LocalWifiStatePoller wifiPoller;
    private long lastWidePoll = 0;
    private boolean wifiOnly;

    public static LocalNetworkStatePoller create(ScheduledExecutorService executor, List<String> lanNetworks,
            NetworkStatePollerListener listener, PssServerListenerSet serverListeners) {
        return new LocalNetworkStatePoller(executor, lanNetworks, listener, serverListeners, false);
    }

    public static LocalNetworkStatePoller createWifiOnly(ScheduledExecutorService executor,
            NetworkStatePollerListener listener, PssServerListenerSet serverListeners) {
        return new LocalNetworkStatePoller(executor, null, listener, serverListeners, true);
    }

    private LocalNetworkStatePoller(ScheduledExecutorService executor, List<String> lanNetworks,
            NetworkStatePollerListener listener, PssServerListenerSet serverListeners, boolean wifiOnly) {
        this.executor = executor;
        // A null list is replaced by an empty one, so no interface is ever classed as LAN.
        this.lanNetworks = lanNetworks == null ? new ArrayList<>() : lanNetworks;
        this.listener = listener;
        this.wifiOnly = wifiOnly;
        this.wifiPoller = new LocalWifiStatePoller(this, serverListeners);
        // In wifi-only mode the interface list is built once here and never rebuilt, because
        // pollLocalNetworks skips findInterfacesToScan on that path.
        if (wifiOnly) {
            this.findInterfacesToScan();
        }
        // The first poll runs at once. Later polls are scheduled from wifiScanComplete, so one
        // cycle runs at a time.
        poller = executor.schedule(this::pollLocalNetworks, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        isShutdown = true;
        poller.cancel(false);
        wifiPoller.shutdown();
    }

    /**
     * Loop until shutdown, sleeping for a short period between poll of IP addresses against the local subnets
     */
    private void pollLocalNetworks() {
        if (isShutdown) {
            return;
        }

        // The next poll is scheduled only when netsh replies and wifiScanComplete runs. If no
        // netsh process is running (for example off Windows), update sends nothing and polling
        // stops.
        if (wifiOnly) {
            // If polling for wifi only then skip the normal polling of interfaces.
            wifiPoller.update();
        } else {
            // Poll normal interface state. If we detect a wifi interface and the scan list
            // needs to be updated ask the wifi poller which will detect SSID changes.
            boolean doWifiScan;
            if (System.currentTimeMillis() - lastWidePoll > WIDE_SCAN_POLL_TIME_MS) {
                findInterfacesToScan();
                doWifiScan = true;
            } else {
                doWifiScan =
                        scanList.stream().anyMatch(n -> (n.type == InterfaceInfo.InterfaceType.WIFI));
            }

            // If we find a WiFi interface then we get it to poll so we can check for SSID
            // changes. Otherwise we can complete the scan.
            if (doWifiScan) {
                // The SSID is cleared before asking netsh, so a disconnected adapter reports no
                // SSID. updateWifiInterface compares the returned SSID with the last one seen, so
                // wifiChanged fires only on a real change.
                scanList.forEach(i -> {
                    if (i.type == InterfaceInfo.InterfaceType.WIFI) {
                        i.ssid = null;
                    }
                });
                wifiPoller.update();
            } else {
                wifiScanComplete();
            }
        }
    }

    /**
     * Called when we have all details of WiFi Networks and we can check through interfaces for subnets.
     */
    synchronized void wifiScanComplete() {
        final List<String> scannedNetworks = new ArrayList<>();
        checkInterfaces(scannedNetworks);
        scanList.forEach(i -> {
            if (i.type == InterfaceInfo.InterfaceType.WIFI) {
                reportedSsids.put(i.mac, i.ssid);
            }
        });

        // The listener fires only when the list differs. Order matters, so the same networks in a
        // new order also count as a change.
        if (!ObjectUtil.areEqual(scannedNetworks, activeNetworks)) {
            activeNetworks = scannedNetworks;
            listener.connectionChanged();
        }

        // Rescheduling here keeps the poll loop going. A shutdown between cancel and this check
        // can still leave one more poll queued, but that poll returns early.
        if (!isShutdown) {
            poller = this.executor.schedule(this::pollLocalNetworks, POLL_TIME_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Update the SSID of a given interface based on MAC address.
     */
    void updateWifiInterface(String mac, String ssid) {
        // Matches on the exact MAC text. The netsh address must use the same lowercase,
        // colon-separated form as getMacString, or no interface matches.
        scanList.forEach(i -> {
            if (mac.equals(i.mac)) {
                if (!StringUtil.areEqual(ssid, reportedSsids.get(mac))) {
                    reportedSsids.put(mac, ssid);
                    listener.wifiChanged(ssid);
                }
                i.ssid = ssid;
            }
        });
    }

    private void checkInterfaces(final List<String> scannedNetworks) {
        for (final InterfaceInfo info : scanList) {
            try {
                // getByName returns null for an interface that has vanished since the last
                // rebuild. Such an interface is skipped.
                final NetworkInterface ni = NetworkInterface.getByName(info.name);
                if (ni != null) {
                    processNetwork(ni, info, scannedNetworks);
                }
            } catch (SocketException e) {
                LOG.error(e, "Unable to get status of interface %s", info.name);
            }
        }
    }

    /**
     * Collect all interfaces to scan and store in #scanList.
     */
    private void findInterfacesToScan() {
        try {
            // On a SocketException the list stays empty until the next rebuild, but lastWidePoll
            // is still moved on.
            scanList.clear();

            final Enumeration<NetworkInterface> allInterfaces = NetworkInterface.getNetworkInterfaces();
            while (allInterfaces.hasMoreElements()) {
                final NetworkInterface i = allInterfaces.nextElement();

                if (shouldScan(i)) {
                    final String name = i.getName();
                    final InterfaceInfo info = new InterfaceInfo(name);
                    info.type = getInterfaceTypeFromName(name);
                    info.mac = getMacString(i.getHardwareAddress());
                    scanList.add(info);
                }
            }
        } catch (SocketException e) {
            LOG.error(e, "Could not read network interface states");
        }
        lastWidePoll = System.currentTimeMillis();
    }

    private void processNetwork(NetworkInterface i, InterfaceInfo info, List<String> scannedNetworks)
            throws SocketException {
        if (i.isUp()) {
            processUpNetwork(i, info, scannedNetworks);
        }
    }

    private void processUpNetwork(NetworkInterface i, InterfaceInfo info, List<String> scannedNetworks) {
        processInterfaceAddresses(i.getInterfaceAddresses(), info, scannedNetworks);

        // Type names such as "LAN" or "WIFI" go into the same list as subnet names, so policies
        // can match on either.
        if (info.type != InterfaceInfo.InterfaceType.UNKNOWN) {
            scannedNetworks.add(info.type.name());
        }
        if (info.ssid != null) {
            scannedNetworks.add(info.ssid);
        }
    }

    private void processInterfaceAddresses(List<InterfaceAddress> addresses, InterfaceInfo info,
            List<String> scannedNetworks) {
        boolean lan = false;

        final List<String> networkNames = new ArrayList<>();
        for (final InterfaceAddress address : addresses) {
            // Addresses that getNetworkName returns null for are skipped and cannot make the
            // interface LAN.
            final String newName =
                    Ipv4Util.getNetworkName(address.getAddress().getAddress(), address.getNetworkPrefixLength());
            // An interface counts as LAN if any of its networks is a configured LAN network
            if (newName != null) {
                networkNames.add(newName);
                lan |= lanNetworks.contains(newName);
            }
        }
        scannedNetworks.addAll(networkNames);

        // Must run before processUpNetwork adds the type name, so the reported type reflects this
        // scan.
        info.setLan(lan);
    }

    /**
     * Adapter display names containing ISATAP or Teredo, in any case, are skipped.
     */
    private final Pattern IP6_PATTERN = Pattern.compile("^.*(ISATAP|Teredo).*$", Pattern.CASE_INSENSITIVE);

    private boolean shouldScan(NetworkInterface i) throws SocketException {
        // Ignore interfaces with blank MAC addresses
        if (i.getHardwareAddress() == null) {
            return false;
        }

        // Ignore IPv6 tunnel adapters which aren't real interfaces
        if (IP6_PATTERN.matcher(i.getDisplayName()).matches()) {
            return false;
        }

        return true;
    }

    private static String getMacString(byte[] macBytes) {
        if (macBytes == null) {
            return null;
        }

        // The hardware address is assumed non-empty. An empty array would throw here. Bytes are
        // printed as two lowercase hex digits each.
        final StringBuilder sb = new StringBuilder(String.format("%02x", macBytes[0]));
        for (int i = 1; i < macBytes.length; i++) {
            sb.append(":").append(String.format("%02x", macBytes[i]));
        }
        return sb.toString();
    }

    /**
     * With matches(), the whole name must fit, so "eth0" counts but "eth0.1" does not. Ethernet
     * starts as WAN until an address on a configured LAN network turns it into LAN.
     */
    private static final Pattern ETH_PATTERN = Pattern.compile("^(eth|eno)\\d+");
    private static final Pattern WIFI_PATTERN = Pattern.compile("^(wlan|wlo)\\d+");

    private static InterfaceInfo.InterfaceType getInterfaceTypeFromName(String name) {
        if (ETH_PATTERN.matcher(name).matches()) {
            return InterfaceInfo.InterfaceType.WAN;
        }
        if (WIFI_PATTERN.matcher(name).matches()) {
            return InterfaceInfo.InterfaceType.WIFI;
        }
        return InterfaceInfo.InterfaceType.UNKNOWN;
    }

    @Override
    public List<String> getActiveNetworks() {
        // Returns the live list. It is replaced, never changed in place, after each scan.
        return this.activeNetworks;
    }
}
