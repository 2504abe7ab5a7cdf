package com.albenex.pss.manager.metadata;

/**
 * A vehicle's configuration with the change sequence number it had when it was read, so the
 * vehicle configurations can be sent in sequence order.
 */
public record VehicleConfigMetadataAndSeqNo(VehicleConfigMetadata config, int seqNo) {
}
