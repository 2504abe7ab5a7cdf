/*
 * Repository for basestations that adds a lookup by primitive long id, a list of non-local
 * basestations, and site information in a map keyed by Long.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.reports.devicefieldtrip.BasestationSiteInfo;

import java.util.List;
import java.util.Map;

public interface BasestationRepository extends EntityRepository<Basestation> {
  Basestation find(long basestationId);

  List<Basestation> findNonLocal();

  Map<Long, BasestationSiteInfo> getBasestationSiteInfoById();

}
