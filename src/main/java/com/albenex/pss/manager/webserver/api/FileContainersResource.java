/*
 * Lists, creates, updates and soft-deletes file containers. Create and update share
 * validateFileContainerAdto, which rejects a name already used by another container, requires a
 * name and a type, and then applies object-store checks. Those checks are common ones plus GCP- or
 * S3-specific ones chosen by type. Writes run in a Hibernate context that is committed before the
 * audit entry is written. Deletion only sets a deletion timestamp, and update refuses containers
 * that carry one. Standard file system containers can be neither created nor deleted, and
 * object-store types need the object storage licence to be created.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.filestore.S3ConnectionParams;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileContainer.FileContainerType;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.webserver.api.dto.FileContainerAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.STORAGE_CONFIG_VIEW)
public class FileContainersResource extends PssSubResource
{
    public FileContainersResource(PssResourceContext resourceContext)
    {
        super(resourceContext);
    }

    @GET
    public List<FileContainerAdto> getFileContainers()
    {
        // Converts each container from fileStorageLogic into a DTO.
        return getLogic().fileStorageLogic().getFileContainers().stream().map(FileContainerAdto::new).collect(Collectors.toList());
    }

    @POST
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public FileContainerAdto createFileContainer(FileContainerAdto fcAdto)
    {
        validateFileContainerAdto(fcAdto);
        if (fcAdto.type == FileContainerType.STANDARD_FILE_SYSTEM)
        {
            // Rejected after validation, so a request with a duplicate name or missing fields
            // fails on those checks first.
            throw badRequest("Can't create standard file system");
        }

        if (fcAdto.type.requiresObjectStoreLicence() && !PssOptionalFeature.hasObjectStorage())
        {
            // A missing object storage licence gives 401 with errorNoLicence.
            throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.OBJECT_STORAGE);
        }

        FileContainer fileContainer = new FileContainer();
        // The DTO's fields are copied onto a new entity, which is saved and committed before the
        // audit entry is written.
        fcAdto.updateEntity(fileContainer);
        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            ctxt.db.fileContainers.save(fileContainer);
            ctxt.commit();
        }
        getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.FILE_CONTAINER_CREATED, fileContainer.getName());
        return new FileContainerAdto(fileContainer);
    }

    @PUT
    @Path("/{id:\\d+}")
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public FileContainerAdto updateFileContainer(@PathParam("id") long id, FileContainerAdto fcAdto)
    {
        if (fcAdto != null)
        {
            // The path id overrides any id in the body, so the duplicate-name check skips this
            // container itself. A null body is left for validation to reject.
            fcAdto.id = id;
        }
        validateFileContainerAdto(fcAdto);
        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            FileContainer fileContainer = ctxt.db.fileContainers.get(id);
            if (fileContainer == null)
            {
                throw new WebApplicationException(Status.NOT_FOUND);
            }
            // A container with a deletion timestamp was soft-deleted and cannot be updated.
            if (fileContainer.getDeletionTimeStamp() != null)
            {
                throw badRequest("Can't update deleted file container");
            }
            fcAdto.updateEntity(fileContainer);
            // Commits first, then notifies fileStorageLogic of the change, then audits, all before
            // the context closes.
            ctxt.commit();
            getLogic().fileStorageLogic().fileContainerUpdated(fileContainer);
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.FILE_CONTAINER_UPDATED, fileContainer.getName());
            return new FileContainerAdto(fileContainer);
        }
    }

    @DELETE
    @Path("/{id:\\d+}")
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public void deleteFileContainer(@PathParam("id") long id)
    {
        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            FileContainer fileContainer = ctxt.db.fileContainers.get(id);
            if (fileContainer == null)
            {
                throw new WebApplicationException(Status.NOT_FOUND);
            }

            // first check if the file container is in use by a file space, if it is, prevent delete
            for (FileSpace fs : getLogic().getSettings().getFileSpaces())
            {
                // Only file spaces that are not deleted block deletion. The Long id is unboxed to
                // compare with the long path id.
                if (!fs.isDeleted() && fs.getFileContainer().getId() == id)
                {
                    throw new PssWebApplicationException("errorFileContainerInUse");
                }
            }
            // Checked after the in-use loop, so a standard file system still used by a file space
            // reports errorFileContainerInUse instead.
            if (fileContainer.getType() == FileContainerType.STANDARD_FILE_SYSTEM)
            {
                throw badRequest("Cannot delete standard filesystem");
            }
            // Marking deleted instead of removal
            fileContainer.setDeletionTimeStamp(new Date());
            ctxt.commit();
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.FILE_CONTAINER_DELETED, fileContainer.getName());
        }
    }

    private void validateFileContainerAdto(FileContainerAdto adto)
    {
        if (adto == null)
        {
            throw badRequest("No adto provided");
        }
        // On create the DTO id is null, and fc.getId().equals(null) is false, so any container
        // with the same name causes rejection. On update only a different id does.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            List<FileContainer> fileContainers = ctxt.db.fileContainers.findAll();
            for (FileContainer fc : fileContainers)
            {
                if (StringUtil.areEqual(fc.getName(), adto.name) && !fc.getId().equals(adto.id))
                {
                    throw new PssWebApplicationException("errorFileContainerDuplicateContainerName");
                }
            }
        }
        if (adto.name == null)
        {
            throw badRequest("Missing file container name");
        }
        if (adto.type == null)
        {
            throw badRequest("Missing file container type");
        }
        // The three object-store types share the bucket and endpoint checks. Other types need only
        // a name and a type.
        if (adto.type == FileContainerType.OBJECT_STORE_S3 || adto.type == FileContainerType.BLOB_STORE_AZURE || adto.type == FileContainerType.OBJECT_STORE_GCP)
        {
            validateObjectStorageFileContainerAdto(adto);
        }
    }

    private void validateObjectStorageFileContainerAdto(FileContainerAdto adto)
    {
        if (StringUtil.isEmpty(adto.bucketName))
        {
            throw badRequest("Missing file container bucket name");
        }
        if (StringUtil.isEmpty(adto.endpoint))
        {
            throw badRequest("Missing file container endpoint");
        }
        // GCP has its secret checked by validateGcpFileContainerAdto. The S3 and Azure types need
        // both a key and a secret instead.
        if (adto.type == FileContainerType.OBJECT_STORE_GCP)
        {
            validateGcpFileContainerAdto(adto);
        }
        else
        {
            if (StringUtil.isEmpty(adto.key))
            {
                throw badRequest("Missing file container key");
            }
            if (StringUtil.isEmpty(adto.secret))
            {
                throw badRequest("Missing file container secret");
            }
        }
        // S3 additionally needs an endpoint from which a region can be derived, and a checksum
        // type.
        if (adto.type == FileContainerType.OBJECT_STORE_S3)
        {
            validateS3FileContainerAdto(adto);
        }
    }

    private void validateGcpFileContainerAdto(FileContainerAdto adto)
    {
        if (StringUtil.isEmpty(adto.secret))
        {
            throw badRequest("Missing file container secret");
        }
        // A secret passes if it equals "-(noChange)-" or "gcp-iam-role", or if it parses as a JSON
        // object.
        if (!StringUtil.areEqual(adto.secret, "-(noChange)-") && !StringUtil.areEqual(adto.secret, "gcp-iam-role") && !isValidJSON(adto.secret))
        {
            throw new PssWebApplicationException("errorFileContainerInvalidGcpKey");
        }
        if (StringUtil.isEmpty(adto.projectId))
        {
            throw badRequest("Missing file container project id");
        }
        if (StringUtil.isEmpty(adto.location))
        {
            throw badRequest("Missing file container location");
        }
    }

    private void validateS3FileContainerAdto(FileContainerAdto adto)
    {
        // Check valid endpoint
        if (S3ConnectionParams.getRegionFromEndpoint(adto.endpoint) == null)
        {
            throw new PssWebApplicationException("errorFileContainerInvalidEndpoint");
        }
        if (adto.checksumType == null)
        {
            throw badRequest("Invalid checksum type");
        }
    }

    boolean isValidJSON(String content)
    {
        try
        {
            JsonElement json = JsonParser.parseString(content);
            // Only a JSON object passes, so "{}" is true while "[1]" or "42" is false. Malformed
            // text is caught as JsonSyntaxException and also returns false.
            return json.isJsonObject();
        }
        catch (JsonSyntaxException e)
        {
            return false;
        }
    }
}
