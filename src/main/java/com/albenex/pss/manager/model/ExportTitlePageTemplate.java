/*
 * Title page setting of an export: a flag for whether the template is used, plus the template
 * text. It has a copy constructor, value-based equality and a JsonUserType subclass for
 * persistence.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class ExportTitlePageTemplate implements Serializable {

    private static final long serialVersionUID = 1321434553284308094L;

    public boolean useTemplateForTitlePage;
    public String titlePageTemplate;

    public ExportTitlePageTemplate() {

    }

    /**
     * A null source leaves the flag false and the text null.
     */
    public ExportTitlePageTemplate(ExportTitlePageTemplate tpt) {
        if (tpt != null) {
            this.useTemplateForTitlePage = tpt.useTemplateForTitlePage;
            this.titlePageTemplate = tpt.titlePageTemplate;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportTitlePageTemplate that = (ExportTitlePageTemplate)o;
        // Compares the same two fields that hashCode uses, so equal instances hash alike.
        return useTemplateForTitlePage == that.useTemplateForTitlePage && Objects.equals(titlePageTemplate, that.titlePageTemplate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(useTemplateForTitlePage, titlePageTemplate);
    }

    public static class ExportTitlePageTemplateUserType extends JsonUserType<ExportTitlePageTemplate> {

        public ExportTitlePageTemplateUserType() {
            super(ExportTitlePageTemplate.class);
        }
    }
}
