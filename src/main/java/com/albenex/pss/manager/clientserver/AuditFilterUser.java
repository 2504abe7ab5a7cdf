/*
 * Represents one choice in an audit-log user filter: a PSS user or group, a domain user, the
 * built-in System entry, or a bare name that carries its own list of audit user ids. AuditUser ids
 * are gathered into an entry through addAuditUser. The shared comparator sorts entries by the
 * display text from getFullUsername. Equality and hashing cover the type, both names and the id
 * list.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AuditFilterUser implements Serializable {
    private static final long serialVersionUID = 3L;

    /**
     * Orders null entries first, then compares full usernames ignoring case, so "Bob" sorts before
     * "CORP\alice" because 'b' precedes 'c'.
     */
    public static final Comparator<AuditFilterUser> fullUsernameComparator = new Comparator<>() {
        @Override
        public int compare (AuditFilterUser o1, AuditFilterUser o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.getFullUsername(), o2.getFullUsername());
            }
        }
    };

    private AuditUser.UserType userType;
    private String userName;
    private String domainName;
    /**
     * Starts empty for the first three constructors. The name-and-ids constructor replaces it with
     * the caller's list, and addAuditUser then appends to that list.
     */
    private List<Long> auditUserIds = new ArrayList<>();

    public AuditFilterUser(PssUserOrGroup user) {
        userType = user.isGroup() ? AuditUser.UserType.PSS_GROUP : AuditUser.UserType.PSS_USER;
        userName = user.getUsername();
    }

    public AuditFilterUser(DomainUser user) {
        userType = AuditUser.UserType.DOMAIN_USER;
        userName = user.getUsername();
        domainName = user.domainname();
    }

    public AuditFilterUser() {
        userType = AuditUser.UserType.SYSTEM;
        userName = "System";
    }

    public AuditFilterUser(String username, List<Long> auditUserIds) {
        // A null type makes this entry equal only to others whose type is also null, and toString
        // prints it as usertype=null.
        userType = null;
        userName = username;
        this.auditUserIds = auditUserIds;
    }

    /**
     * Does nothing when either argument is null. No duplicate check is made, so the same id can be
     * added twice.
     */
    public static void addAuditUser(AuditUser user, AuditFilterUser filterUser) {
        if (filterUser != null && user != null) {
            filterUser.auditUserIds.add(user.getId());
        }
    }

    public List<Long> getAuditUserIds() {
        return auditUserIds;
    }

    public AuditUser.UserType getUserType() {
        return userType;
    }


    /**
     * With domain CORP and no user name this yields CORP\(unknown). Without a domain it yields the
     * user name, or (unknown) if that is empty.
     */
    public String getFullUsername() {
    	if (StringUtil.isEmpty(domainName)) {
    		return StringUtil.defaultIfEmpty(userName, "(unknown)");
        } else {
        	return domainName +"\\"+ StringUtil.defaultIfEmpty(userName, "(unknown)");
	    }
    }

    @Override
    public String toString() {
        return String.format("usertype=%s, user=%s, domain=%s", userType, userName, domainName);
    }

    @Override
    public boolean equals(Object o) {
        // The id list is part of both equality and the hash, so adding ids changes both; an entry
        // should not be altered while it is held in a hash-based collection.
        if (o instanceof AuditFilterUser other) {
            return userType == other.userType
                && StringUtil.areEqual(userName, other.userName)
                && StringUtil.areEqual(domainName, other.domainName)
                && auditUserIds.equals(other.auditUserIds);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userType, userName, domainName, auditUserIds);
    }
}
