package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

/** The entries to add and the entries to remove in one part of a patch; either may be null. */
public class PatchCollectionAdto<T> {
    public List<T> add;
    public List<T> remove;

    public PatchCollectionAdto() {
    }
}
