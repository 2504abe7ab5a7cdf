/*
 * Declares device lookups on top of the generic entity repository: by did, by display id, by did
 * or display id pattern, plus a count over an instant range.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.Device;

import java.time.Instant;
import java.util.List;

public interface DeviceRepository extends EntityRepository<Device> {

    Device findByDid(String did, boolean includeDeleted);
    List<Device> findByDisplayId(String id);
    List<Device> findByDidLike(String didPattern);
    List<Device> findByDisplayIdLike(String idPattern);

    long findCountDevicesUndockedAssigned(Instant from, Instant to);
}
