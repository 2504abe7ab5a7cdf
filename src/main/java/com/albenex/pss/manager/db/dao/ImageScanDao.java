/*
 * Loads image scans through the shared DAO and picks the oldest scan still waiting to be
 * processed.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.manager.model.imageanalysis.ImageScan_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ImageScanDao extends DAO<ImageScan> {

    protected ImageScanDao() {
        super(ImageScan.class);
    }

    @Override
    public ImageScan get(Long id) {
        return super.get(id);
    }

  /**
   * Filters to PENDING, orders by createdAt ascending and asks for one row from offset 0, so the
   * earliest pending scan is returned, or null when none is pending.
   */
  public ImageScan getNextPending() {
    JpaCriteriaQuery<ImageScan> query = buildCriteriaQuery((b, cr, r, w) -> {
      w.add(b.equal(r.get(ImageScan_.imageScanState), ImageScan.ImageScanState.PENDING));
      cr.orderBy(b.asc(r.get("createdAt")));
    });
    List<ImageScan> results = findByCriteria(query, 1, 0);

    return results.isEmpty() ? null : results.getFirst();
  }
}
