/*
 * Deprecated principal identified by a numeric id, stored as its decimal string and returned as
 * its name.
 */
package com.albenex.pss.manager.auth;

@Deprecated
public class PssGroupPrincipal extends PssPrincipal {
    private static final long serialVersionUID = 3316967747653254609L;

    private String id;
    @SuppressWarnings("unused")
    private String groupName;

    public PssGroupPrincipal(long id) {
        this.id = "" + id;
    }

    public String getName() {
        return id;
    }
}
