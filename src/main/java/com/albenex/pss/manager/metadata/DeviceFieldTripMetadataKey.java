/*
 * Immutable pair of a basestation id and a field trip id, used as a value key. Two keys are equal
 * exactly when both ids match.
 */
package com.albenex.pss.manager.metadata;

public class DeviceFieldTripMetadataKey {

    public final int basestationIdentifier;
    public final int fieldTripIdentifier;

    public DeviceFieldTripMetadataKey(int basestationIdentifier, int fieldTripIdentifier) {
        this.basestationIdentifier = basestationIdentifier;
        this.fieldTripIdentifier = fieldTripIdentifier;
    }

    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DeviceFieldTripMetadataKey)) {
            return false;
        }
        DeviceFieldTripMetadataKey key = (DeviceFieldTripMetadataKey) obj;
        return key.basestationIdentifier == basestationIdentifier && key.fieldTripIdentifier == fieldTripIdentifier;
    }

    public int hashCode() {
        // XOR of the two ids. Equal keys get equal hashes, but swapped pairs such as (1,2) and
        // (2,1) collide, since both give 3.
        return basestationIdentifier ^ fieldTripIdentifier;
    }

}
