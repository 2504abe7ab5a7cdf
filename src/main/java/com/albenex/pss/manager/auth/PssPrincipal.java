/*
 * Deprecated serializable base type for principals, with no members besides its serial version.
 */
package com.albenex.pss.manager.auth;

import java.io.Serializable;

@Deprecated
public abstract class PssPrincipal implements Serializable {
    private static final long serialVersionUID = -4474801471467106098L;
}
