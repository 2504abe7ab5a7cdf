package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.audit.savedsearch.SavedSearchAuditTemplateTypes;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.SavedSearch;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.SavedSearchRepository;
import com.albenex.pss.manager.webserver.api.dto.FieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.FilterAdto;
import com.albenex.pss.manager.webserver.api.dto.SavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.SavedSearchCategoryAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Base for the saved-search endpoints of one entity type. Each search has a global positionInList
 * across all categories; the methods here keep those positions dense from 0 in list order.
 */
public abstract class SavedSearchResource<T extends SavedSearch<F>, U extends SavedSearchAdto<G, F>, F extends FilterAdto, C extends SavedSearchCategoryAdto<U>, G extends FieldPermGroupAdto>
		extends PssSubResource {

	private final AuditLogger auditLogger;
	private final EntityRepositoryFactory entityRepositoryFactory;

	protected SavedSearchResource(AuditLogger auditLogger, EntityRepositoryFactory entityRepositoryFactory, PssResourceContext pssResourceContext) {
		super(pssResourceContext);
		this.auditLogger = auditLogger;
		this.entityRepositoryFactory = entityRepositoryFactory;
	}

	AuditLogger getAuditLogger() {
		return auditLogger;
	}

	abstract T createSavedSearchInstance();

	abstract U createSavedSearchAdtoInstance();

	abstract C createSavedSearchCategoryAdtoInstance();

	abstract G createFieldPermGroupAdtoInstance(CustomField.FieldPermGroup permissionGroup);

	abstract SavedSearchAuditTemplateTypes getAuditTemplateTypes();

	abstract PssPermission getEditPermission();

	abstract Class<? extends SavedSearchRepository<T>> getEntityRepositoryClass();

	List<G> getPermissionGroups() {
		return CollectionUtil.list(CustomField.FieldPermGroup.values()).stream()
				.map(this::createFieldPermGroupAdtoInstance)
				.toList();
	}

	List<C> getCategorisedSavedSearches(Boolean editAll) {
		List<T> savedSearches;
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.createReadOnly(getEntityRepositoryClass())) {
			savedSearches = repo.getAll();
			// A null or false editAll, or a caller without the edit permission, sees only public
			// searches and those whose group view permission they hold.
			if (editAll == null || !editAll || !hasEditPermission()) {
				savedSearches = filterOutSavedSearchesWithoutEditPermission(savedSearches);
			}
		}
		return mapSavedSearchesToCategoryAdtos(savedSearches);
	}

	private boolean hasEditPermission() {
		return hasPermission(getEditPermission());
	}

	public void reorderCategories(List<C> newOrder) {
		if (newOrder == null) {
			throw noData();
		}
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.create(getEntityRepositoryClass())) {
			// Positions restart at 0 and run across categories in the order given, e.g. two
			// categories of 3 and 2 searches get 0 to 2 and 3 to 4. Categories missing from
			// newOrder keep their old positions.
			int globalPos = 0;
			for (C category : newOrder) {
				List<T> savedSearches = repo.getAllFromCategory(category.getName());
				for (T search : savedSearches) {
					search.setPositionInList(globalPos++);
				}
			}
			repo.commit();
		}
	}

	U getSavedSearch(long searchId) {
		T savedSearch;
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.createReadOnly(getEntityRepositoryClass())) {
			savedSearch = repo.get(searchId);
			if (savedSearch == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
		}
		return createSavedSearchAdtoInstance(savedSearch);
	}

	U createSavedSearch(U savedSearchDto) {
		if (savedSearchDto == null) {
			throw noData();
		}
		T savedSearch;
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.create(getEntityRepositoryClass())) {
			savedSearch = createSavedSearchFromAdto(savedSearchDto, repo);
		}

		// create audit
		this.getAuditLogger().log(new AuditEntryBuilder().withAuditSession(getAuditSession()),
				getAuditForAddedSearch(savedSearch));

		return createSavedSearchAdtoInstance(savedSearch);
	}

	U editSavedSearch(long searchId, U savedSearchDto) {
		T savedSearch;
		U before;
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.create(getEntityRepositoryClass())) {
			// The null check runs inside the repository block, so the repository is closed before
			// the error leaves.
			if (savedSearchDto == null) {
				throw noData();
			}
			savedSearch = repo.get(searchId);
			if (savedSearch == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			// The before snapshot is taken prior to any setter so the audit can diff against it.
			before = createSavedSearchAdtoInstance(savedSearch);
			CustomField.FieldPermGroup group = savedSearchDto.getPermissionGroup() == null
					? savedSearch.getPermissionGroup()
					: CustomField.FieldPermGroup.fromOrdinal(savedSearchDto.getPermissionGroup().getId());
			if (group == null) {
				throw badRequest("Permission group does not exist");
			}
			for (T other : repo.getAll()) {
				if (other != savedSearch && other.getName() != null && other.getName().equalsIgnoreCase(savedSearchDto.getName())) {
					throw badRequest("Error. A saved search with the same name already exists: " + savedSearchDto.getName());
				}
			}
			savedSearch.setName(savedSearchDto.getName());
			savedSearch.setPermissionGroup(group);
			savedSearch.setFilter(savedSearchDto.getFilter());
			if (!StringUtil.areEqual(savedSearch.getCategory(), savedSearchDto.getCategory())
					|| savedSearch.getPositionInList() != savedSearchDto.getPositionInList()) {
				// The move runs only when category or position changed; it opens its own
				// repository.
				moveTo(savedSearch, savedSearchDto.getCategory(), savedSearchDto.getPositionInList());
			}
			repo.commit();
		}
		// The after snapshot and the audit are made only once the commit has succeeded.
		U after = createSavedSearchAdtoInstance(savedSearch);

		// create audit
		createEditAudit(before, after);
		return after;
	}

	void deleteSavedSearch(long searchId) {
		T savedSearch;
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.create(getEntityRepositoryClass())) {
			savedSearch = repo.get(searchId);
			if (savedSearch == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			// fix the position in list values
			List<T> savedSearches = repo.getAll();
			// The deleted search's index in the full list is used so that every later search
			// shifts up by one, e.g. deleting index 2 of 5 renumbers the old 3 and 4 to 2 and 3.
			int idx = savedSearches.indexOf(savedSearch);
			savedSearches.remove(idx);
			repo.delete(savedSearch);

			for (int i = idx; i < savedSearches.size(); i++) {
				savedSearches.get(i).setPositionInList(i);
			}
			repo.commit();
		}
		// create delete audit
		createDeleteAudit(savedSearch);
	}

	T createSavedSearchFromAdto(U savedSearchDto, SavedSearchRepository<T> repo) {
		T savedSearch = createSavedSearchInstance();

		updateFromAdto(savedSearch, savedSearchDto);

		int insertAt = 0;
		List<T> savedSearches = repo.getAll();
		// The name uniqueness check is case-insensitive and is skipped when the list is empty.
		if (savedSearches.isEmpty()) {
			// first search in list
			savedSearch.setPositionInList(insertAt);
		} else {
			// check if search with that name already exists
			T searchByName = savedSearches.stream()
					.filter(search -> savedSearchDto.getName().equalsIgnoreCase(search.getName())).findFirst()
					.orElse(null);
			if (searchByName != null) {
				throw badRequest("Error. A saved search with the same name already exists: " + savedSearchDto.getName());
			}

			// getEndOfCategory gives the last position of the category, or a negative value when
			// it has no searches. A new search goes right after that position; an unknown or empty
			// category goes at the start, any other new category at the very end.
			insertAt = repo.getEndOfCategory(savedSearch.getCategory());
			if (insertAt >= 0) {
				// put at end of category
				insertAt++;
			} else {
				// category does not exist
				insertAt = StringUtil.isEmpty(savedSearch.getCategory()) ? 0 : savedSearches.size();
			}
		}
		insertSavedSearch(savedSearches, savedSearch, insertAt);
		repo.save(savedSearch);
		// Only positions from the insert point onward are renumbered, since those before it are
		// unchanged.
		refreshPositionsInList(savedSearches, insertAt);

		repo.commit();

		return savedSearch;
	}

	List<T> filterOutSavedSearchesWithoutEditPermission(Collection<T> savedSearches) {
		return savedSearches.stream()
				.filter(s -> s.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC
						|| hasPermission(s.getPermissionGroup().viewPermission))
				.toList();
	}

	List<C> mapSavedSearchesToCategoryAdtos(Collection<T> savedSearches) {
		// LinkedListMultimap keeps first-seen key order, so categories come out in the order of
		// their first search in the list.
		Multimap<String, T> categorised = LinkedListMultimap.create();
		savedSearches.forEach(search -> categorised.put(search.getCategory(), search));
		return categorised.asMap().entrySet().stream().map(this::mapSavedSearchesEntryToCategoryAdto)
				.toList();
	}

	C mapSavedSearchesEntryToCategoryAdto(Map.Entry<String, Collection<T>> entry) {
		C categoryAdto = createSavedSearchCategoryAdtoInstance();
		categoryAdto.setName(entry.getKey());
		categoryAdto.setSearches(createSavedSearchAdtos(entry.getValue()));
		return categoryAdto;
	}

	/**
	 * Move a saved search to a new position. This will work even if changing
	 * categories matching the GUI behaviour.
	 *
	 * @param savedSearches The full list of saved searches.
	 * @param savedSearch   The saved search to move.
	 * @param newPos        The new position.
	 * @param changeCategory If true user moved the search into a new category
	 */
	void reorderSavedSearch(List<T> savedSearches, T savedSearch, int newPos, boolean changeCategory) {
		// move the saved search to newPos
		int idx = savedSearches.indexOf(savedSearch);
		// A position at or past the list size moves the search to the end, which puts it at the
		// end of the last category.
		if (newPos >= savedSearches.size()) {
			// move to end of last category
			savedSearches.remove(idx);
			savedSearches.add(savedSearch);
		} else if (newPos > idx) {
			// move down the list
			savedSearches.remove(idx);
			// Moving down across categories lands one slot earlier, because removing the item
			// shifts the target left; e.g. from 1 to 4 with changeCategory puts it at index 3.
			savedSearches.add(changeCategory ? newPos - 1 : newPos, savedSearch);
		} else {
			// move up the list
			savedSearches.add(newPos, savedSearch);
			// remove old one down the list
			savedSearches.remove(idx + 1);
		}

		// fix the position in list values
		AtomicInteger i = new AtomicInteger();
		// After the move every search is renumbered 0 to n-1.
		savedSearches.forEach(s -> s.setPositionInList(i.getAndIncrement()));
	}

	U createSavedSearchAdtoInstance(T savedSearch) {
		U adto = createSavedSearchAdtoInstance();
		adto.setId(savedSearch.getId());
		adto.setName(savedSearch.getName());
		adto.setCategory(savedSearch.getCategory());
		adto.setPermissionGroup(createFieldPermGroupAdtoInstance(savedSearch.getPermissionGroup()));
		adto.setPositionInList(savedSearch.getPositionInList());
		adto.setFilter(savedSearch.getFilter());
		return adto;
	}

	void updateFromAdto(T search, U adto) {
		search.setName(adto.getName());
		search.setCategory(adto.getCategory());
		if (adto.getPermissionGroup() != null) {
			// A null permission group leaves the instance's own default group in place.
			search.setPermissionGroup(CustomField.FieldPermGroup.fromOrdinal(adto.getPermissionGroup().getId()));
		}
		search.setPositionInList(adto.getPositionInList());
		search.setFilter(adto.getFilter());
	}

	List<U> createSavedSearchAdtos(Collection<T> savedSearches) {
		return savedSearches != null ? savedSearches.stream()
				.map(this::createSavedSearchAdtoInstance)
				.toList() : new ArrayList<>();
	}

	void insertSavedSearch(List<T> savedSearches, T savedSearch, int insertAt) {
		// An out-of-range index appends rather than throwing.
		if (insertAt > savedSearches.size()) {
			savedSearches.add(savedSearch);
		} else {
			savedSearches.add(insertAt, savedSearch);
		}
	}

	void refreshPositionsInList(List<T> savedSearches, int fromPosition) {
		for (int i = fromPosition; i < savedSearches.size(); i++) {
			savedSearches.get(i).setPositionInList(i);
		}
	}

	/**
	 * Move a saved search to a new position. This will work even if changing
	 * categories matching the GUI behaviour.
	 *
	 * @param savedSearch The saved search to move.
	 * @param newCategory New category it should be in.
	 * @param newPos The new position it should be.
	 */
	void moveTo(T savedSearch, String newCategory, int newPos) {
		try (SavedSearchRepository<T> repo = entityRepositoryFactory.create(getEntityRepositoryClass())) {
			List<T> savedSearches = repo.getAll();
			// current category and position of the saved search
			String oldCategory = savedSearch.getCategory();
			int curPos = savedSearch.getPositionInList();
			// we need to check for the following scenarios:
			// changing category to first... if first, and the new position is at the
			// first position in the new category do nothing
			// if last, and the new position is at the last position in the new category
			// do nothing. Unless the requested pos is out side of the current category
			// in which case then we move to end of last category.
			int startOfCategoryPos = repo.getStartOfCategory(newCategory);
			int endOfCategoryPos = repo.getEndOfCategory(newCategory);
			boolean changeCategory = !StringUtil.areEqual(oldCategory, newCategory);
			// update category with new value
			savedSearch.setCategory(newCategory);
			// A category change is skipped when the search is moved one step across a category
			// edge, to the new category's first or last slot, because that position already places
			// it in the new category. Any change within the same category always reorders.
			if ( !changeCategory ||
					(curPos + 1 != newPos || newPos != startOfCategoryPos) &&
					(curPos - 1 != newPos || newPos != endOfCategoryPos)) {

				reorderSavedSearch(savedSearches, savedSearch, newPos, changeCategory);
			}
			repo.commit();
		}
	}

	/**
	 * Finds the differences between one saved search (the "before" version) and
	 * another (the "after" version).
	 *
	 * @param before The "before" version of the saved search.
	 * @param after  The "after" version of the saved search.
	 * @return A list of the changes.
	 */
	List<AuditChange> findEditDifferences(U before, U after) {
		List<AuditChange> changes = new ArrayList<>();
		if (!StringUtil.areEqual(before.getName(), after.getName())) {
			changes.add(new AuditChange("name", before.getName(), after.getName()));
		}

		if (!StringUtil.areEqual(before.getCategory(), after.getCategory())) {
			changes.add(new AuditChange("category", before.getCategory(), after.getCategory()));
		}

		if (!ObjectUtil.areEqual(before.getPermissionGroup(), after.getPermissionGroup())) {
			// Both groups are read by name here, so a null group on either side would throw.
			String beforePermissionGroup = before.getPermissionGroup().getName();
			String afterPermissionGroup = after.getPermissionGroup().getName();
			changes.add(new AuditChange("permissionGroup", beforePermissionGroup, afterPermissionGroup));
		}

		if (!ObjectUtil.areEqual(before.getFilter(), after.getFilter())) {
			String beforeFilter = this.getFilterAuditString(before.getFilter());
			String afterFilter = this.getFilterAuditString(after.getFilter());
			changes.add(new AuditChange("filter", beforeFilter, afterFilter));
		}

		return changes;
	}

	/**
	 * Creates audit object for a newly added search.
	 *
	 * @param search The search that was added.
	 * @return The audit object.
	 */
	AuditTemplateTypeWithArgs getAuditForAddedSearch(T search) {
		boolean hasCategory = false;
		boolean hasFilter = false;

		ArrayList<Object> args = new ArrayList<>();
		args.add(search.getName());

		if (!StringUtil.isEmpty(search.getCategory())) {
			hasCategory = true;
			args.add(search.getCategory());
		}

		String filterAudit = this.getFilterAuditString(search.getFilter());

		if (!StringUtil.isEmpty(filterAudit)) {
			hasFilter = true;
			args.add(filterAudit);
		}

		return getTemplateType(args, hasCategory, hasFilter);
	}

	AuditTemplateTypeWithArgs getTemplateType(List<Object> args, boolean hasCategory, boolean hasFilter) {
		SavedSearchAuditTemplateTypes auditTemplateTypes = getAuditTemplateTypes();
		AuditTemplateType templateType;
		if (hasCategory) {
			templateType = hasFilter ? auditTemplateTypes.getAddInCategoryWithFilters() : auditTemplateTypes.getAddInCategory();
		} else {
			if (hasFilter) {
				templateType = auditTemplateTypes.getAddWithFilters();
			} else {
				templateType = auditTemplateTypes.getAdd();
			}
		}

		return new AuditTemplateTypeWithArgs(templateType, args);
	}

	/**
	 * Create audit for deleted saved search.
	 *
	 * @param search The deleted search.
	 */
	void createDeleteAudit(T search) {
		SavedSearchAuditTemplateTypes auditTemplateTypes = getAuditTemplateTypes();
		this.getAuditLogger().log(new AuditEntryBuilder().withAuditSession(getAuditSession()),
				auditTemplateTypes.getDelete(), search.getName());
	}

	/**
	 * <p>
	 * Create edit audit entry for a saved search. The {@code before} and
	 * {@code after} parameters must be the same saved search before and after the
	 * editing process.
	 * </p>
	 *
	 * <p>
	 * For the audit we only show the changes made to the saved search rather than
	 * copying the entire object. We do this by identifying the properties that have
	 * changed.
	 * </p>
	 *
	 * @param before The saved search before it was edited.
	 * @param after  The saved search after it was edited.
	 */
	void createEditAudit(U before, U after) {
		List<AuditChange> changes = findEditDifferences(before, after);

		if (!changes.isEmpty()) {
			SavedSearchAuditTemplateTypes auditTemplateTypes = getAuditTemplateTypes();
			String changeList = changes.stream().map(this::formAuditString)
					.collect(Collectors.joining(", "));

			this.getAuditLogger().log(new AuditEntryBuilder().withAuditSession(getAuditSession()), auditTemplateTypes.getEdit(),
					before.getName(), changeList);
		}
	}

	String formAuditString(AuditChange c) {
		// A null old value is shown as "set" rather than "changed FROM", e.g. 'category' set TO
		// [Main].
		return String.format("'%s' %s TO [%s]", c.what, c.from != null ? "changed FROM [" + c.from + "]" : "set", c.to);
	}

	abstract String getFilterAuditString(F filter);

	/**
	 * Holds the details of an audit change.
	 */
	record AuditChange(String what, String from, String to) {
	}
}
