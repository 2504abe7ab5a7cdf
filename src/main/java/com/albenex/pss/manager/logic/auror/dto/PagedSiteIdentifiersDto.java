package com.albenex.pss.manager.logic.auror.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the organisation's sites. When hasNextPage is set, lastItemToken is passed back to
 * ask for the next page.
 */
public class PagedSiteIdentifiersDto {

    /** A site: its identifier and name. */
    public static class SiteIdentifierDto {
        public String identifier;
        public String name;

        @Override
        public String toString() {
            return "SiteIdentifierDto [identifier=" + identifier + ", name=" + name + "]";
        }
    }

    public List<SiteIdentifierDto> items = new ArrayList<>();
    public boolean hasNextPage;
    public String lastItemToken;

    @Override
    public String toString() {
        return "PagedSiteIdentifiersDto [items=" + items + ", hasNextPage=" + hasNextPage + "]";
    }
}
