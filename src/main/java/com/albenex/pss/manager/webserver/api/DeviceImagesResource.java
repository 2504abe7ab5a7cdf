/*
 * Serves firmware images over the REST API. It lists images by type group, hands single-image
 * paths to DeviceImageResource, and turns an uploaded attachment into a stored image. It also
 * creates attachment definitions and feed subscriptions that report upload progress. Listing runs
 * one repository query per requested type inside a read-only Hibernate context and joins the
 * results. Creation looks up upload metadata for the body's fileId, builds a DeviceImage from it,
 * checks the edit permission for that image's type, and saves it with the audit session. The
 * static helpers turn image-access failures into web errors, and DeviceImageSubscription holds the
 * latest status and result until the feed asks for an event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileWithMetadata;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * Provides access to all firmware images stored in the database.
 */
@PssPermissionRequired({
	PssPermission.DEVICE_IMAGES_VIEW,
	PssPermission.DOCK_CONTROLLER_IMAGES_VIEW,
	PssPermission.EDGE_CONTROLLER_IMAGES_VIEW,
	PssPermission.VEHICLE_IMAGES_VIEW
})
public class DeviceImagesResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	public DeviceImagesResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	// The regex accepts only digits, so a non-numeric id never reaches this locator. An id of 0
	// returns null instead of building a DeviceImageResource.
	@Path("/{deviceImageId:\\d+}")
	public DeviceImageResource getPssGroupResource(@PathParam("deviceImageId") long deviceImageId) {
		if (deviceImageId != 0)
			return new DeviceImageResource(getResourceContext(), deviceImageId);
		else
			return null;
	}

	@POST
	@PssPermissionRequired({
		PssPermission.DEVICE_IMAGES_EDIT,
		PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
		PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
		PssPermission.VEHICLE_IMAGES_EDIT
	})
	public DeviceImageAdto createDeviceImage(DeviceImageAdto adto) {
		// A missing body is rejected before any metadata lookup.
		if (adto == null) {
			throw noData();
		}
		// The fileId is the id of an attachment created through create-attachment and then
		// uploaded. Its metadata is resolved against the current HTTP request.
		AttachedFileWithMetadata attachmentMetadata = AttachedFiles.getAttachedFileWithMetadata(getResourceContext()
				.getHttpRequest(), adto.fileId);
		// Unknown attachments and attachments without device image metadata both fall through to
		// the NOT_FOUND at the end of the method.
		if (attachmentMetadata != null && attachmentMetadata.getDeviceImageFile() != null) { // Validate metadata comes from device image upload
			DeviceImage image = new DeviceImage(attachmentMetadata.getAttachedFile(), attachmentMetadata
					.getDeviceImageFile());
			// The permission is checked against the type of the uploaded image, not against
			// anything the client sent. For example, a smart_dock upload needs
			// DOCK_CONTROLLER_IMAGES_EDIT even when the caller holds DEVICE_IMAGES_EDIT.
			if (hasPermissionsForImage(this, image, true)) {
				// With this setting on, the client's isDefault is replaced by the image's own flag
				// before updateFromAdto runs, so the request cannot change it.
				if (getLogic().getSettings().getFirmwareUseLatestByDefault()) {
					adto.isDefault = image.getIsDefault();
				}
				DeviceImageResource.updateFromAdto(image, adto);
				// The same image object is saved and then serialised, so the response shows the
				// values that were applied.
				deviceLogic().images().updateDeviceImage(image, getAuditSession());
				return DeviceImageResource.createJson(this, image);
			} else {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}
		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	/**
	 * Fetch all firmware images stored in the database.
	 * 
	 * @return list containing all firmware images in the database.
	 */
	@GET
	public List<DeviceImageAdto> getAllImages() {
		// Passing no types makes getDeviceImages query once with a null type.
		return getDeviceImages();
	}

	@GET
	@Path("/devices")
	public List<DeviceImageAdto> getImagesForDevices() {
		// Each type group is passed as a varargs array, so a group with several types runs one
		// query per type.
		return getDeviceImages(DeviceImage.RECORDER_IMAGE_TYPES);
	}

	@GET
	@Path("/dock-controllers")
	public List<DeviceImageAdto> getDeviceImagesForDockControllers() {
		return getDeviceImages(DeviceImage.DOCK_PLATFORM_TYPES);
	}

	@GET
	@Path("/vehicles")
	public List<DeviceImageAdto> getDeviceImagesForvehicles() {
		return getDeviceImages(DeviceImage.VEHICLE_IMAGE_TYPES);
	}

	@GET
	@Path("/lte")
	public List<DeviceImageAdto> getDeviceImagesForLte() {
		return getDeviceImages(DeviceImage.LTE_IMAGE_TYPES);
	}
	
	@GET
	@Path("/edge-controllers")
	public List<DeviceImageAdto> getDeviceImagesForEdgeControllers() {
		return getDeviceImages(DeviceImage.DeviceImageType.edge_controller);
	}

	// With no varargs or an explicit null array, imageTypes becomes a single null type, which is
	// passed through to the repository as-is.
	private List<DeviceImageAdto> getDeviceImages(DeviceImage.DeviceImageType ... imageTypes) {
		if (imageTypes == null || imageTypes.length == 0) {
			imageTypes = new DeviceImage.DeviceImageType[] {null};
		}
		List<DeviceImageAdto> deviceImagesAdto = new ArrayList<>();
		// The read-only context is closed by try-with-resources. Every image is converted to a DTO
		// while the context is still open.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			for(DeviceImage.DeviceImageType imageType : imageTypes) {
				// Results are appended in the order of imageTypes, and no duplicate check is made
				// across types.
				List<DeviceImage> images = ctxt.db.deviceImages.getImages(false, imageType,  null);
				for(DeviceImage image : images) {
					deviceImagesAdto.add(new DeviceImageAdto(image));
				}
			}
			return deviceImagesAdto;
		}
	}

	@POST
	@Path("/create-attachment")
	@PssPermissionRequired({
		PssPermission.DEVICE_IMAGES_EDIT,
		PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
		PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
		PssPermission.VEHICLE_IMAGES_EDIT
	})
	@Description("Create a new attachment definition and returns the details.  The file can then be posted to " +
			"/api-upload/attachment/[ID] where [ID] is the id returned in the response.  Note that the "+
			"Content-Length http header must be sent in the file upload.")
	public AttachedFileUploadMetadataAdto createAttachment(AttachedFileUploadMetadataAdto data) {
		// The attachment is tagged as a device image. The file is then uploaded separately, and
		// its id comes back as fileId in createDeviceImage.
		return createAttachedFile(data, AttachedFile.AttachmentType.DEVICE_IMAGE);
	}

	@POST
	@Path("/subscribe")
	@PssPermissionRequired({
		PssPermission.DEVICE_IMAGES_EDIT,
		PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
		PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
		PssPermission.VEHICLE_IMAGES_EDIT
	})
	@Operation(summary = "Creates a subscription request for image upload", responses = {
			@ApiResponse(responseCode = "200", description = "Subscription request created.", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)))),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token") })
	public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
		// Create a subscription to get data from the feed
		if (data == null) {
			throw noData();
		}
		// The feed is chosen by the client-supplied feedId. The subscription is added to that
		// feed, which later pulls events from it through createEvent.
		FeedController controller = getFeedController(data.feedId);
		// The factory supplies the creation token, and the lambda captures the feed controller so
		// the subscription can raise events on it.
		DeviceImageSubscription subscription = FeedLogicSubscription.create((token) ->
			new DeviceImageSubscription(token, controller)
		);
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	public static DeviceImageFile getDeviceImageFile(Logic logic, long imageId) {
		// Looks up the image by numeric id and maps its failures through the shared handler below.
		return getDeviceImageFile(() -> logic.deviceLogic().imageAccess().getDeviceImageFile(imageId));
	}

	public static DeviceImageFile getDeviceImageFile(Logic logic, String imageUuid) {
		// Looks up the image by UUID and applies the same error mapping as the id overload.
		return getDeviceImageFile(() -> logic.deviceLogic().imageAccess().getDeviceImageFile(imageUuid));
	}

	// Maps each access failure to a client-visible error. Not found gives a bad request, a remote
	// failure gives ImageFetchException, and unreadable or invalid images give their message keys.
	// Anything else is logged and reported as unreadable.
	private static DeviceImageFile getDeviceImageFile(DeviceImageFileProvider imgProvider){
		try {
			return imgProvider.getImage();
		}
		catch (DeviceImageAccessLogic.ImageNotFoundException e) {
			throw badRequest("Invalid image id.");
		}
		catch (DeviceImageAccessLogic.RemoteImageException e){
			throw new ImageFetchException();
		}
		catch (DeviceImageAccessLogic.CannotReadImageException e) {
			throw new PssWebApplicationException("errorUpgradeCannotReadImage");
		}
		catch (InvalidImageException e) {
			throw new PssWebApplicationException("errorUpgradeInvalidImage");
		}
		// Any other failure is reported as an unreadable image.
		catch (Throwable t) {
			LOG.error(t, "Unexpected error reading image file");
			throw new PssWebApplicationException("errorUpgradeCannotReadImage");
		}
	}

	// Groups image types into four permission families, and canEdit selects the edit or the view
	// permission of that family. A type not listed in any case leaves allowed false, so it is
	// denied.
	static boolean hasPermissionsForImage(PssResource resource, DeviceImage image, boolean canEdit) {
		boolean allowed = false;
		switch(image.getImageType()) {
			case dock_controller:
			case smart_dock:
				allowed = canEdit ? resource.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_EDIT) :
					resource.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_VIEW);
				break;
			case edge_controller:
				allowed = canEdit ? resource.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_EDIT) :
					resource.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_VIEW);
				break;
			case m500:
			case m500e:
				allowed = canEdit ? resource.hasPermission(PssPermission.VEHICLE_IMAGES_EDIT) : 
					resource.hasPermission(PssPermission.VEHICLE_IMAGES_VIEW);
				break;
			case v700:
			case lte:
			case apk:
			case pss3:
			case pss4:
			case pss4_v500:
			case pss4_v200:
			case pss:
			case svx:
				allowed = canEdit ? resource.hasPermission(PssPermission.DEVICE_IMAGES_EDIT) :
					resource.hasPermission(PssPermission.DEVICE_IMAGES_VIEW);
				break;
		}
		return allowed;
	}

	// A lambda target that lets the id and UUID lookups share one error mapping. It declares the
	// checked exceptions the mapping catches.
	public interface DeviceImageFileProvider {
		DeviceImageFile getImage() throws DeviceImageAccessLogic.ImageNotFoundException, DeviceImageAccessLogic.RemoteImageException, DeviceImageAccessLogic.CannotReadImageException, InvalidImageException;
	}

	/**
	 * Notifies about image upload and attachment status
	 */
	public static enum DeviceImageUploadStatus {
		/** Waiting for image to be uploaded */
		PENDING_UPLOAD,
		/** Image being uploaded */
		UPLOADING,
		/** Image file was uploaded and it is being processed */
		PROCESSING,
		/** Image uploaded and processed */
		COMPLETE,
		/** Error occurred during image upload */
		ERROR
	}

	// Holds at most one pending status and one pending result. The status starts as
	// PENDING_UPLOAD, so the first createEvent reports it.
	static class DeviceImageSubscription extends FeedLogicSubscription {
		private DeviceImageUploadStatus status = DeviceImageUploadStatus.PENDING_UPLOAD;
		private DeviceImageAttachmentUploadResult result;

		public DeviceImageSubscription(CreateToken token, FeedController feed) {
			super(token, feed);
		}

		@Override
		public FeedEventAdto createEvent() {
			// Locks the same monitor as the synchronized update methods. Both fields are read and
			// cleared together, so each update is sent at most once, and null is returned until a
			// new update arrives.
			synchronized(this) {
				DeviceImageUploadStatus statusToSend = null;
				DeviceImageAttachmentUploadResult resultToSend = null;
				if (status != null) {
					statusToSend = status;
					status = null;
				}
				if (result != null) {
					resultToSend = result;
					result = null;
				}
				if (resultToSend != null || statusToSend != null)
					return new FeedEventAdto.DeviceImageUpload(statusToSend, resultToSend);
				else
					return null;
			}
		}

		/**
		 * A null status is ignored. A status that has not been sent yet is overwritten, so
		 * UPLOADING followed by PROCESSING before a poll sends only PROCESSING.
		 */
		public synchronized void imageStatusUpdated(DeviceImageUploadStatus status) {
			if (status != null) {
				this.status = status;
				triggerEvent();
			}
		}

		/**
		 * The status follows the result: COMPLETE when the result carries a device image DTO,
		 * ERROR otherwise. Both then go out in the same event.
		 */
		public synchronized void imageAttachmentUpdated(DeviceImageAttachmentUploadResult result) {
			if (result != null) {
				this.result = result;
				if (this.result.getSuccessDeviceImageAdto() != null) {
					this.status = DeviceImageUploadStatus.COMPLETE;
				} else {
					this.status = DeviceImageUploadStatus.ERROR;
				}
				triggerEvent();
			}
		}
	}
}
