package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps each operator's Bluetooth (classic) and BLE pairing databases, as reported by the devices
 * the operator uses, in the user's pairing profiles. Each profile also holds the host MAC address
 * the operator's devices present to the paired peripherals: one per user and type, generated from
 * the configured prefix (user.ble.mac.prefix, user.bluetooth.mac.prefix) and unique across all
 * profiles.
 *
 * The pairing databases are opaque JSON here, so "empty" means no member holds a non-empty
 * value.
 */
public class BluetoothPairingDbLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    private static final int MAC_OCTETS = 6;
    private static final int MAX_MAC_ATTEMPTS = 100;

    private final SecureRandom random = new SecureRandom();
    /** Serialises profile creation, so two devices of one user do not both create a profile. */
    private final Object profileLock = new Object();
    private volatile boolean shutdown;

    /**
     * @param changes        whether any profile was added, changed or deleted
     * @param latestDbVersion the highest profile version stored after consolidation
     */
    public record BtPairingConsolidationResult(boolean changes, Long latestDbVersion) {
    }

    public BluetoothPairingDbLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void shutdown() {
        shutdown = true;
    }

    public static boolean isEmptyBleDb(JsonObject db) {
        return isEmptyDb(db);
    }

    public static boolean isEmptyBluetoothDb(JsonObject db) {
        return isEmptyDb(db);
    }

    private static boolean isEmptyDb(JsonObject db) {
        if (db == null) {
            return true;
        }
        for (Map.Entry<String, JsonElement> entry : db.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value instanceof JsonArray array && array.isEmpty()) {
                continue;
            }
            if (value instanceof JsonObject object && object.isEmpty()) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * The BLE host address of the user, creating the user's BLE profile (with no pairings) when
     * there is none yet.
     */
    public String getOrCreateBleAddressForUser(PssUserOrGroup user) {
        synchronized (profileLock) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                UserPairingProfile profile = getOrCreateProfile(ctxt, user, UserPairingType.BLE);
                ctxt.commit();
                return profile.getHostMacAddress();
            }
        }
    }

    /**
     * Stores the BLE pairing database a device reported for the operator.
     *
     * @param poolMaster the device is the master of a BLE accessory pool, so the database is kept
     *                   as the user's pool master profile
     * @return false when the database was rejected (the server is shutting down)
     */
    public boolean saveBlePairingDatabase(boolean poolMaster, PssUserOrGroup operator, JsonObject db) {
        return savePairingDatabase(operator, poolMaster ? UserPairingType.BLE_POOL_MASTER : UserPairingType.BLE, db);
    }

    /**
     * Stores the Bluetooth (classic) pairing database a device reported for the operator.
     *
     * @return false when the database was rejected (the server is shutting down)
     */
    public boolean saveBluetoothPairingDatabase(PssUserOrGroup operator, JsonObject db) {
        return savePairingDatabase(operator, UserPairingType.BLUETOOTH, db);
    }

    private boolean savePairingDatabase(PssUserOrGroup operator, UserPairingType type, JsonObject db) {
        if (shutdown || operator == null) {
            return false;
        }
        String json = isEmptyDb(db) ? null : db.toString();
        synchronized (profileLock) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                UserPairingProfile profile = ctxt.db.bleProfileDao.find(operator, type);
                if (profile == null && json == null) {
                    // Nothing stored and nothing to store.
                    return true;
                }
                if (profile == null) {
                    profile = getOrCreateProfile(ctxt, operator, type);
                }
                if (!Objects.equals(profile.getPeripheralsConfigJson(), json)) {
                    profile.setPeripheralsConfigJson(json);
                    ctxt.db.bleProfileDao.save(profile);
                    LOG.info("Saved %s pairing database for %s", type, operator.getUsername());
                }
                ctxt.commit();
            }
        }
        return true;
    }

    /**
     * Merges pairing profiles replicated from another server: each incoming profile replaces the
     * host address and pairings of the local profile of the same user and type, or is added. Users
     * that are not known here are skipped.
     *
     * @param fromSite true when the profiles come from a site (central manager import), false when
     *                 they come from the central manager; only used for logging
     */
    public BtPairingConsolidationResult consolidateIncomingPairingProfiles(List<UserPairingProfileMetadata> profiles, boolean fromSite) {
        boolean changes = false;
        int skipped = 0;
        synchronized (profileLock) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                for (UserPairingProfileMetadata metadata : profiles) {
                    PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName(metadata.getUsername(), false);
                    if (user == null || metadata.getType() == null) {
                        skipped++;
                        continue;
                    }
                    UserPairingProfile profile = ctxt.db.bleProfileDao.find(user, metadata.getType());
                    String mac = normaliseMac(metadata.getHostMacAddress());
                    if (profile == null) {
                        profile = new UserPairingProfile(user, metadata.getType(), mac);
                        profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
                        ctxt.db.bleProfileDao.save(profile);
                        changes = true;
                    } else if (!Objects.equals(profile.getHostMacAddress(), mac)
                            || !Objects.equals(profile.getPeripheralsConfigJson(), metadata.getPeripheralsConfigJson())) {
                        profile.setHostMacAddress(mac);
                        profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
                        ctxt.db.bleProfileDao.save(profile);
                        changes = true;
                    }
                }
                ctxt.db.bleProfileDao.flush();
                Long latest = ctxt.db.bleProfileDao.getMaxHibernateVersionNumber();
                ctxt.commit();
                LOG.info("Consolidated %s pairing profiles from %s (%s skipped, changes: %s)", profiles.size(),
                        fromSite ? "site" : "central manager", skipped, changes);
                return new BtPairingConsolidationResult(changes, latest);
            }
        }
    }

    private UserPairingProfile getOrCreateProfile(PssHibernateThreadContext ctxt, PssUserOrGroup user, UserPairingType type) {
        UserPairingProfile profile = ctxt.db.bleProfileDao.find(user, type);
        if (profile == null) {
            String prefix = type == UserPairingType.BLUETOOTH ? getInitSettings().getUserBluetoothMacPrefix() : getInitSettings().getUserBleMacPrefix();
            profile = new UserPairingProfile(user, type, generateUnusedMac(ctxt, prefix));
            ctxt.db.bleProfileDao.save(profile);
        }
        return profile;
    }

    /** A random MAC (lower case, colon separated) starting with the prefix octets and not used by any profile. */
    private String generateUnusedMac(PssHibernateThreadContext ctxt, String prefix) {
        String hex = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT).replaceAll("[^0-9a-f]", "");
        int prefixOctets = Math.min(hex.length() / 2, MAC_OCTETS - 1);
        for (int attempt = 0; attempt < MAX_MAC_ATTEMPTS; attempt++) {
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < MAC_OCTETS; i++) {
                if (i > 0) {
                    mac.append(':');
                }
                if (i < prefixOctets) {
                    mac.append(hex, i * 2, i * 2 + 2);
                } else {
                    mac.append(String.format("%02x", random.nextInt(256)));
                }
            }
            String candidate = mac.toString();
            if (!ctxt.db.bleProfileDao.isMacInUse(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("No unused MAC address found for prefix " + prefix);
    }

    private static String normaliseMac(String mac) {
        return mac == null ? null : mac.trim().toLowerCase(Locale.ROOT).replace('-', ':');
    }
}
