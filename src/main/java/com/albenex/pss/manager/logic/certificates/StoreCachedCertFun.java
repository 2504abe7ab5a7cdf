package com.albenex.pss.manager.logic.certificates;

/**
 * Where a certificate lookup keeps its result.
 */
@FunctionalInterface
public interface StoreCachedCertFun {

    void storeCert(CachedCert cachedCert);
}
