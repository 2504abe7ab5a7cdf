/*
 * Defines what each saved-search DAO must supply for its entity type: lookup by id, a full
 * listing, and category queries for a start position, an end position and the members of a
 * category.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.hibernate.DAO;

import java.util.List;

public abstract class SavedSearchDao<E extends HibernateEntityBase> extends DAO<E> {

  SavedSearchDao(Class<E> claz, DataSourceIdentity dataSourceIdentity) {
    super(claz, dataSourceIdentity);
  }

  SavedSearchDao(Class<E> claz) {
    super(claz);
  }
  public abstract int getStartOfCategory(String category);
  public abstract int getEndOfCategory(String category);
  public abstract List<E> getAllFromCategory(String category);
  public abstract E get(long id);
  public abstract List<E> getAll();
}
