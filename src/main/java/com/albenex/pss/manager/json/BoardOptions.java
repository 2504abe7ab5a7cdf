package com.albenex.pss.manager.json;

import java.util.Objects;

/**
 * Options of a device's main board that the device reports and the server can set: the chassis
 * the board is fitted in, where the board lets it be configured.
 */
public class BoardOptions {

    /** Name of the chassis type; only meaningful when {@link #chassisTypeConfigurable} is true. */
    public String chassisType;

    /** True if the chassis type is set through these options rather than fixed by the hardware. */
    public Boolean chassisTypeConfigurable;

    public BoardOptions() {
    }

    public BoardOptions(String chassisType, Boolean chassisTypeConfigurable) {
        this.chassisType = chassisType;
        this.chassisTypeConfigurable = chassisTypeConfigurable;
    }

    public String getChassisType() {
        return chassisType;
    }

    public boolean isChassisTypeConfigurable() {
        return Boolean.TRUE.equals(chassisTypeConfigurable);
    }

    /** True if both are null or both hold the same options. */
    public static boolean areEqual(BoardOptions a, BoardOptions b) {
        return Objects.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoardOptions)) return false;
        BoardOptions that = (BoardOptions) o;
        return Objects.equals(chassisType, that.chassisType)
                && Objects.equals(chassisTypeConfigurable, that.chassisTypeConfigurable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chassisType, chassisTypeConfigurable);
    }

    @Override
    public String toString() {
        return "BoardOptions{chassisType=" + chassisType + ", configurable=" + chassisTypeConfigurable + "}";
    }
}
