/*
 * Holds one email's subject template, body template and HTML flag. Two instances are equal when
 * all three fields match, and hashCode uses the same three fields.
 */
package com.albenex.pss.manager.model.selfservice;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class SelfServiceEmailConfig implements Serializable
{
    private static final long serialVersionUID = 3281653669830832157L;

    public String subjectTemplate;
    public String contentTemplate;
    public boolean sendAsHtml;

    public SelfServiceEmailConfig()
    {
    }

    public SelfServiceEmailConfig(String subjectTemplate, String contentTemplate, boolean sendAsHtml)
    {
        this.subjectTemplate = subjectTemplate;
        this.contentTemplate = contentTemplate;
        this.sendAsHtml = sendAsHtml;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SelfServiceEmailConfig other = (SelfServiceEmailConfig) obj;
        // Templates are compared with StringUtil.areEqual, and the HTML flag is compared directly.
        return StringUtil.areEqual(subjectTemplate, other.subjectTemplate) &&
                StringUtil.areEqual(contentTemplate, other.contentTemplate) &&
                (sendAsHtml == other.sendAsHtml);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts null templates. Because the fields are public and mutable, changing
        // one after the object is placed in a hash set or map changes its hash, so it can no
        // longer be found there.
        return Objects.hash(subjectTemplate, contentTemplate, sendAsHtml);
    }


}
