/*
 * Applies an import's accumulated changes inside one shared context: first goal deletions, target
 * updates and additions, then group removals and additions, and finally a single saveChanges with
 * an audit entry tied to it. Two maps of active entities are loaded up front and kept current
 * while saving. Because of this, the group steps see goals created in the same run and skip groups
 * already removed with their goal. A lock timeout becomes CsvImportDatabaseLockException; any
 * other failure becomes CsvPersistenceException.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvImportDatabaseLockException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvPersistenceException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupRow;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.repositories.ReviewGoalRepository;
import com.albenex.pss.manager.repositories.ReviewGroupRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import jakarta.persistence.LockTimeoutException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class ImportPersistenceServiceImpl implements ImportPersistenceService {

	private final EntityRepositoryFactory entityRepositoryFactory;
	private final AuditLogger auditLogger;
	/**
	 * Called when the audit entry is built, so the session is fetched at save time rather than at
	 * construction.
	 */
	private final Supplier<AuditSession> auditSessionSupplier;
	private final Log log;
	
	public ImportPersistenceServiceImpl(EntityRepositoryFactory entityRepositoryFactory, AuditLogger auditLogger,
			Supplier<AuditSession> auditSessionSupplier, FactoriesConfiguration.LogFactory logFactory) {
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.auditLogger = auditLogger;
		this.auditSessionSupplier = auditSessionSupplier;
		this.log = logFactory.create(ImportPersistenceServiceImpl.class);
	}

	/**
	 * Saves the imported goals and groups and writes an audit log entry once the changes are saved.
	 * Removed goals are deleted together with the groups attached to them, updated goals get their
	 * new target, and added goals and groups are created.
	 */
	@Override
	public void saveAndAudit(GoalAccumulator goalAccumulator, GroupAccumulator groupAccumulator) {
	// A writable shared context, unlike the read-only one used while parsing; entity changes made
	// below are held in it until saveChanges.
	try (var sharedContextFactory = entityRepositoryFactory.toFactoryWithSharedContext();
			ReviewGoalRepository goalRepo = sharedContextFactory.create(ReviewGoalRepository.class);
			ReviewGroupRepository groupRepo = sharedContextFactory.create(ReviewGroupRepository.class);
			PssUserAndGroupRepository userOrGroupRepo = sharedContextFactory.create(PssUserAndGroupRepository.class)) {
			//Using HashMaps as the maps are modified while saving
			HashMap<String, ReviewGoal> activeGoalsByName = goalRepo.findAll(false, true).stream()
	                .collect(Collectors.toMap(
	                        ReviewGoal::getName,
	                        goal -> goal,
	                        (a, b) -> a,
	                        HashMap::new
	                ));
			// Groups are keyed by their GroupRow form, so accumulator rows find their entities by
			// equality; as with goals above, the first of any duplicate keys wins.
			HashMap<GroupRow, ReviewGroup> activeGroupsByRow = groupRepo.findAll(false, true).stream()
	                 .collect(Collectors.toMap(
	                     GroupRow::fromEntity,
	                     group -> group,
	                     (a, b) -> a,
	                     HashMap::new
	             ));
			// Goals go first: this drops groups of deleted goals from activeGroupsByRow and adds
			// new goals to activeGoalsByName, and saveGroups relies on both.
			saveGoals(goalAccumulator, goalRepo, activeGoalsByName, activeGroupsByRow);
			saveGroups(groupAccumulator, groupRepo, userOrGroupRepo, activeGroupsByRow, activeGoalsByName);
			// Registered before saveChanges, so the audit callback is tied to that save.
			sharedContextFactory.onSaveChanges(() -> auditLogForImport(goalAccumulator, groupAccumulator));
			sharedContextFactory.saveChanges();
		}
		//A lock timeout points to a concurrent import
		catch(LockTimeoutException e) {
			throw new CsvImportDatabaseLockException("Failed to save imported goals and groups, "
					+ "check for concurrent imports", e);

		}
		catch(Exception e) {
			// Also catches failures while closing the repositories and a non-numeric target.
			throw new CsvPersistenceException("Failed to save imported goals and groups", e);
		}
	}

	private void saveGoals(GoalAccumulator goalAccumulator, ReviewGoalRepository goalRepo, Map<String, ReviewGoal> activeGoalsByName,
			Map<GroupRow, ReviewGroup> activeGroupsByRow) {
		// These names are used twice: to pull goals out of activeGoalsByName, where unknown names
		// give null and are skipped, and to find every group row that names one of them.
		Set<String> removedGoalNames = goalAccumulator.getRemovedGoalNames();
		// Update state is managed in context, saveChanges not needed
		//Delete the goals, then the groups associated with that goal
		removedGoalNames.stream()
        	.map(activeGoalsByName::remove)
        	.filter(Objects::nonNull)
        	.forEach(goal -> goal.setDeleted(true));
		//Uses entry set, so stream operation on values can be avoided
		activeGroupsByRow.entrySet().removeIf(entry -> {
			// Groups of other goals stay; matching ones are flagged deleted and taken out of the
			// map, so a later removal of the same row finds nothing.
			if(!removedGoalNames.contains(entry.getKey().getGoal())) {
	        	return false;
	        }
			entry.getValue().setDeleted(true);
			return true;
		});
		//Update the max value for the target
		goalAccumulator.getUpdatedGoals().forEach(row -> {
			// Names that are not active, including goals deleted just above, are skipped.
			ReviewGoal goal = activeGoalsByName.get(row.getName());
		    if(goal != null) {
		        // The target text is parsed here, e.g. "10" becomes 10; text that is not a number
		        // throws.
		        goal.setTarget(Integer.parseInt(row.getTarget()));
		    }
		});
		// Added goals: build entities, save, add to map
		goalAccumulator.getAddedGoals().stream()
		   .map(ImportPersistenceServiceImpl::buildGoal)
		   .forEach(goal -> {
		        // Mapping each new goal by name lets saveGroups attach groups to goals created in
		        // this same import.
		        goalRepo.save(goal);
		        activeGoalsByName.put(goal.getName(), goal);
		   });
	}

	private void saveGroups(GroupAccumulator groupAccumulator, ReviewGroupRepository groupRepo,
			PssUserAndGroupRepository userOrGroupRepo, Map<GroupRow, ReviewGroup> activeGroupsByRow, 
			Map<String, ReviewGoal> activeGoalsByName) {

		// Removal
		groupAccumulator.getRemovedFromGoal().values().stream()
		    .flatMap(Set::stream)
		    .map(activeGroupsByRow::remove)
		    .filter(Objects::nonNull)
		    .forEach(group -> group.setDeleted(true));

		// Addition
		groupAccumulator.getAddedToGoal().values().stream()
		    .flatMap(Set::stream)
		    .forEach(row -> {
		    	// One principal lookup per added row; the row's name is then replaced by the
		    	// stored username, and the group is linked to the goal the row names, which may be
		    	// one saveGoals just added.
		    	PssUserOrGroup userOrGroup = userOrGroupRepo.findByName(row.getName(), false);
	            row.setName(userOrGroup.getUsername());
		        ReviewGoal goal = activeGoalsByName.get(row.getGoal());
		        groupRepo.save(buildGroup(goal, userOrGroup));
		    });
	}
		private static ReviewGoal buildGoal(GoalRow goalRow) {
		    ReviewGoal entity = new ReviewGoal();
		    entity.setName(goalRow.getName());
		    entity.setTarget(Integer.parseInt(goalRow.getTarget()));
		    return entity;
		}
		private static ReviewGroup buildGroup(ReviewGoal goal, PssUserOrGroup userOrGroup) {
		    ReviewGroup entity = new ReviewGroup();
		    entity.setUser(userOrGroup);
		    entity.setReviewGoal(goal);
		    return entity;
		}

		/**
		 * Counts are the sizes of the accumulator collections, e.g. 2 added, 1 updated and none
		 * removed give "[Created: 2, Updated: 1, Deleted: 0]".
		 */
		private void auditLogForImport(GoalAccumulator goalAccumulator, GroupAccumulator groupAccumulator) {
			String goalLogMessage = Stream.of("[", "Created: ", goalAccumulator.getAddedGoals().size(), ", ",
					"Updated: ", goalAccumulator.getUpdatedGoals().size(), ", ",
					"Deleted: ", goalAccumulator.getRemovedGoals().size(), "]").map(String::valueOf).collect(Collectors.joining());
			// Group counts are summed over all goals, e.g. two rows added to one goal and one to
			// another, with no removals, give "[Added: 3, Removed: 0]".
			String groupLogMessage = Stream.of("[", "Added: ", countRows(groupAccumulator.getAddedToGoal()), ", ",
					"Removed: ", countRows(groupAccumulator.getRemovedFromGoal()), "]").map(String::valueOf).collect(Collectors.joining());

			auditLogger.log(auditEntryBuilder(), AuditTemplateType.RECORDING_REVIEW_GROUP_IMPORT, goalLogMessage, groupLogMessage);
		}
		/**
		 * Adds up the set sizes across goals; an empty map gives 0.
		 */
		private static int countRows(Map<String, Set<GroupRow>> rowsByGoal) {
			return rowsByGoal.values().stream()
					.mapToInt(Set::size)
					.sum();
		}

		/**
		 * A new builder for each entry, seeded with whatever session the supplier returns at that
		 * moment.
		 */
		private AuditEntryBuilder auditEntryBuilder() {
			return AuditEntryBuilder.create(auditSessionSupplier.get());
		}
}
