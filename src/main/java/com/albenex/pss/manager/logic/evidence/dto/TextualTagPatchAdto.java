package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

/** The text values of one textual tag category, the category named by its field name. */
public class TextualTagPatchAdto {
    public String tagCategoryId;
    public List<String> textValues;

    public TextualTagPatchAdto() {
    }
}
