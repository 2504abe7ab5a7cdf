/*
 * Describes a review goal, with its id, name, per-cycle target, a read-only flag and a nested
 * summary counting the review groups attached to it. Both classes have a toString that lists every
 * field.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ReviewGoalAdto {
    public Long id;
    public String name;
    public int target;
    public ReviewGoalSummaryAdto summary;
    public boolean readonly;

    @Override
    public String toString() {
        return "ReviewGoalAdto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", target=" + target +
                ", summary=" + summary +
                ", readonly=" + readonly +
                '}';
    }

    public static class ReviewGoalSummaryAdto {
        public int reviewGroupCount;

        @Override
        public String toString() {
            return "ReviewGoalSummaryAdto{" +
                    "reviewGroupCount=" + reviewGroupCount +
                    '}';
        }
    }
}
