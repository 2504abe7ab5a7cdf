package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.FilterAdto;

/**
 * Parent class for saved searches: these represent searches defined by the user through the GUI which can be re-executed.
 * They can apply to various entities.
 *
 * @param <T> Search filter
 */
public abstract class SavedSearch<T extends FilterAdto> extends SerializableHibernateEntity {

    private static final long serialVersionUID = 5928262156972359639L;

    /**
     * Implemented by each concrete saved-search entity, which decides how these values are stored.
     */
    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getCategory();

    public abstract void setCategory(String category);

    public abstract CustomField.FieldPermGroup getPermissionGroup();

    public abstract void setPermissionGroup(CustomField.FieldPermGroup permissionGroup);

    /**
     * Integer rather than int, so a search may have no position set.
     */
    public abstract Integer getPositionInList();

    public abstract void setPositionInList(Integer positionInList);

    /**
     * The filter type is fixed by the subclass through T, so callers get the matching FilterAdto
     * subtype without casting.
     */
    public abstract T getFilter();
    public abstract void setFilter(T filterAdto);
}
