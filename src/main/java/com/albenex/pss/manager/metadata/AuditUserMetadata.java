/*
 * Serializable copy of an AuditUser's type, name, domain and domain user name. The values are
 * taken once when the object is built and are then exposed through getters only.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditUser;

import java.io.Serializable;

public class AuditUserMetadata extends ReferenceableMetadata implements Serializable {
    private static final long serialVersionUID = 1786240898360195788L;

    private AuditUser.UserType userType;
    private String userName;
    private String domain;
    private String domainUserName;

    public AuditUserMetadata(AuditUser user) {
        // A missing user is recorded as AuditUser.SYSTEM_USER, so metadata built without an actor
        // still carries a user type and name.
        if (user == null) {
            user = AuditUser.SYSTEM_USER;
        }
        this.userType = user.getUserType();
        this.userName = user.getUserName();
        this.domain = user.getDomain();
        this.domainUserName = user.getDomainUserName();
    }

    /**
     * Used by subclasses and forTest; it leaves all four fields null.
     */
    protected AuditUserMetadata() {
    }

    /**
     * Sets only the type and name. Domain and domainUserName stay null, unlike the public
     * constructor, which copies all four values.
     */
    public static AuditUserMetadata forTest(AuditUser.UserType userType, String userName) {
        AuditUserMetadata user = new AuditUserMetadata();
        user.userType = userType;
        user.userName = userName;
        return user;
    }

    public AuditUser.UserType getUserType() {
        return this.userType;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getDomainUserName() {
        return this.domainUserName;
    }
}
