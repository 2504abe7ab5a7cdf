/*
 * Manages review goals: it reads them with their review group counts, creates and updates them
 * after validating the incoming data, and soft-deletes them along with their groups. Each
 * operation opens its own repository from the factory in a try-with-resources block, read-only for
 * lookups and writable for changes, so no repository is held between calls. Writes call
 * saveChanges and then re-read the goal through getGoal. The returned data therefore comes from a
 * fresh read-only repository and includes the group count. All results pass through one mapper
 * that also fills the summary.
 */
package com.albenex.pss.manager.logic.recordingreview.goals;

import com.albenex.pss.manager.db.dao.ReviewGoalDao;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewGoalRepository;
import com.albenex.pss.manager.webserver.api.dto.ReviewGoalAdto;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ReviewGoalsServiceImpl implements ReviewGoalsService {

	/**
	 * Upper bound checked in validateReviewGoalAdto; the rejection message there spells out the
	 * same 255, so both must change together.
	 */
	public static final int MAX_GOAL_NAME_LENGTH = 255;

	private final Log log;
	private final EntityRepositoryFactory entityRepositoryFactory;

	public ReviewGoalsServiceImpl(FactoriesConfiguration.LogFactory logFactory, EntityRepositoryFactory entityRepositoryFactory) {
		this.log = logFactory.create(ReviewGoalsServiceImpl.class);
		this.entityRepositoryFactory = entityRepositoryFactory;
	}

	@Override
	public List<ReviewGoalAdto> getGoals() {
		log.trace("Getting goals");
		try (ReviewGoalRepository reviewGoalRepository =
				entityRepositoryFactory.createReadOnly(ReviewGoalRepository.class)) {
			return reviewGoalRepository.findAllWithCounts(false).stream()
					.map(this::convertEntityToAdto)
					.toList();
		}
	}

	@Override
	public ReviewGoal getGoalEntity(long id) {
		log.trace("Getting goal entity %s", id);
		return getGoalBase(id);
	}
	
	@Override
	public ReviewGoalDao.ReviewGoalWithGroupCount getGoalEntityWithCount(long id) {
		log.trace("Getting goal entity %s", id);
		return getGoalWithCountBase(id);
	}

	@Override
	public ReviewGoalAdto getGoal(long id) {
		log.trace("Getting goal %s", id);
		ReviewGoalDao.ReviewGoalWithGroupCount entity = getGoalEntityWithCount(id);
		// An unknown id gives null rather than an exception; createGoal and updateGoal pass this
		// result straight back to their callers.
		if (entity == null) {
			return null;
		}
		return convertEntityToAdto(entity);
	}

	@Override
	public ReviewGoalAdto createGoal(ReviewGoalAdto goalAdto) throws ReviewGoalUpdateException {
		log.trace("Creating goal: %s", goalAdto);
		// Validation runs before the id check, so a null body fails with "missing data" rather
		// than a NullPointerException on goalAdto.id.
		validateReviewGoalAdto(goalAdto);
		if (goalAdto.id != null) {
			throw new ReviewGoalUpdateException("cannot create goal with an id");
		}
		try (ReviewGoalRepository reviewGoalRepository = entityRepositoryFactory.create(ReviewGoalRepository.class)) {
			ReviewGoal entity = new ReviewGoal();
			entity.setName(goalAdto.name);
			entity.setTarget(goalAdto.target);
			reviewGoalRepository.save(entity);
			reviewGoalRepository.saveChanges();
			// The id assigned by save is read only after saveChanges, and the goal is re-read so
			// the result carries its group count.
			return getGoal(entity.getId());
		}
	}

	@Override
	public ReviewGoalAdto updateGoal(long goalId, ReviewGoalAdto goalAdto) throws ReviewGoalUpdateException {
		log.trace("Updating goal: %s", goalAdto);
		validateReviewGoalAdto(goalAdto);
		if (goalAdto.id == null) {
			throw new ReviewGoalUpdateException("missing id for update");
		}
		// The boxed body id is unboxed for the comparison, which the null check above makes
		// possible; for example, path id 5 with body id 6 is rejected.
		if (goalId != goalAdto.id) {
			throw new ReviewGoalUpdateException("path id mismatch with data id");
		}
		try (ReviewGoalRepository reviewGoalRepository = entityRepositoryFactory.create(ReviewGoalRepository.class)) {
			ReviewGoal entity = reviewGoalRepository.find(goalAdto.id);
			// Unlike deleteGoal, an unknown id returns null instead of throwing; saveChanges is
			// still called on this path.
			if (entity == null) {
				reviewGoalRepository.saveChanges();
				return null;
			}
			entity.setName(goalAdto.name);
			entity.setTarget(goalAdto.target);
			reviewGoalRepository.saveChanges();
			return getGoal(entity.getId());
		}
	}

	@Override
	public void deleteGoal(long goalId) throws ReviewGoalDeleteException {
		log.trace("Deleting goal: %s", goalId);
		try (ReviewGoalRepository reviewGoalRepository = entityRepositoryFactory.create(ReviewGoalRepository.class)) {
			ReviewGoal entity = reviewGoalRepository.find(goalId);
			if (entity == null) {
				reviewGoalRepository.saveChanges();
				throw new ReviewGoalDeleteException("not found");
			}
			// Deletion only sets flags on entities loaded from this repository, so the saveChanges
			// call after it is what persists them.
			deleteGoalAndCascade(entity);
			reviewGoalRepository.saveChanges();
		}
	}

	/**
	 * Marks the goal as deleted, then marks each of its groups not already marked; a null or empty
	 * group set leaves only the goal flagged.
	 */
	private void deleteGoalAndCascade(ReviewGoal reviewGoal) {
		reviewGoal.setDeleted(true);
		Set<ReviewGroup> groups = reviewGoal.getReviewGroups();
		if (CollectionUtil.isEmpty(groups)) {
			return;
		}
		groups.stream()
				.filter(group -> !group.isDeleted())
				.forEach(group -> group.setDeleted(true));
	}

	private ReviewGoal getGoalBase(long id) {
		try (ReviewGoalRepository reviewGoalRepository =
				entityRepositoryFactory.createReadOnly(ReviewGoalRepository.class)) {
			return reviewGoalRepository.find(id);
		}
	}
	
	private ReviewGoalDao.ReviewGoalWithGroupCount getGoalWithCountBase(long id) {
		try (ReviewGoalRepository reviewGoalRepository =
				entityRepositoryFactory.createReadOnly(ReviewGoalRepository.class)) {
			return reviewGoalRepository.findWithCount(id);
		}
	}

	/**
	 * Copies id, name and target from the wrapped goal and the group count into a new summary,
	 * which is always created.
	 */
	private ReviewGoalAdto convertEntityToAdto(ReviewGoalDao.ReviewGoalWithGroupCount entity) {
		ReviewGoalAdto adto = new ReviewGoalAdto();
		adto.id = entity.reviewGoal().getId();
		adto.name = entity.reviewGoal().getName();
		adto.target = entity.reviewGoal().getTarget();
		adto.summary = new ReviewGoalAdto.ReviewGoalSummaryAdto();
		adto.summary.reviewGroupCount = entity.groupCount();
		return adto;
	}

	/**
	 * Rejects a null body, a blank name, a name longer than MAX_GOAL_NAME_LENGTH, and a target of
	 * zero or less; for example, a 256-character name or a target of 0 both fail. Only the first
	 * failing check is reported.
	 */
	private void validateReviewGoalAdto(ReviewGoalAdto adto) throws ReviewGoalUpdateException {
		if (adto == null) {
			throw new ReviewGoalUpdateException("missing data");
		}
		if (StringUtil.isBlank(adto.name)) {
			throw new ReviewGoalUpdateException("missing name");
		}
		if (adto.name.length() > MAX_GOAL_NAME_LENGTH) {
			throw new ReviewGoalUpdateException("name larger than maximum 255 chars");
		}
		if (adto.target <= 0) {
			throw new ReviewGoalUpdateException("invalid target");
		}
	}
}
