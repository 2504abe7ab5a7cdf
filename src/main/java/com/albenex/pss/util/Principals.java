package com.albenex.pss.util;

import java.security.Principal;

/**
 * Recognises the kinds of principal that the operating system's login modules give.
 */
public class Principals {

    public static boolean isUnix(Principal principal) {
        return principal instanceof com.sun.security.auth.UnixPrincipal;
    }

    public static boolean isNTUser(Principal principal) {
        return principal instanceof com.sun.security.auth.NTUserPrincipal;
    }

    public static boolean isNTDomain(Principal principal) {
        return principal instanceof com.sun.security.auth.NTDomainPrincipal;
    }
}
