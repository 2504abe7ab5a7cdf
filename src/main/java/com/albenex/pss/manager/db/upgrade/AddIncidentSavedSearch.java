/*
 * Adds the incident_saved_search object and makes no other schema change.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddIncidentSavedSearch extends AbstractUpgrader {
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("incident_saved_search");
  }
}
