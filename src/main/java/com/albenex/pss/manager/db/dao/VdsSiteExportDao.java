package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Data access for the exports requested from remote sites: metadata fetches and footage
 * uploads.
 */
public class VdsSiteExportDao extends DAO<VdsSiteExport> {

	public VdsSiteExportDao(DataSourceIdentity identity) {
		super(VdsSiteExport.class, identity);
	}

	public void add(VdsSiteExport siteExport) {
		save(siteExport);
	}

	/**
	 * The export with the given signatures, of the given site when one is given; a null signature
	 * is not matched on. The newest one if there are several.
	 */
	public VdsSiteExport findVdsSiteExport(VdsSiteAccount site, String vaultExportSignature, String siteExportSignature) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			if (site != null) {
				predicates.add(builder.equal(root.get("site"), site));
			}
			if (vaultExportSignature != null) {
				predicates.add(builder.equal(root.get("signature"), vaultExportSignature));
			}
			if (siteExportSignature != null) {
				predicates.add(builder.equal(root.get("siteExportSignature"), siteExportSignature));
			}
			criteriaQuery.orderBy(builder.desc(root.get("id")));
		}), 1);
	}

	/**
	 * The metadata fetch from the site, full or incremental as asked, that has not reached an end
	 * state yet; null when there is none.
	 */
	public VdsSiteExport findPendingMetadata(VdsSiteAccount siteAccount, boolean incremental) {
		List<VdsSiteExport> exports = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("site"), siteAccount));
			predicates.add(builder.equal(root.get("exportProfileType"), ExportProfileType.META_DATA_UPLOAD));
			predicates.add(builder.equal(root.get("incremental"), incremental));
			criteriaQuery.orderBy(builder.desc(root.get("id")));
		}));
		return exports.stream().filter(export -> !export.getState().isEndState()).findFirst().orElse(null);
	}

	/**
	 * The newest footage upload of the video file from a site that is not deleted; null when
	 * there is none.
	 */
	public VdsSiteExport findValidFootageUpload(VideoFile videoFile) {
		List<VdsSiteExport> exports = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("videoFile"), videoFile));
			predicates.add(builder.equal(root.get("exportProfileType"), ExportProfileType.FOOTAGE_UPLOAD));
			criteriaQuery.orderBy(builder.desc(root.get("id")));
		}));
		return exports.stream().filter(export -> export.getSite() != null && !export.getSite().isDeleted()).findFirst().orElse(null);
	}

	/** How long an export that reached its end state is kept. (The tree gives no setting for it.) */
	static final long EXPIRY_MILLIS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Deletes the exports that reached their end state more than EXPIRY_MILLIS ago, except the
	 * completed footage uploads, which findValidFootageUpload still reads. Gives the number deleted.
	 */
	public int cleanupExpiredExports() {
		Date expiredBefore = new Date(DateUtil.getNow().getTime() - EXPIRY_MILLIS);
		List<VdsSiteExport> expired = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get("state").in(VdsSiteExport.VdsSiteExportState.COMPLETE, VdsSiteExport.VdsSiteExportState.FAILED,
					VdsSiteExport.VdsSiteExportState.CANCELLED));
			predicates.add(builder.lessThan(root.<Date>get("completionTimeStamp"), expiredBefore));
		}));
		expired.removeIf(export -> export.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD
				&& export.getState() == VdsSiteExport.VdsSiteExportState.COMPLETE);
		delete(expired);
		return expired.size();
	}
}
