/*
 * Describes a saved video-file search for the API: its id, name, category, position in the list,
 * an optional permission group, and the filter it applies. Value equality is defined over exactly
 * these six fields, so two instances built from the same data compare equal and hash alike.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "Video file saved search definition.")
public class VideoFileSavedSearchAdto {
	@Schema(description = "Unique identifier of the saved search.", requiredMode = Schema.RequiredMode.REQUIRED)
	public long id;
	@Schema(description = "Name of the saved search.", requiredMode = Schema.RequiredMode.REQUIRED)
	public String name;
	@Schema(description = "Category the saved search belongs to.")
	public String category;
	@Schema(description = "Permission group that controls visibility of this saved search.")
	public VideoFileFieldPermGroupAdto permissionGroup;
	@Schema(description = "Position of this saved search in the list.", requiredMode = Schema.RequiredMode.REQUIRED)
	public int positionInList;
	@Schema(description = "Filter criteria for the saved search.", requiredMode = Schema.RequiredMode.REQUIRED)
	public VideoFilesSubscriptionAdto filter;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VideoFileSavedSearchAdto other = (VideoFileSavedSearchAdto) obj;
		// Compares each field with the helper that matches its type. The permission group and
		// filter are compared through their own equals methods, so their equality rules carry over
		// to this class.
		return NumberUtil.areEqual(this.id, other.id)
			&& StringUtil.areEqual(this.name, other.name)
			&& StringUtil.areEqual(this.category, other.category)
			&& ObjectUtil.areEqual(this.permissionGroup, other.permissionGroup)
			&& NumberUtil.areEqual(this.positionInList, other.positionInList)
			&& ObjectUtil.areEqual(this.filter, other.filter)
			;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, which keeps hash-based collections
		// consistent with equals.
		return Objects.hash(id, name, category, permissionGroup, positionInList, filter);
	}
}
