package com.albenex.pss.manager.logic.licence;

import java.util.Objects;

/**
 * The device licences of one device licence group, by licence type: standard ones, connect ones,
 * and upgrades that turn connect licences into standard ones.
 */
public class PssDeviceLicenceCount implements Cloneable {

    public int standard;

    public int connect;

    public int upgrade;

    /** The number of devices these licences allow. */
    public int getTotal() {
        return standard + connect;
    }

    /** The connect licences that upgrades make standard. */
    public int getUpgradedConnect() {
        return Math.min(upgrade, connect);
    }

    public void add(PssDeviceLicenceCount other) {
        standard += other.standard;
        connect += other.connect;
        upgrade += other.upgrade;
    }

    @Override
    public PssDeviceLicenceCount clone() {
        try {
            return (PssDeviceLicenceCount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PssDeviceLicenceCount c && c.standard == standard && c.connect == connect && c.upgrade == upgrade;
    }

    @Override
    public int hashCode() {
        return Objects.hash(standard, connect, upgrade);
    }

    @Override
    public String toString() {
        return standard + " standard, " + connect + " connect, " + upgrade + " upgrade";
    }
}
