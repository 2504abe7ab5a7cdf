package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.util.StringUtil;

import com.sun.security.auth.NTDomainPrincipal;
import com.sun.security.auth.NTUserPrincipal;
import com.sun.security.auth.UnixPrincipal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * An operating system (domain) account: the user name and, on a Windows domain, the domain name.
 */
@Entity
@Table(name = "domain_user")
public class DomainUser extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private String username;
    private String domainname;

    protected DomainUser() {
    }

    public DomainUser(String username, String domainname) {
        this.username = username;
        this.domainname = domainname;
    }

    /**
     * The account this process runs as, from the operating system login (user name, and on Windows its domain).
     */
    public static DomainUser forApplicationUser() throws LoginException {
        Subject subject = Authorisation.loginIfRequired();
        String domain = subject.getPrincipals(NTDomainPrincipal.class).stream().map(NTDomainPrincipal::getName)
                .findFirst().orElse(null);
        String name = subject.getPrincipals(UnixPrincipal.class).stream().map(UnixPrincipal::getName).findFirst()
                .or(() -> subject.getPrincipals(NTUserPrincipal.class).stream().map(NTUserPrincipal::getName).findFirst())
                .orElseThrow(() -> new LoginException("The operating system login gave no user name"));
        return new DomainUser(name, StringUtil.isEmpty(domain) ? null : domain);
    }

    @Column(length = 255)
    public String getUsername() {
        return username;
    }

    protected void setUsername(String username) {
        this.username = username;
    }

    @Column(length = 255)
    public String getDomainname() {
        return domainname;
    }

    protected void setDomainname(String domainname) {
        this.domainname = domainname;
    }

    public String domainname() {
        return domainname;
    }

    /**
     * The account as Windows writes it: DOMAIN\\user, or just the user without a domain.
     */
    public String asWindowsIdentity() {
        return StringUtil.isEmpty(domainname) ? username : domainname + "\\" + username;
    }

    @Override
    public String toString() {
        return asWindowsIdentity();
    }
}
