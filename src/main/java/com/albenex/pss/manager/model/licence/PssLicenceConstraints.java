/*
 * Holds one optional limit, a maximum validity in days, null when unset.
 */
package com.albenex.pss.manager.model.licence;

public class PssLicenceConstraints {

    public Integer maxValidForDays;
}
