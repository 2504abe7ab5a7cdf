package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Supplier;

/**
 * Gives the visit of the request being served (null when the caller has none), for beans that
 * are given a Supplier of the visit.
 */
public class PssVisitProvider implements Supplier<PssVisit> {

    private final Supplier<HttpServletRequest> requestProvider;

    public PssVisitProvider(Supplier<HttpServletRequest> requestProvider) {
        this.requestProvider = requestProvider;
    }

    @Override
    public PssVisit get() {
        return PssVisit.get(requestProvider.get(), false, false);
    }
}
