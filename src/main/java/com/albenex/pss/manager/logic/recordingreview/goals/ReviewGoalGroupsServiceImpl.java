/*
 * Implements CRUD for the groups in a review goal through ReviewGroupRepository. Reads use
 * read-only repositories and map each entity to a ReviewGroupAdto holding its id and converted
 * user. Create and update work in a writable repository, commit, and then re-read through getGroup
 * so the returned DTO reflects what was stored. Deletion only flags the entity. A missing group
 * gives null from getGroup and updateGroup, but an exception from deleteGroup.
 */
package com.albenex.pss.manager.logic.recordingreview.goals;

import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewGroupRepository;
import com.albenex.pss.manager.webserver.api.dto.ReviewGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Primary implementation of {@link ReviewGoalGroupsService}
 */
@Primary
@Service
public class ReviewGoalGroupsServiceImpl implements ReviewGoalGroupsService {
	
	private final Log log;
	
	/**
	 * Every method opens its own repository from this factory and closes it before returning, so
	 * no repository is held between calls.
	 */
	private final EntityRepositoryFactory entityRepositoryFactory;
	
	public ReviewGoalGroupsServiceImpl(final FactoriesConfiguration.LogFactory logFactory,
			final EntityRepositoryFactory entityRepositoryFactory) {
		this.log = logFactory.create(ReviewGoalGroupsServiceImpl.class);
		this.entityRepositoryFactory = entityRepositoryFactory;
	}
	
	@Override
	public List<ReviewGroupAdto> getGroups(final ReviewGoal reviewGoalEntity) {
		// A null goal fails at once with NullPointerException, before any logging or repository
		// access.
		Objects.requireNonNull(reviewGoalEntity, "reviewGoal cannot be null");
		
		log.trace("Getting groups for review goal %s [%s]", reviewGoalEntity.getName(), reviewGoalEntity.getId());
		
		// get groups for given review goal
		try (ReviewGroupRepository reviewGoalRepository = entityRepositoryFactory.createReadOnly(ReviewGroupRepository.class)) {
			// Each entity is mapped by convertEntityToAdto. toList returns an unmodifiable list.
			return reviewGoalRepository.findAllForGoal(reviewGoalEntity).stream()
					.map(this::convertEntityToAdto)
					.toList();
		}
	}

	@Override
	public ReviewGroupAdto getGroup(final ReviewGoal reviewGoalEntity, final long groupId) {
		Objects.requireNonNull(reviewGoalEntity, "reviewGoal cannot be null");
		
		log.trace("Getting group '%s' for review goal %s [%s]", groupId, reviewGoalEntity.getName(), reviewGoalEntity.getId());
		
		// get group within goal
		try (ReviewGroupRepository reviewGoalRepository = entityRepositoryFactory.createReadOnly(ReviewGroupRepository.class)) {
			final ReviewGroup group = reviewGoalRepository.find(reviewGoalEntity, groupId);
			// A missing group returns null rather than throwing, as the interface describes.
			if (group == null) {
				return null;
			}
			
			return convertEntityToAdto(group);
		}
	}
	
	@Override
	public ReviewGroupAdto createGroup(final ReviewGoal reviewGoalEntity, final PssUserOrGroup sanitisedUserOrGroup) {
		Objects.requireNonNull(reviewGoalEntity, "reviewGoal cannot be null");
		// Both arguments are checked before the repository is opened, so a null argument writes
		// nothing.
		Objects.requireNonNull(sanitisedUserOrGroup, "user or group cannot be null");
		
		log.trace("Creating group for goal %s [%s]: %s",
				reviewGoalEntity.getName(), reviewGoalEntity.getId(), sanitisedUserOrGroup);

		try (ReviewGroupRepository reviewGoalRepository = entityRepositoryFactory.create(ReviewGroupRepository.class)) {
			// The new entity gets only its user and goal. The id passed on below is read after
			// save and commit.
			final ReviewGroup entity = new ReviewGroup();
			entity.setUser(sanitisedUserOrGroup);
			entity.setReviewGoal(reviewGoalEntity);
			reviewGoalRepository.save(entity);
			reviewGoalRepository.commit();
			
			// The group is re-read in a new read-only repository after the commit, so the caller
			// gets the stored state rather than the in-memory entity.
			return getGroup(reviewGoalEntity, entity.getId());
		}
	}

	@Override
	public ReviewGroupAdto updateGroup(final ReviewGoal reviewGoalEntity, final long groupId, final PssUserOrGroup sanitisedUserOrGroup) {
		Objects.requireNonNull(reviewGoalEntity, "reviewGoal cannot be null");
		Objects.requireNonNull(sanitisedUserOrGroup, "sanitisedUserOrGroup cannot be null");
		
		log.trace("Updating group '%s' for goal %s [%s]: %s",
				groupId, reviewGoalEntity.getName(), reviewGoalEntity.getId(), sanitisedUserOrGroup);

		try (ReviewGroupRepository reviewGroupRepository = entityRepositoryFactory.create(ReviewGroupRepository.class)) {
			final ReviewGroup entity = reviewGroupRepository.find(reviewGoalEntity, groupId);
			if (entity == null) {
				// The not-found path still commits before returning null, so every exit from the
				// writable repository goes through commit.
				reviewGroupRepository.commit();
				return null;
			}
			
			// Only the user is replaced. The goal link and id stay as stored.
			entity.setUser(sanitisedUserOrGroup);
			reviewGroupRepository.commit();
			// Re-read after commit, as in createGroup.
			return getGroup(reviewGoalEntity, entity.getId());
		}
	}

	@Override
	public void deleteGroup(final ReviewGoal reviewGoalEntity, final long groupId) throws ReviewGroupDeleteException {
		Objects.requireNonNull(reviewGoalEntity, "reviewGoal cannot be null");
		
		log.trace("Deleting group '%s' for goal %s [%s]", groupId, reviewGoalEntity.getName(), reviewGoalEntity.getId());
		
		// get group within given goal
		try (ReviewGroupRepository reviewGroupRepository = entityRepositoryFactory.create(ReviewGroupRepository.class)) {
			final ReviewGroup entity = reviewGroupRepository.find(reviewGoalEntity, groupId);
			if (entity == null) {
				// Unlike getGroup and updateGroup, a missing group here raises an exception, and
				// this happens after the commit.
				reviewGroupRepository.commit();
				throw new ReviewGroupDeleteException("not found");
			}
			
			// mark as deleted
			entity.setDeleted(true);
			// Deletion is a flag set on the entity and then committed. The entity is not removed
			// through the repository.
			reviewGroupRepository.commit();
		}
	}
	
	private ReviewGroupAdto convertEntityToAdto(final ReviewGroup entity) {
		final ReviewGroupAdto adto = new ReviewGroupAdto();
		adto.id = entity.getId();
		// The user goes through UserNameAdto.convert, so the DTO carries that converted form
		// rather than the entity's user object.
		adto.reviewUserOrGroup = UserNameAdto.convert(entity.getUser());
		return adto;
	}
}
