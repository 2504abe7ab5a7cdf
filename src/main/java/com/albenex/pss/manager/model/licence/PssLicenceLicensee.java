/*
 * Licensee identity as a name and a company, either of which may be null.
 */
package com.albenex.pss.manager.model.licence;

import java.io.Serializable;

public class PssLicenceLicensee implements Serializable {
    private static final long serialVersionUID = 766942135945365353L;
    public String name;
    public String company;

    @Override
    public String toString() {
        // Gives name/company when both are set, otherwise whichever one is set, or null when
        // neither is.
        if (null != name && null != company) {
            return name + "/" + company;
        } else if (null != name) {
            return name;
        } else {
            return company;
        }
    }

}
