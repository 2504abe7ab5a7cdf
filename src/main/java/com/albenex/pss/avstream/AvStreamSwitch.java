package com.albenex.pss.avstream;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A stream whose source can be changed while receivers are attached: receivers are added to the
 * current source, and when the source changes they are taken off the old one (which stops them)
 * and added to the new one. With no source, receivers wait until one is set.
 */
public class AvStreamSwitch implements AvStream {

    private static final Log LOG = Log.makeLog();

    private final String name;
    private final Object mutex = new Object();
    private final Set<AvStreamReceiverWrapper> receivers = new LinkedHashSet<>();
    private AvStream source;

    public AvStreamSwitch(String name) {
        this.name = name;
    }

    /**
     * Moves the receivers to a new source (null to detach them all).
     */
    public void setSource(AvStream newSource) {
        AvStream oldSource;
        List<AvStreamReceiverWrapper> current;
        synchronized (mutex) {
            oldSource = source;
            if (oldSource == newSource) {
                return;
            }
            source = newSource;
            current = new ArrayList<>(receivers);
        }
        LOG.info("%s: switching source to %s for %d receivers", name, newSource, current.size());
        for (AvStreamReceiverWrapper receiver : current) {
            if (oldSource != null) {
                oldSource.removeStreamReceiver(receiver);
            } else {
                receiver.ensureStopped(null);
            }
            if (newSource != null) {
                newSource.addStreamReceiver(receiver);
            }
        }
    }

    public AvStream getSource() {
        synchronized (mutex) {
            return source;
        }
    }

    @Override
    public void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        AvStream current;
        synchronized (mutex) {
            if (!receivers.add(listenerWrapper)) {
                return;
            }
            current = source;
        }
        if (current != null) {
            current.addStreamReceiver(listenerWrapper);
        }
    }

    @Override
    public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        AvStream current;
        synchronized (mutex) {
            if (!receivers.remove(listenerWrapper)) {
                return;
            }
            current = source;
        }
        if (current != null) {
            current.removeStreamReceiver(listenerWrapper);
        } else {
            listenerWrapper.ensureStopped(null);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
