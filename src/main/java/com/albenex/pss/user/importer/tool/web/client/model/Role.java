package com.albenex.pss.user.importer.tool.web.client.model;

import com.albenex.pss.user.importer.tool.web.client.util.ObjectUtil;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

/**
 * A role on the server. Roles are matched by name, ignoring case and surrounding spaces.
 */
public class Role {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name lower-cased and trimmed; the identity of the role.
     */
    public String getKeyIdentifier() {
        return StringsUtil.toLowerCaseAndTrim(name);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getKeyIdentifier());
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof Role && ObjectUtil.areEqual(getKeyIdentifier(), ((Role) other).getKeyIdentifier());
    }

    @Override
    public String toString() {
        return name;
    }
}
