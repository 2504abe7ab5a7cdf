package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;

/**
 * Which owned items a user may see. Each mask holds relationship bits (1 = owner, 2 = sharee,
 * 8 = supervisor of the owner); a mask of 31 lets everyone see the items regardless of any
 * relationship, and 0 hides them all. One mask applies to live items and one to items whose
 * deletion was requested; expungedVisible also shows items that have been deleted for good.
 */
public class OwnedItemVisibility {
    public static final int OWNER = 1;
    public static final int SHAREE = 2;
    public static final int SUPERVISOR = 8;
    public static final int ALL = 0x1f;

    public static final OwnedItemVisibility FILTER_INCLUDE_ALL = new OwnedItemVisibility(null, ALL, ALL, true);
    public static final OwnedItemVisibility FILTER_INCLUDE_NON_DELETED = new OwnedItemVisibility(null, ALL, 0, false);

    public final PssLoggedInUser user;
    public final int liveVisibleRelationships;
    public final int deletedVisibleRelationships;
    public final boolean expungedVisible;

    public OwnedItemVisibility(PssLoggedInUser user, int liveVisibleRelationships, int deletedVisibleRelationships,
            boolean expungedVisible) {
        this.user = user;
        this.liveVisibleRelationships = liveVisibleRelationships;
        this.deletedVisibleRelationships = deletedVisibleRelationships;
        this.expungedVisible = expungedVisible;
    }

    /**
     * True when nothing can be visible.
     */
    public boolean isEmpty() {
        return liveVisibleRelationships == 0 && deletedVisibleRelationships == 0;
    }

    /**
     * True when a mask depends on the user's relationship to the items, so that a query must join
     * on the user.
     */
    public boolean filterReferencesUser() {
        return (liveVisibleRelationships != 0 && liveVisibleRelationships != ALL)
                || (deletedVisibleRelationships != 0 && deletedVisibleRelationships != ALL);
    }

    /**
     * Whether the item is visible, given whether its deletion was requested and whether it is
     * deleted for good.
     */
    public boolean isItemVisible(OwnedItem item, boolean deletionRequested, boolean expunged) {
        if (expunged && !expungedVisible) {
            return false;
        }
        int mask = deletionRequested ? deletedVisibleRelationships : liveVisibleRelationships;
        if (mask == 0) {
            return false;
        }
        if (mask == ALL) {
            return true;
        }
        int relationship = getRelationshipToUser(user, item.getOwner());
        Map<PssUserOrGroup, ShareDetails> shares = item.getShares();
        if (user != null && shares != null) {
            for (PssUserOrGroup sharee : shares.keySet()) {
                if (user.principalMatches(sharee)) {
                    relationship |= SHAREE;
                    break;
                }
            }
        }
        relationship |= item.getUserRelationship();
        return (relationship & mask) != 0;
    }

    /**
     * The owner and supervisor bits of the user's relationship to an item owned by owner.
     */
    public static int getRelationshipToUser(PssLoggedInUser user, PssUserOrGroup owner) {
        int ret = 0;
        if (user != null && owner != null) {
            if (user.principalMatches(owner)) {
                ret |= OWNER;
            }
            if (PssUserOrGroup.supervisedBy(owner, user)) {
                ret |= SUPERVISOR;
            }
        }
        return ret;
    }
}
