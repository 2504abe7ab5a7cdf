/*
 * Repository for custom fields that adds a find taking active and visible flags together with a
 * CustomFieldFamily.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;

import java.util.List;

public interface CustomFieldRepository extends EntityRepository<CustomField> {
  List<CustomField> find(boolean active, boolean visible, CustomFieldFamily customFieldFamily);
}
