package com.albenex.pss.authprocess;

import com.albenex.pss.authslave.AuthWindowsAccount;

import java.util.List;

/**
 * The identity an authentication process (Windows pass-through through the auth slave, or an
 * SSO login) has established: the user's fully qualified name and, where the process reports them,
 * the user's groups. The same shape as the auth slave's reply, without its HTTP headers.
 */
public class AuthProcessResponseDto {
    /** Null when the authentication did not complete. */
    public String fqn;
    /** Null when the process reported no groups. */
    public List<AuthWindowsAccount> groups;
}
