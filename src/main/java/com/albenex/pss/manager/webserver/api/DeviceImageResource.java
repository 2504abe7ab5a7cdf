package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * One firmware image: read, change (name, default flag) and delete. Which permission applies
 * depends on the image type (DeviceImagesResource.hasPermissionsForImage), so it is checked here
 * once the image is loaded; an image the caller may not see is reported as not found.
 */
public class DeviceImageResource extends PssSubResource {

	private final long deviceImageId;

	public DeviceImageResource(PssResourceContext resourceContext, long deviceImageId) {
		super(resourceContext);
		this.deviceImageId = deviceImageId;
	}

	@GET
	public DeviceImageAdto getDeviceImage() {
		return createJson(this, loadImage(false));
	}

	@PUT
	public DeviceImageAdto updateDeviceImage(DeviceImageAdto adto) {
		if (adto == null) {
			throw noData();
		}
		DeviceImage image = loadImage(true);
		if (getLogic().getSettings().getFirmwareUseLatestByDefault()) {
			adto.isDefault = new DeviceImageAdto(image).isDefault;
		}
		updateFromAdto(image, adto);
		getLogic().deviceLogic().images().updateDeviceImage(image, getAuditSession());
		return createJson(this, image);
	}

	@DELETE
	public void deleteDeviceImage() {
		DeviceImage image = loadImage(true);
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			image.delete();
			image.setIsDefault(false);
			ctxt.db.deviceImages.save(image);
			ctxt.commit();
		}
		getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.DEVICE_IMAGE_DELETE,
				image.getAuditName());
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.deviceImagesUpdated = true;
		getLogic().fireConfigurationChanged(changes);
	}

	/** The image (not deleted) if the caller may see it, or edit it with forEdit; else not found / forbidden. */
	private DeviceImage loadImage(boolean forEdit) {
		DeviceImage image;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			image = ctxt.db.deviceImages.getById(deviceImageId);
		}
		if (image == null || image.isDeleted() || !DeviceImagesResource.hasPermissionsForImage(this, image, false)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		if (forEdit && !DeviceImagesResource.hasPermissionsForImage(this, image, true)) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		return image;
	}

	/**
	 * Applies what a client may change of an image: its name and, while the latest image is not
	 * made the default automatically, whether it is the default. The rest comes from the image file.
	 */
	static void updateFromAdto(DeviceImage image, DeviceImageAdto adto) {
		if (StringUtil.isNotEmpty(adto.name)) {
			image.setName(adto.name.trim());
		}
		image.setIsDefault(adto.isDefault);
	}

	/** The JSON of an image as shown to the caller of the resource. */
	static DeviceImageAdto createJson(PssResource resource, DeviceImage image) {
		DeviceImageAdto adto = new DeviceImageAdto(image);
		adto.canEditDefault = !resource.getLogic().getSettings().getFirmwareUseLatestByDefault()
				&& DeviceImagesResource.hasPermissionsForImage(resource, image, true);
		return adto;
	}
}
