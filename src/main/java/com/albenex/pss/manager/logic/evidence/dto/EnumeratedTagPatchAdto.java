package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

/** The tag values (by id) of one tag category, the category named by its field name. */
public class EnumeratedTagPatchAdto {
    public String tagCategoryId;
    public List<String> tagValueIds;

    public EnumeratedTagPatchAdto() {
    }
}
