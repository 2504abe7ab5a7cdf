package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingType;

/**
 * A user's pairing profile as replicated between a site and its centre: the user by name, the kind
 * of pairing, the host MAC address the user's devices pair with and the peripherals configuration
 * (JSON, may be null). The receiving server matches the profile to its own by user name and type.
 */
public class UserPairingProfileMetadata {

    private String username;
    private UserPairingType type;
    private String hostMacAddress;
    private String peripheralsConfigJson;

    protected UserPairingProfileMetadata() {
    }

    public UserPairingProfileMetadata(UserPairingProfile profile) {
        this.username = profile.getUser() == null ? null : profile.getUser().getUsername();
        this.type = profile.getType();
        this.hostMacAddress = profile.getHostMacAddress();
        this.peripheralsConfigJson = profile.getPeripheralsConfigJson();
    }

    public String getUsername() {
        return username;
    }

    public UserPairingType getType() {
        return type;
    }

    public String getHostMacAddress() {
        return hostMacAddress;
    }

    public String getPeripheralsConfigJson() {
        return peripheralsConfigJson;
    }
}
