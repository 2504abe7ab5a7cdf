/*
 * Holds one page of entity results from a paged search, together with the spec that produced it
 * and the total number of matches across all pages. The start index comes from the spec and the
 * end index from the page size, so the spec must be non-null for paging calls. Navigation asks the
 * spec for the previous or next spec. It hands back the same spec once the end of the results is
 * reached. Removing an entry keeps the list and the total in step.
 */
package com.albenex.pss.manager.model.search;

import com.albenex.pss.database.hibernate.IHibernateEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PagedSearchResults<K extends IHibernateEntity & Serializable> implements Serializable {

	private static final long serialVersionUID = 3307436251301290976L;
	private PagedSearchSpec spec;
	private List<K> results;
	private int totalResultCount;

	public PagedSearchResults(PagedSearchSpec spec, List<K> results, int totalResultCount) {
	    assert(results != null);
	    this.spec = spec;
	    this.results = results;
	    this.totalResultCount = totalResultCount;
	}

	public PagedSearchSpec getSpec() {
	    return spec;
	}
	public List<K> getResults() {
	    return results;
	}
	public int getTotalResultCount() {
	    return totalResultCount;
	}

    @Override
    public String toString() {
        // A null spec has no start index, so only the page size is shown.
        if (spec == null)
            return String.format("PagedSearchResults[%s results]", results.size());
        else
            return String.format("PagedSearchResults[%s to %s out of %s]", spec.getStartIndex(), (results.size() + spec.getStartIndex()), totalResultCount);
    }

	/**
	 * Keeps the spec and total but gives a new empty list.
	 */
	public PagedSearchResults<K> createEmpty() {
	   return new PagedSearchResults<K>(spec, new ArrayList<K>(), totalResultCount);
	}

	public int getStartIndex() { return this.spec.getStartIndex(); }
	/**
	 * Inclusive last index: start 20 with 10 results gives 29; an empty page gives start minus
	 * one.
	 */
	public int getEndIndex() { return (getStartIndex() + results.size() - 1); }
	public PagedSearchSpec getPrevSpec() { return spec.getPrevSpec(); }
	public PagedSearchSpec getNextSpec() {
      if (getEndIndex() < totalResultCount - 1) {
          return spec.getNextSpec();
      } else {
        // Returning the current spec keeps callers on the last page instead of paging past the
        // total.
        return spec; // catch end of search
      }
	}
	/**
	 * With total 30 and end index 29 this is false, since 29 is the last valid index.
	 */
	public boolean hasMoreResults() { return getEndIndex() < totalResultCount - 1; }

  public boolean entryRemoved(K entry) {
    // The total is lowered whether or not the entry is found in the list, but never below zero.
    if (totalResultCount > 0) --totalResultCount;
    return results.remove(entry);
  }

  public Long getLastEntityId() {
    if (results == null || results.isEmpty()) return null;
    return results.get(results.size() - 1).getId();
  }
}
