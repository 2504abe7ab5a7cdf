/*
 * Turns the audit entries a data provider yields into feed events under this subscription's id.
 * The provider starts listening when the subscription is built and stops when it is closed. At
 * each delivery the subscription asks for the next entries and converts each one in the filter's
 * locale.
 */
package com.albenex.pss.manager.webserver.api.feed;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.webserver.api.dto.AuditLogAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

/**
 * Live audit log: the first event carries the first page of matching entries (possibly empty),
 * later events only the entries logged since, in the filter's language.
 */
public class AuditLogsSubscription implements FeedSubscription {

    private final AuditLogSubscriptionDataProvider dataProvider;
    private int id;
    private boolean sentEvent;

    public AuditLogsSubscription(AuditLogSubscriptionDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        // Listening starts before the feed assigns an id; entries logged before the first delivery
        // only set the provider's flag.
        dataProvider.start();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
        // After the reset, the next delivery sends an event even when it is empty, so the new id
        // always gets one.
        this.sentEvent = false;
    }

    @Override
    public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet) {
        List<AuditEntry> entries = dataProvider.nextEntries();
        // nextEntries runs even when nothing is sent, so the provider still marks its first page
        // as read.
        if (entries.isEmpty() && sentEvent) {
            return;
        }
        List<AuditLogAdto> adtos = new ArrayList<>(entries.size());
        for (AuditEntry entry : entries) {
            adtos.add(new AuditLogAdto(entry, dataProvider.getLocaleCode()));
        }
        sentEvent = true;
        eventSet.data.put(id, new FeedEventAdto.AuditLogs(adtos));
    }

    @Override
    public void close() {
        dataProvider.stop();
    }
}
