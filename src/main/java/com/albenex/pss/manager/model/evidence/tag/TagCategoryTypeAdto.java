/*
 * Two category types: enumerated values or free text.
 */
package com.albenex.pss.manager.model.evidence.tag;

public enum TagCategoryTypeAdto {
    enumerated,
    text,
}
