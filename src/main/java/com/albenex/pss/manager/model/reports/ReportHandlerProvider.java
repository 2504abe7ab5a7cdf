/*
 * A Spring component that collects every ReportHandler bean and indexes it by the report type it
 * declares. Callers can then fetch a handler either by that type or by its class, getting an empty
 * Optional when none matches.
 */
package com.albenex.pss.manager.model.reports;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ReportHandlerProvider {
    private final Map<ReportType, ReportHandler> handlerMap = new EnumMap<>(ReportType.class);

    /**
     * When two handlers report the same type, the later one in the collection replaces the earlier
     * one.
     */
    public ReportHandlerProvider(Collection<? extends ReportHandler> handlers) {
        for (ReportHandler handler : handlers) {
            ReportType type = handler.getReportType();
            handlerMap.put(type, handler);
        }
    }

    public Optional<ReportHandler> getHandler(ReportType type) {
        ReportHandler maybeHandler = handlerMap.get(type);
        return Optional.ofNullable(maybeHandler);
    }

    /**
     * EnumMap iterates in enum order, so the first handler that is an instance of clazz wins, and
     * this includes subclasses.
     */
    public <T extends ReportHandler> Optional<T> getHandler(Class<T> clazz) {
        return handlerMap.values().stream()
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .findFirst();
    }
}
