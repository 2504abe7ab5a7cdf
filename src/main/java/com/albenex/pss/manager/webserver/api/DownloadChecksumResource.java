/*
 * Returns the checksum recorded for a download, looked up by its string id through the download
 * logic, as a small JSON object. A null lookup result becomes a 404. The class is marked as
 * requiring login, while its only endpoint carries anon = true in its own permission annotation.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.springframework.stereotype.Controller;

@Controller
@Path("/download-checksum")
@PssPermissionRequired(type = ApiAuthType.LOGIN)
@IncludeInOpenApi
@Tag(name = "Download Checksum")
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")})
public class DownloadChecksumResource extends PssRootResource {

    // Response body. algorithm is a fixed label defaulting to "SHA-256", and the constructor sets
    // only checksum, so every response from this resource carries that label.
    public static class ChecksumAdto {
        @Schema(description = "Checksum algorithm used to generate checksum.")
        public String algorithm = "SHA-256";

        @Schema(description = "Checksum value")
        public String checksum;

        public ChecksumAdto(String checksum) {
            this.checksum = checksum;
        }
    }

    // id is taken from the path as an opaque string and passed straight to the download logic
    // without parsing.
    @GET
    @Path("{id}")
    @PssPermissionRequired(anon = true)
    @Operation(
            summary = "Gets the checksum for a download",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Checksum retrieved",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = ChecksumAdto.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Checksum not found"
                    ),
                    @ApiResponse(
                            responseCode = "403",
                            description = "Expired or invalid token or the user does not have permission to access this " +
                                    "resource"
                    ),
            })
    public ChecksumAdto downloadChecksum(@PathParam("id") String id) {
        // A null checksum is the only not-found signal checked here; notFound() returns the
        // exception, which is thrown so the client receives the documented 404.
        String checksum = getLogic().downloadLogic().getDownloadChecksum(id);
        if (checksum == null) {
            throw notFound();
        }
        return new ChecksumAdto(checksum);
    }
}
