package com.albenex.pss.manager.logic.certificates.connectioninfo;

import com.albenex.pss.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes connection infos with the generator and keeps them per base URL until the signing
 * certificates change; then the cache is dropped and the reload callback tells the devices that
 * hold connection infos to fetch them again.
 */
public class ConnectionInfoServiceImpl implements ConnectionInfoService {

    private static final Log LOG = Log.makeLog();

    private final ConnectionInfoGenerator generator;

    private final Runnable reloadCallback;

    private final Map<String, ConnectionInfo> cache = new ConcurrentHashMap<>();

    public ConnectionInfoServiceImpl(ConnectionInfoGenerator generator, Runnable reloadCallback) {
        this.generator = generator;
        this.reloadCallback = reloadCallback;
    }

    @Override
    public ConnectionInfo getConnectionInfo(String baseUrl) {
        ConnectionInfo cached = cache.get(baseUrl);
        if (cached != null) {
            return cached;
        }
        try {
            ConnectionInfo info = generator.generate(baseUrl);
            if (info != null) {
                cache.put(baseUrl, info);
            }
            return info;
        } catch (ConnectionInfoGenerationException e) {
            LOG.error(e, "Failed to generate connection info for %s", baseUrl);
            return null;
        }
    }

    @Override
    public void clearConnectionInfoCache() {
        cache.clear();
        if (reloadCallback != null) {
            try {
                reloadCallback.run();
            } catch (RuntimeException e) {
                LOG.error(e, "Connection info reload failed");
            }
        }
    }
}
