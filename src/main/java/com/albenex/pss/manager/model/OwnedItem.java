package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;

/**
 * An item that belongs to a user and may be shared with others (video files, incidents, jobs), so
 * that OwnedItemVisibility can decide who sees it.
 */
public interface OwnedItem {

    PssUserOrGroup getOwner();

    /**
     * The users it is shared with; null when the item cannot be shared.
     */
    Map<PssUserOrGroup, ShareDetails> getShares();

    /**
     * The relationship bits (OwnedItemVisibility.OWNER, SHAREE, SUPERVISOR) of the logged-in user
     * to the item, as computed when it was loaded.
     */
    int getUserRelationship();
}
