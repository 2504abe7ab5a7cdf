/*
 * Looks up language packs by locale code or by attached help file, and lists packs that have a
 * help file, optionally only the enabled ones.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.LanguagePack_;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.CriteriaQuery;

import java.util.List;
import java.util.Locale;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class LanguagePackDao extends DAO<LanguagePack> {
	public LanguagePackDao(DataSourceIdentity identity) {
		super(LanguagePack.class, identity);
	}
	public LanguagePack getForLocale(Locale l) {
		if (l == null) { return null; }
		// The Locale's toString form is matched exactly, e.g. Locale.UK gives "en_GB", so a pack
		// stored under another spelling is not found.
		return getForLocale(l.toString());
	}
	public LanguagePack getForLocale(String localeName) {
		// Null or empty names return null without running a query.
		if (StringUtil.isEmpty(localeName)) {
			return null;
		}
		JpaCriteriaQuery<LanguagePack> criteriaQuery = buildCriteriaQuery((cb, query, root, details) -> {
			details.add(cb.equal(root.get(LanguagePack_.localeCode), localeName));
		});
		
		return findUniqueByCriteria(criteriaQuery);
	}
	public List<LanguagePack> getAllWithHelp(boolean onlyEnabled) {
		JpaCriteriaQuery<LanguagePack> criteriaQuery = buildCriteriaQuery((cb, query, root, details) -> {
			// Packs without a help file are left out; with onlyEnabled false, disabled packs are
			// returned too.
			details.add(cb.isNotNull(root.get(LanguagePack_.helpFile)));
			if (onlyEnabled) {
				details.add(cb.isTrue(root.get(LanguagePack_.enabled)));
			}
		});
		return getList(criteriaQuery);
	}
	public LanguagePack findByHelpFile(AttachedFile attachedFile) {
		CriteriaQuery<LanguagePack> criteria = buildCriteriaQuery((cb, query, root, details) -> {
			// Compares the helpFile association itself with the given file, so this finds the pack
			// that owns that attachment.
			details.add(cb.equal(root.get(LanguagePack_.helpFile), attachedFile));
		});
		return getUniqueByCriteriaQuery(criteria);
	}
}
