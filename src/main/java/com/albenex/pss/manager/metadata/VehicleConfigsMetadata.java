package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * A batch of vehicle configurations pushed by the central server: the configurations changed
 * after prevSeqNo, up to and including maxSeqNo. A site takes the batch's maxSeqNo as received only
 * when it had already received up to prevSeqNo.
 */
public class VehicleConfigsMetadata {
    public List<VehicleConfigMetadata> configs;
    public int prevSeqNo;
    public int maxSeqNo;

    public VehicleConfigsMetadata() {
    }

    public VehicleConfigsMetadata(List<VehicleConfigMetadata> configs, int prevSeqNo, int maxSeqNo) {
        this.configs = configs;
        this.prevSeqNo = prevSeqNo;
        this.maxSeqNo = maxSeqNo;
    }
}
