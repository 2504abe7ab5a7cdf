package com.albenex.pss.manager.config;

/**
 * The pairing information of a user profile: by pairing mutex, or (when there is none) by peer
 * assisted pairing.
 */
public class UserProfilePairingInfoCtdo {
    public AssignDevicePairingInfoCdto pairingMutexInfo;
    public AssignDevicePairingInfoCdto peerAssistedInfo;
}
