package com.albenex.pss.manager.webserver.api.dto;

/**
 * Indicates that the implementing DTO has a filter object associated with it.
 * @param <T> type of the filter DTO
 */
public interface HasFilterAdto<T extends FilterAdto> {
    T getFilter();
    void setFilter(T filter);
}
