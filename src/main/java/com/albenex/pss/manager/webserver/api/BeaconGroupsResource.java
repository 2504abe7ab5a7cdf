/*
 * Serves beacon groups over REST under /beacon-groups, handing every operation to BeaconLogic.
 * Endpoints cover listing, CSV import with optional dry run, CSV export, template download, a
 * usage check and deletion. Groups hold their beacons as a JSON string; beaconsJsonToDtos turns
 * that string into beacon DTOs only when the caller wants them. Each call into BeaconLogic that
 * can throw BeaconGroupException or BeaconCsvParseException has that exception caught here and
 * rethrown as a 400 carrying its message. The two file endpoints set a download cookie built from
 * the inherited request.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.beacon.BeaconGroupException;
import com.albenex.pss.manager.logic.beacon.BeaconJsonParser;
import com.albenex.pss.manager.logic.beacon.BeaconLogic;
import com.albenex.pss.manager.logic.beacon.csvimport.BeaconCsvParseException;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.BeaconAdto;
import com.albenex.pss.manager.webserver.api.dto.BeaconDeviceProfileValidationResultAdto;
import com.albenex.pss.manager.webserver.api.dto.BeaconGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.BeaconImportResultAdto;
import com.albenex.pss.manager.webserver.api.dto.InvalidBeaconRowAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.http.HttpUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * Registered as a Spring controller and as a JAX-RS root resource. The OpenAPI annotations here
 * and on each method only describe the API; they do not change behaviour.
 */
@Controller
@Path("/beacon-groups")
@IncludeInOpenApi
@Tag(name = "Beacon Groups")
public class BeaconGroupsResource extends PssRootResource {

    /**
     * All data access goes through this logic object, which is the only field this class declares.
     */
    private final BeaconLogic beaconLogic;

    /**
     * Spring supplies BeaconLogic through this package-private constructor.
     */
    BeaconGroupsResource(BeaconLogic beaconLogic) {
        this.beaconLogic = beaconLogic;
    }

