package com.albenex.pss.manager.version;

import java.util.Locale;

/**
 * The separately built parts of the product whose versions version.properties records (as
 * pss.&lt;identifier&gt;.version and pss.&lt;identifier&gt;.commit).
 */
public enum VmexComponent {
    BOUNDARY_SERVICE,
    FRONTEND;

    /** The component's name in version.properties: the constant's name in lower case. */
    public String getVersionPropertiesIdentifier() {
        return name().toLowerCase(Locale.ROOT);
    }
}
