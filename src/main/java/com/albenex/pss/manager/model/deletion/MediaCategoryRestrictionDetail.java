package com.albenex.pss.manager.model.deletion;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;

/**
 * Tuple of MediaCategoryRestriction and its category name
 */
public record MediaCategoryRestrictionDetail(MediaCategoryRestriction restriction, String category) {}
