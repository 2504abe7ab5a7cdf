/*
 * Carries caller-supplied title and description under the GENERAL code. Equality and hash both use
 * that pair through ObjectUtil, so raising the same text twice gives one warning. The semantic key
 * adds the title's message key, which groups warnings by title regardless of arguments.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A system warning with a given title and description and no further suggestions; warnings with the same
 * title and description are the same warning.
 */
public class GeneralSystemWarning extends AbstractWarning implements SystemWarning {
    private static final long serialVersionUID = 1L;
    private final MessageFormatArgs title;
    private final MessageFormatArgs description;

    public GeneralSystemWarning(MessageFormatArgs title, MessageFormatArgs description) {
        super(WarningCode.GENERAL);
        this.title = title;
        this.description = description;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal warnings hash alike.
        return ObjectUtil.hashCode(title, description);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeneralSystemWarning that
                && ObjectUtil.areEqual(that.title, title) && ObjectUtil.areEqual(that.description, description);
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title;
    }

    @Override
    public MessageFormatArgs getDescription() {
        return description;
    }

    @Override
    public List<String> getSuggestions() {
        return Collections.emptyList();
    }

    @Override
    public WarningSemanticKey getSemanticKey() {
        // Map.of throws NullPointerException on a null value, hence the empty string when there is
        // no title; two warnings whose titles share a key but differ in arguments get the same map
        // entry.
        return WarningSemanticKey.with(getWarningCode(), this,
                Map.of("title", title == null ? "" : String.valueOf(title.getKey())));
    }
}
