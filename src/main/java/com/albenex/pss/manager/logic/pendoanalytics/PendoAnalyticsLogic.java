package com.albenex.pss.manager.logic.pendoanalytics;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the product analytics configuration (such as the URLs the web pages' content security
 * policy must allow), read from the MSI portal's analytics configuration endpoint when analytics
 * is licensed.
 */
public class PendoAnalyticsLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    private volatile PendoConfigAdto pendoConfig;
    private ExecutorService executor;

    public PendoAnalyticsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** Reads the analytics configuration in the background. */
    public synchronized void initialise() {
        if (!PssOptionalFeature.hasPendoAnalytics()) {
            return;
        }
        MsiPortalSettings settings = getSettings().get().getMsiPortalSettings();
        if (settings == null || StringUtil.isEmpty(settings.pendoConfigEndpoint)) {
            return;
        }
        executor = Executors.newSingleThreadExecutor(new ThreadUtil.NamedThreadFactory(
                new ThreadUtil.FixedThreadNamer("pendo_config", false), true, 0));
        executor.execute(() -> {
            try {
                PendoConfigAdto config = logic.msiPortalLogic().fetch(settings.pendoConfigEndpoint, PendoConfigAdto.class);
                if (config != null) {
                    pendoConfig = config;
                }
            } catch (Throwable e) {
                LOG.error(e, "Could not read the analytics configuration");
            }
        });
    }

    /** The analytics configuration, or null while it has not been read. */
    public PendoConfigAdto getPendoConfig() {
        return pendoConfig;
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
