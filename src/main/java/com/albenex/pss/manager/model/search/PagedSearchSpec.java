package com.albenex.pss.manager.model.search;

/** SKELETON */
public class PagedSearchSpec {
}
