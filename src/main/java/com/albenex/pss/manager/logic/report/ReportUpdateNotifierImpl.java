/*
 * Forwards each report job event to the PssServerListenerSet that the supplier returns at call
 * time. The set is therefore looked up per event rather than captured at construction.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ReportUpdateNotifierImpl implements ReportUpdateNotifier {

    private final Supplier<PssServerListenerSet> serverListenersProvider;

    public ReportUpdateNotifierImpl(final Supplier<PssServerListenerSet> serverListenersProvider) {
        this.serverListenersProvider = serverListenersProvider;
    }

    @Override
    public void notifyOfError(final Throwable error) {
        // When the supplier returns null, the error is dropped. The other methods call the set
        // directly and so need it to be non-null.
        Optional.ofNullable(serverListenersProvider.get())
                .ifPresent(s -> s.fireError(error));
    }

    @Override
    public void notifyOfProgressUpdated(final ReportJob reportJob, final Integer percentComplete, final String statusMsg) {
        serverListenersProvider.get().fireReportJobProgress(reportJob, percentComplete, statusMsg);
    }

    @Override
    public void notifyOfDeleted(final ReportJob reportJob) {
        serverListenersProvider.get().fireReportJobDeleted(reportJob);
    }

    @Override
    public void notifyOfUpdated(final ReportJob reportJob) {
        serverListenersProvider.get().fireReportJobUpdated(reportJob);
    }

    @Override
    public void notifyOfAdded(final ReportJob reportJob) {
        serverListenersProvider.get().fireReportJobAdded(reportJob);
    }

}
