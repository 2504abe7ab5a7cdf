package com.albenex.pss.authslave;

import java.util.List;
import java.util.Map;

public class AuthSlaveResponseDto {
    public String fqn; // null if authentication did not complete
    /**
     * Null when the identity reported no groups.
     */
    public List<AuthWindowsAccount> groups;
    public Map<String, List<String>> responseHeaders;
}