    @GET
    @Description("Retrieves all beacon groups, optionally including their individual beacons.")
    @PssPermissionRequired({PssPermission.BEACON_GROUPS_VIEW, PssPermission.DEVICE_PROFILES_VIEW})
    @Operation(
            summary = "Returns all beacon groups.",
            description = """
                    Returns all beacon groups. By default only group metadata (id, name) is included.
                    Set includeBeacons=true to also receive the list of beacons within each group.""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Beacon groups retrieved successfully",
                            content = @Content(mediaType = "application/json",
                                    array = @ArraySchema(schema = @Schema(implementation = BeaconGroupAdto.class)))),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to view beacons")
            })
    public List<BeaconGroupAdto> getBeaconGroups(
            @QueryParam("includeBeacons") @DefaultValue("false") boolean includeBeacons) {
        // Each group is mapped to a DTO; its beacon JSON is parsed only when includeBeacons is
        // true, otherwise the DTO gets null beacons.
        return beaconLogic.getAllBeaconGroups().stream()
                .map(group -> BeaconGroupAdto.fromBeaconGroup(
                        group,
                        beaconsJsonToDtos(group.getBeaconsJson(), includeBeacons)
                ))
                .toList();
    }

    @POST
    @Path("/csv-import")
    @Consumes({"text/csv", "text/plain"})
    @PssPermissionRequired(PssPermission.BEACON_GROUPS_EDIT)
    @Description("Imports beacon groups from a CSV file, optionally as a dry run.")
    @Operation(
            summary = "Import beacon groups from CSV.",
            description = """
                    Parses and validates the CSV content. Rows are grouped by the Group column; each group
                    is stored as a single record with a pre-computed JSON blob of its beacons.
                    When dryRun=true (default: false) nothing is written to the database.
                    The response always includes the full beacon list for each group.
                    CSV columns: Group_name, Mac_address, Beacon_name, No_record_zone_min_rssi, No_record_zone""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "CSV processed successfully",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BeaconImportResultAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid CSV content"),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to import beacons")
            })
    public BeaconImportResultAdto importFromCsv(@QueryParam("dryRun") @DefaultValue("false") boolean dryRun,
            String csvContent) {
        // A null or whitespace-only body is rejected through noData() before BeaconLogic is
        // called, so an empty upload never reaches the parser.
        if (csvContent == null || csvContent.isBlank()) {
            throw noData();
        }
        try {
            // dryRun is passed through unchanged; whether anything is written is decided inside
            // BeaconLogic.
            BeaconLogic.ImportResult result = beaconLogic.importFromCsv(csvContent, dryRun);
            // Unlike the list endpoint, beacons are always expanded here, so every imported group
            // comes back with its parsed beacon list.
            List<BeaconGroupAdto> groupDtos = result.groups().stream()
                    .map(group -> BeaconGroupAdto.fromBeaconGroup(
                            group,
                            beaconsJsonToDtos(group.getBeaconsJson(), true)
                    ))
                    .toList();
            // Rows that failed validation are returned alongside the valid groups instead of
            // failing the whole request.
            List<InvalidBeaconRowAdto> invalidRowDtos = result.invalidRows().stream()
                    .map(InvalidBeaconRowAdto::from)
                    .toList();
            // The dryRun flag is echoed back so the client can tell a preview result from a stored
            // one.
            return new BeaconImportResultAdto(
                    dryRun,
                    result.totalValidBeacons(),
                    groupDtos,
                    result.createdGroupCount(),
                    result.overwrittenGroupCount(),
                    invalidRowDtos
            );
        } catch (BeaconCsvParseException | BeaconGroupException e) {
            // Both parse errors and group errors from the logic layer become 400 responses
            // carrying the exception message.
            throw badRequest(e.getMessage());
        }
    }

    @GET
    @Path("/csv-export")
    @Produces("text/csv")
    @Description("Exports beacon groups as a CSV file.")
    @PssPermissionRequired(PssPermission.BEACON_GROUPS_VIEW)
    @Operation(
            summary = "Export beacon groups to CSV.",
            description = """
                    Exports beacon groups to a CSV file whose format matches the import template,
                    so the file can be edited and re-imported.
                    When groupId is provided, only that group is exported. Without groupId all groups are exported.""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "CSV file exported successfully",
                            content = @Content(mediaType = "text/csv")),
                    @ApiResponse(responseCode = "400", description = "Beacon group not found"),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to export beacons")
            })
    public Response exportToCsv(@QueryParam("groupId") Long groupId) {
        String csvContent;
        try {
            // A null groupId is passed through, and BeaconLogic uses it to export every group.
            csvContent = beaconLogic.exportToCsv(groupId);
        } catch (BeaconGroupException e) {
            throw badRequest(e.getMessage());
        }
        // The file name reflects the scope; for example groupId 7 gives
        // beacons-export-group-7.csv, and no groupId gives beacons-export.csv.
        String fileName = groupId != null
                ? "beacons-export-group-" + groupId + ".csv"
                : "beacons-export.csv";
        // Besides the attachment header, a cookie from HttpUtil is set using the inherited request
        // and whether that request is secure.
        return Response.ok(csvContent)
                .type("text/csv")
                .header("Content-Disposition", FileUtil.filenameAsCDAttachment(fileName))
                .header("Set-Cookie", HttpUtil.createFileDownloadCookie(request, true, request.isSecure()))
                .build();
    }

    @GET
    @Path("/csv-import-template")
    @Produces("text/csv")
    @Description("Downloads the Beacon groups CSV import template file.")
    @PssPermissionRequired(PssPermission.BEACON_GROUPS_VIEW)
    @Operation(
            summary = "Returns the Beacon Groups CSV import template.",
            description = """
                    Downloads a blank CSV template file with the correct headers required for importing data.
                    Used to provide users with the expected format for bulk uploads.""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "CSV template downloaded successfully",
                            content = @Content(mediaType = "text/csv")),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to download the template")
            })
    public Response downloadImportTemplate() {
        String fileName = "beaconsImportTemplate.csv";
        // The template is read from the classpath with an absolute resource path, so the file must
        // be packaged under this directory.
        String templateDirectory = "/com/albenex/pss/manager/logic/beacon/";
        InputStream fileStream = getClass().getResourceAsStream(templateDirectory + fileName);
        // A missing template is treated as a server-side packaging error and thrown as
        // IllegalStateException rather than answered with a 4xx status.
        if (fileStream == null) {
            throw new IllegalStateException("Error: beacon groups CSV import template file not found: " + fileName);
        }
        // The stream itself is handed to the response, and JAX-RS writes it out to the client.
        return Response.ok(fileStream)
                .type("text/csv")
                .header("Content-Disposition", FileUtil.filenameAsCDAttachment(fileName))
                .header("Set-Cookie", HttpUtil.createFileDownloadCookie(request, true, request.isSecure()))
                .build();
    }

    @GET
    @Path("/validate/{beaconGroupId}")
    @Description("Checks if given beacon group is used in device profile")
    @PssPermissionRequired(PssPermission.BEACON_GROUPS_VIEW)
    @Operation(
            summary = "Checks if given beacon group is used in device profile",
            description = """
                    It checks all V200 device profiles stored in the database.
                    If any of them contains the specified beacon group, it is returned in the response and the validation status is set to `false`.
                    If the group is not present in any of the profiles, the validation status returned is `true`.""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Beacon group validation result",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = BeaconDeviceProfileValidationResultAdto.class))),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to download the template")
            })
    public BeaconDeviceProfileValidationResultAdto validateBeaconGroup(
            @PathParam("beaconGroupId") Long beaconGroupId) {
        try {
            // The check is delegated entirely; a BeaconGroupException from the logic layer becomes
            // a 400 with its message.
            return beaconLogic.validateBeaconGroup(beaconGroupId);
        } catch (BeaconGroupException e) {
            throw badRequest(e.getMessage());
        }
    }

    @DELETE
    @Path("/{beaconGroupId}")
    @PssPermissionRequired(PssPermission.BEACON_GROUPS_EDIT)
    @Operation(
            summary = "Delete beacon group",
            description = "Delete beacon group with specific id",
            responses = {
                    @ApiResponse(responseCode = "200", description = "beacon group deleted successfully"),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "204", description = "beacon group deleted successfully"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to delete beacons")
            })
    public void deleteBeaconGroup(@PathParam("beaconGroupId") Long beaconGroupId) {
        try {
            // The method returns nothing; a BeaconGroupException from the logic layer becomes a
            // 400 with its message.
            beaconLogic.deleteBeaconGroup(beaconGroupId);
        } catch (BeaconGroupException e) {
            throw badRequest(e.getMessage());
        }
    }

    /**
     * Returns null instead of an empty list when beacons are not requested, so the DTO can tell
     * not requested apart from a group with no beacons.
     */
    private List<BeaconAdto> beaconsJsonToDtos(String beaconsJson, boolean includeBeacons) {
        if (!includeBeacons) {
            return null;
        }
        return BeaconJsonParser.parse(beaconsJson).stream()
                .map(BeaconAdto::fromJsonEntry)
                .toList();
    }
}
