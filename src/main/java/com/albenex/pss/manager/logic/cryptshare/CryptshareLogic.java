package com.albenex.pss.manager.logic.cryptshare;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The secure file transfer integration of the export profiles that send to it. It is always
 * built; only when some visible export profile uses the service is it initialised, which starts
 * the worker threads its transfers run on. Shutdown stops them.
 */
public class CryptshareLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    private ScheduledExecutorService transferExecutor;

    public CryptshareLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** True if any visible export profile sends to the service. */
    public boolean isConfigured() {
        return !getExportProfiles().isEmpty();
    }

    public List<ExportProfile> getExportProfiles() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.CRYPTSHARE, true);
        }
    }

    public synchronized void initialise() {
        LOG.info("Initialising CryptshareLogic");
        getExecutor();
    }

    /** The executor transfers run on, started on first use. */
    public synchronized ScheduledExecutorService getExecutor() {
        if (transferExecutor == null) {
            ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("cryptshare_client", false);
            transferExecutor = Executors.newScheduledThreadPool(2, new ThreadUtil.NamedThreadFactory(threadNamer, true, 0));
        }
        return transferExecutor;
    }

    /** True if requests to the service are to be logged in full. */
    public boolean isRequestDebugEnabled() {
        return getInitSettings().getCryptshareRequestDebugEnabled();
    }

    public synchronized void shutdown() {
        LOG.info("Shutting down CryptshareLogic");
        if (transferExecutor != null) {
            transferExecutor.shutdownNow();
            transferExecutor = null;
        }
    }
}
