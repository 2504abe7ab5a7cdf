package com.albenex.pss.manager.model.search;

import java.io.Serializable;

/**
 * Which page of a search to fetch: the index of the first result and the page size, optionally
 * starting after a given entity id instead of at an index, and whether the total number of
 * matches is wanted too. A page size below zero means no limit.
 */
public class PagedSearchSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int pageSize;
    private boolean fetchTotalCount;
    private Long startEntityId;

    /**
     * A null start index means the first result; a null page size means no limit.
     */
    public PagedSearchSpec(Integer startIndex, Integer pageSize) {
        this.startIndex = (startIndex == null) ? 0 : Math.max(0, startIndex);
        this.pageSize = (pageSize == null) ? -1 : pageSize;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean getFetchTotalCount() {
        return fetchTotalCount;
    }

    public void setFetchTotalCount(boolean fetchTotalCount) {
        this.fetchTotalCount = fetchTotalCount;
    }

    /**
     * Results start after the entity with this id (in the search's order) when set.
     */
    public Long getStartEntityId() {
        return startEntityId;
    }

    public void setStartEntityId(Long startEntityId) {
        this.startEntityId = startEntityId;
    }

    /**
     * The spec of the following page.
     */
    public PagedSearchSpec getNextSpec() {
        PagedSearchSpec next = new PagedSearchSpec(startIndex + Math.max(0, pageSize), pageSize);
        next.fetchTotalCount = fetchTotalCount;
        return next;
    }

    /**
     * The spec of the page before; the first page for the first page.
     */
    public PagedSearchSpec getPrevSpec() {
        PagedSearchSpec prev = new PagedSearchSpec(Math.max(0, startIndex - Math.max(0, pageSize)), pageSize);
        prev.fetchTotalCount = fetchTotalCount;
        return prev;
    }

    @Override
    public String toString() {
        return "PagedSearchSpec[" + startIndex + ", " + pageSize + (startEntityId == null ? "" : ", after " + startEntityId) + "]";
    }
}
