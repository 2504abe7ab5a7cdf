/*
 * Immutable record of version, commit and deployment-role strings that SystemInfoProvider.get
 * assembles.
 */
package com.albenex.pss.manager.model.systeminfo;

public record SystemInfo(String version, String boundaryServiceVersion, String boundaryServiceCommit,
        String frontendVersion, String frontendCommit, String gridType, String isCvm, String isSite) {}
