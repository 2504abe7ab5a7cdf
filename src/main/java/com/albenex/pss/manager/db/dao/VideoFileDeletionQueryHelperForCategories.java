/*
 * Builds an optional join that gives each video a deletion time based on its media category tags.
 * A left-joined subquery finds the newest non-deleted media custom field named after the policy's
 * selected category and attaches each video's text value for it. A lateral join then unpacks that
 * value as a JSON array of tags, maps each tag to a deletion time, and keeps the latest one as
 * category_calc.category_deletion_time. The outer select can then read that column.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;

import java.util.Map;

public class VideoFileDeletionQueryHelperForCategories {
    private final DeletionPolicy deletionPolicy;
    private final DaoSqlDialect dialect;

    VideoFileDeletionQueryHelperForCategories(DeletionPolicy deletionPolicy, DaoSqlDialect dialect) {
        this.deletionPolicy = deletionPolicy;
        this.dialect = dialect;
    }

    /**
     * Returns an empty string when category protection is off, which leaves the from clause and
     * params untouched. Missing text becomes '' so it falls into the blank-tag case.
     */
    String insertCategoryCustomFieldColumnIfRequired(DaoUtil.ParamBuilder params) {
        if (!deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
            return "";
        }

        // The purpose is compared as the enum ordinal, so reordering CustomFieldPurpose constants
        // would change which fields match. ORDER BY id DESC with a one-row limit picks the newest
        // field when names repeat.
        return
                "LEFT JOIN\n" +
                        "(\n" +
                        "  SELECT video_file_id, coalesce(vfp.text,'') AS category_field_value\n" +
                        "  FROM video_file_property vfp\n" +
                        "  WHERE vfp.custom_field_id = (\n" +
                        "      SELECT" + dialect.top(1) + " id\n" +
                        "      FROM custom_field\n" +
                        "      WHERE name=" + params.addParam(deletionPolicy.getSelectedMediaCategory())
                        + " AND purpose=" + CustomField.CustomFieldPurpose.MEDIA.ordinal()
                        + " AND deleted" + dialect.isFalse()
                        + "\n" +
                        "      ORDER BY id DESC\n" +
                        "      " + dialect.limitWithoutOffset(1) + "\n" +
                        "  )\n" +
                        ") AS category_field_value ON category_field_value.video_file_id=vid.id" +
                        "    " + dialect.joinLateral(buildJoinLateralContents(params))  +
                        "\n";
    }

    /**
     * The selected category must have an entry in the default policies map, since the restriction
     * it returns is dereferenced. When unpacking yields no tag rows, MAX is null and COALESCE
     * falls back to that default.
     */
    private String buildJoinLateralContents(DaoUtil.ParamBuilder params) {
        MediaCategoryRestriction defaultBlankRetention = deletionPolicy.getMediaCategoryDefaultDeletionPolicies().get(deletionPolicy.getSelectedMediaCategory());

        return "(\n" +
                "SELECT COALESCE(\n" +
                "MAX(category_deletion_time_value), " + getProtectionTimeValue(defaultBlankRetention) + ") AS category_deletion_time\n" +
                "FROM (\n" +
                "    SELECT\n" +
                buildCategoryDeletionTimeCase(defaultBlankRetention, params) + " AS category_deletion_time_value\n" +
                "    FROM (\n             " + dialect.jsonArrayIntoElements("category_field_value.category_field_value", "tag_value") +
                "    ) AS unpacked_tags\n" +
                ") AS category_deletion_times\n" +
                ") AS category_calc";
    }

    /**
     * A tag with its own restriction gets that time, a blank or "[]" value gets the default, and
     * an unknown tag gets start plus 1000 years. Example: tags A (30 days) and X (unknown) give
     * MAX = start + 1000 years.
     */
    private String buildCategoryDeletionTimeCase(
            MediaCategoryRestriction defaultBlankRetention,
            DaoUtil.ParamBuilder params) {
        String retainForever = dialect.addYears("vid.start_time_stamp", "1000");

        StringBuilder sql = new StringBuilder();

        sql.append("    CASE\n");

        // A selected category with no specific-policies map has no known tags: every tag is
        // unknown. Each tag name is bound as a parameter, not inlined.
        Map<String, MediaCategoryRestriction> map = deletionPolicy.getMediaCategorySpecificDeletionPolicies().getOrDefault(deletionPolicy.getSelectedMediaCategory(), Map.of());

        map.forEach((s, mediaCategoryRestriction) ->
                sql.append("WHEN tag_value = ")
                        .append(params.addParam(s))
                        .append(" THEN ")
                        .append(getProtectionTimeValue(mediaCategoryRestriction))
                        .append("\n"));

        sql.append("WHEN (tag_value='' OR tag_value='[]') THEN ")
                .append(getProtectionTimeValue(defaultBlankRetention))
                .append("\n")
                .append("ELSE ")
                .append(retainForever)
                .append("\n")
                .append("END\n");

        return sql.toString();
    }

    /**
     * sinceRecorded counts from vid.start_time_stamp and sinceOffload from
     * vid.download_time_stamp, adding the retention duration in whole seconds.
     */
    private String getProtectionTimeValue(MediaCategoryRestriction restriction) {
        return switch (restriction.getRestrictionType()) {
            case sinceRecorded ->
                    dialect.addLongSeconds("vid.start_time_stamp", restriction.getRetainForSecsSinceRecorded().toSeconds());
            case sinceOffload ->
                    dialect.addLongSeconds("vid.download_time_stamp", restriction.getRetainForSecsSinceOffload().toSeconds());
        };
    }
}
