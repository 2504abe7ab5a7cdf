/*
 * Lists the file spaces, returns one by id, and asks the storage logic to check them all. Both
 * reads open a read-only Hibernate context in try-with-resources. They skip spaces that carry a
 * deletion timestamp and map each entity through toAdto while the context is still open. toAdto
 * takes a display state from the active, evacuate and read-only flags. It takes a status from the
 * last validation result held by the file storage logic. The check endpoint needs the edit
 * permission; the reads need only view.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The file spaces (where the server stores what it holds) with the status of their last check,
 * and a request to check them all again. No edit endpoint is offered here
 * (FileStorageLogic.updateSettings takes whole FileSpace entities).
 */
@PssPermissionRequired(PssPermission.STORAGE_CONFIG_VIEW)
public class FileSpacesResource extends PssSubResource {

	public FileSpacesResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public List<FileSpaceAdto> getFileSpaces() {
		List<FileSpaceAdto> adtos = new ArrayList<>();
		// toAdto runs inside this block, so the entity and its file container are read while the
		// context is still open.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			for (FileSpace fileSpace : ctxt.db.fileSpaces.findAll()) {
				// A space with a deletion timestamp counts as deleted and is left out of the list.
				if (fileSpace.getDeletionTimeStamp() == null) {
					adtos.add(toAdto(fileSpace));
				}
			}
		}
		return adtos;
	}

	/**
	 * The path pattern matches digits only, so an id that is not a plain number never reaches this
	 * method.
	 */
	@GET
	@Path("/{fileSpaceId:\\d+}")
	public FileSpaceAdto getFileSpace(@PathParam("fileSpaceId") long fileSpaceId) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			FileSpace fileSpace = ctxt.db.fileSpaces.get(fileSpaceId);
			// An unknown id and a soft-deleted space both answer 404, so deleted spaces cannot be
			// read one by one either.
			if (fileSpace == null || fileSpace.getDeletionTimeStamp() != null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			return toAdto(fileSpace);
		}
	}

	/** Checks every file space again (the statuses are then read with GET). */
	@POST
	@Path("/check")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public void checkFileSpaces() {
		getLogic().fileStorageLogic().checkAllFileSpaces(false);
	}

	private FileSpaceAdto toAdto(FileSpace fileSpace) {
		FileSpaceAdto adto = new FileSpaceAdto();
		adto.id = fileSpace.getId();
		adto.name = fileSpace.getName();
		adto.path = fileSpace.getPath();
		adto.category = fileSpace.getCategory();
		// With no file container, containerName and containerType stay null.
		if (fileSpace.getFileContainer() != null) {
			adto.containerName = fileSpace.getFileContainer().getName();
			adto.containerType = fileSpace.getFileContainer().getType();
		}
		// The flags are tested in order and the first match wins. An inactive space is OFFLINE
		// even when it is also marked evacuate. An active space that is both evacuating and
		// read-only is EVACUATE. An active, read-only space that is not evacuating is OBSOLETE.
		adto.state = !fileSpace.isActive() ? FileSpaceAdto.FileSpaceState.OFFLINE
				: fileSpace.isEvacuate() ? FileSpaceAdto.FileSpaceState.EVACUATE
				: fileSpace.isReadOnly() ? FileSpaceAdto.FileSpaceState.OBSOLETE
				: FileSpaceAdto.FileSpaceState.ONLINE;
		// Inactive spaces are not looked up in the validation results; they always report
		// INACTIVE.
		if (!fileSpace.isActive()) {
			adto.status = FileSpaceStatus.sINACTIVE;
		} else {
			FileSpaceValidationResult result = getLogic().fileStorageLogic().getLastValidationResult(fileSpace.getId());
			// An active space with no stored result yet is shown as CHECKING.
			if (result == null) {
				adto.status = FileSpaceStatus.sCHECKING;
			} else {
				adto.status = result.getFileSpaceStatus();
				// statusDetail stays null when the result carries no inner validation result.
				if (result.getValidationResult() != null) {
					adto.statusDetail = result.getValidationResult().getResultMessage();
				}
			}
		}
		return adto;
	}
}
