/*
 * Returns one batch of audit log entries together with a readToken that the client sends back to
 * continue reading after this batch.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Response containing audit log entries with pagination token for streaming.")
public class AuditLogTrailAdto {

    @ArraySchema(
            schema = @Schema(implementation = AuditLogAdto.class, description = "List of audit logs."))
    public List<AuditLogAdto> entries;

    @Schema(description = "Token to fetch the next results from the audit logs.")
    public String readToken;
}
