package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingType;

/**
 * Repository for user pairing profiles.
 */
public interface UserPairingProfileRepository extends EntityRepository<UserPairingProfile> {

    /**
     * Returns true if there are profiles with the given type in use.
     */
    boolean isTypeInUse(UserPairingType type);
}
