/*
 * JPA entity for a language pack: a locale code and a display name, both stored as CLOBs and
 * marked not null, plus an enabled flag, raw YAML bytes and an optional help file. The mapping is
 * declared through annotations on the getters.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.AttachedFile;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;

@Entity
public class LanguagePack extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private String localeCode;
    private String displayName;
    private boolean enabled;
    private byte[] yaml;
    private AttachedFile helpFile;

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that changes it alters the
     * entity's state.
     */
    public byte[] getYaml() {
        return yaml;
    }

    public void setYaml(byte[] yaml) {
        this.yaml = yaml;
    }

    /**
     * Each pack links to at most one AttachedFile through the attached_file_id foreign key column.
     */
    @OneToOne
    @JoinColumn(name = "attached_file_id")
    public AttachedFile getHelpFile() {
        return helpFile;
    }

    public void setHelpFile(AttachedFile helpFile) {
        this.helpFile = helpFile;
    }

}
