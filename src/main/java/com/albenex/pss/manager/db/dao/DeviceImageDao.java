package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.model.DeviceImage;

import java.util.Arrays;
import java.util.List;

/**
 * Data access for the stored device firmware images, looked up by type, by image id and by the
 * hardware they can be installed on.
 */
public class DeviceImageDao extends DAO<DeviceImage> {

	public DeviceImageDao() {
		super(DeviceImage.class);
	}

	public DeviceImage getById(Long id) {
		return get(id);
	}

	/**
	 * The image with the given image id; a deleted one only when includeDeleted is set.
	 */
	public DeviceImage getByImageId(String imageId, boolean includeDeleted) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("imageId"), imageId));
			if (!includeDeleted) {
				predicates.add(builder.isNull(root.get("deletionTimeStamp")));
			}
		}), 1);
	}

	/**
	 * The images of the type (of every type when it is null), deleted ones only when
	 * includeDeleted is set. With hardware requirements, only the images that list the device's
	 * hardware revision or one of its extra upgrade revisions.
	 */
	public List<DeviceImage> getImages(boolean includeDeleted, DeviceImage.DeviceImageType type, DeviceImageHwRequirements hwRequirements) {
		List<DeviceImage> images = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			if (type != null) {
				predicates.add(builder.equal(root.get("imageType"), type));
			}
			if (!includeDeleted) {
				predicates.add(builder.isNull(root.get("deletionTimeStamp")));
			}
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}));
		if (hwRequirements != null) {
			images.removeIf(image -> !supports(image, hwRequirements));
		}
		return images;
	}

	private static boolean supports(DeviceImage image, DeviceImageHwRequirements hwRequirements) {
		List<String> hwRevisions = Arrays.asList(image.getHwRevisions());
		return hwRevisions.contains(hwRequirements.getHardwareRevision())
				|| hwRequirements.getUpgradeExtraHwRevs().stream().anyMatch(hwRevisions::contains);
	}
}
