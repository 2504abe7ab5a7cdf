package com.albenex.pss.manager.logic.calipsa.polling;

import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;

import java.util.Date;

/**
 * Decides which redaction projects the status poller looks at. All limits are in seconds:
 * projects older than {@code maxAgeLimit} are no longer polled; a young project is due an update
 * once {@code howLongSinceLastUpdateAllowed} has passed since its last update (older than a day:
 * {@code howLongSinceLastUpdateAllowedForOlderProjects}); an errored project without a downstream
 * id is retried every {@code howLongBeforeRetryingAnErrorProject} while younger than
 * {@code maxAgeForRetryingAnErroredProject}; a project nobody opened for
 * {@code removeInactiveProjectsInactivityPeriod} is removed (0 turns removal off).
 */
class CalipsaPollingFilters {

    private static final long OLDER_PROJECT_AGE_SECONDS = 24 * 3600;

    private final int maxAgeLimit;
    private final int howLongSinceLastUpdateAllowed;
    private final int howLongSinceLastUpdateAllowedForOlderProjects;
    private final int maxAgeForRetryingAnErroredProject;
    private final int howLongBeforeRetryingAnErrorProject;
    private final int removeInactiveProjectsInactivityPeriod;

    CalipsaPollingFilters(int maxAgeLimit, int howLongSinceLastUpdateAllowed, int howLongSinceLastUpdateAllowedForOlderProjects,
            int maxAgeForRetryingAnErroredProject, int howLongBeforeRetryingAnErrorProject, int removeInactiveProjectsInactivityPeriod) {
        this.maxAgeLimit = maxAgeLimit;
        this.howLongSinceLastUpdateAllowed = howLongSinceLastUpdateAllowed;
        this.howLongSinceLastUpdateAllowedForOlderProjects = howLongSinceLastUpdateAllowedForOlderProjects;
        this.maxAgeForRetryingAnErroredProject = maxAgeForRetryingAnErroredProject;
        this.howLongBeforeRetryingAnErrorProject = howLongBeforeRetryingAnErrorProject;
        this.removeInactiveProjectsInactivityPeriod = removeInactiveProjectsInactivityPeriod;
    }

    private static long secondsSince(Date date) {
        return date == null ? Long.MAX_VALUE : (System.currentTimeMillis() - date.getTime()) / 1000;
    }

    private static long ageSeconds(RedactionProject project) {
        return secondsSince(project.getCreatedTimestamp());
    }

    boolean isActiveProject(RedactionProject project) {
        return project.getProjectStatus() != null && project.getProjectStatus().isActiveState()
                && ageSeconds(project) <= maxAgeLimit;
    }

    boolean isDueForAnUpdate(RedactionProject project) {
        long allowed = ageSeconds(project) > OLDER_PROJECT_AGE_SECONDS
                ? howLongSinceLastUpdateAllowedForOlderProjects : howLongSinceLastUpdateAllowed;
        return secondsSince(project.getLastUpdatedTimestamp()) >= allowed;
    }

    boolean needsDownstreamProjectCreationRetried(RedactionProject project) {
        return project.getProjectId() == null
                && project.getProjectStatus() == ProjectStatus.ANALYSIS_ERROR
                && ageSeconds(project) <= maxAgeForRetryingAnErroredProject
                && secondsSince(project.getLastUpdatedTimestamp()) >= howLongBeforeRetryingAnErrorProject;
    }

    boolean isInactiveForTooLong(RedactionProject project) {
        if (removeInactiveProjectsInactivityPeriod <= 0 || project.getProjectStatus() == ProjectStatus.DELETED) {
            return false;
        }
        Date lastActive = project.getLastAccessedTimestamp() != null ? project.getLastAccessedTimestamp()
                : project.getCreatedTimestamp();
        return secondsSince(lastActive) > removeInactiveProjectsInactivityPeriod;
    }
}
