package com.albenex.pss.manager.model.deletion;

/**
 * Describes detailed reason why a recording was selected 
 */
public enum ReasonDetail {
	BOOKMARK,
	CATEGORY
}
