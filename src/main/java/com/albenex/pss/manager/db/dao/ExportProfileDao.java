package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access for the export profiles, with lookups by type, by offsite service and by the users
 * a profile's access control list admits.
 */
public class ExportProfileDao extends DAO<ExportProfile> {

	public ExportProfileDao() {
		super(ExportProfile.class);
	}

	public ExportProfile getById(Long id) {
		return get(id);
	}

	/**
	 * The first profile of the type; null when there is none.
	 */
	public ExportProfile getForType(ExportProfileType type) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("type"), type));
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}), 1);
	}

	/**
	 * The visible profiles, ordered by name. Unless ignoreAcl is set, a profile whose access
	 * control list is enabled is left out when neither the user nor one of the user's groups is
	 * on the list.
	 */
	public List<ExportProfile> getAvailable(boolean ignoreAcl, PssUserOrGroup user) {
		List<ExportProfile> profiles = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isTrue(root.<Boolean>get("visible")));
			criteriaQuery.orderBy(builder.asc(root.get("name")));
		}));
		if (!ignoreAcl) {
			Set<PssUserOrGroup> principals = new HashSet<>();
			if (user != null) {
				principals.add(user);
				if (user.getUserGroups() != null) {
					principals.addAll(user.getUserGroups());
				}
			}
			profiles.removeIf(profile -> profile.isAclEnabled()
					&& profile.getAccessControlList().stream().noneMatch(principals::contains));
		}
		return profiles;
	}

	public List<ExportProfile> findForServiceType(OffsiteServiceType serviceType) {
		return findForServiceType(serviceType, false);
	}

	/**
	 * The profiles that export to the offsite service; only the visible ones when visibleOnly is
	 * set.
	 */
	public List<ExportProfile> findForServiceType(OffsiteServiceType serviceType, boolean visibleOnly) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("offsiteServiceType"), serviceType));
			if (visibleOnly) {
				predicates.add(builder.isTrue(root.<Boolean>get("visible")));
			}
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}));
	}

	/**
	 * True when any profile tracks the export status of incident clips.
	 */
	public boolean existsClipTrackingExportProfile() {
		return countByCriteria((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isTrue(root.<Boolean>get("incidentClipExportTracking")));
		}) > 0;
	}
}
