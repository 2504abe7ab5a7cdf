/*
 * Serves read-only JSON views of the custom field definitions of the family given at construction.
 * Each endpoint looks up that family's field set through the custom fields logic on every call,
 * limits it to what the current visit may read, and turns each field into a CustomFieldAdto with
 * its default value and the request locale. The list relies on the field set's own visibility
 * filter. The single-field lookup makes its own checks for deletion and read access.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom field definitions of one family (incident, media, share reason ...), as the
 * resource that owns the family offers them under its "customFields" path. Only the fields the
 * caller may read are listed; each carries the field's default value, so a client can build an
 * entry form from the list.
 */
@Produces(MediaType.APPLICATION_JSON)
public class CustomFieldsResource extends PssSubResource {

    /**
     * Fixed by the owning resource. Every lookup resolves the field set for this family, so the
     * same class serves any family.
     */
    private final CustomFieldFamily family;

    public CustomFieldsResource(PssResourceContext resourceContext, CustomFieldFamily family) {
        super(resourceContext);
        this.family = family;
    }

    @GET
    @Operation(summary = "Lists the custom fields the caller may read.",
            responses = {
                @ApiResponse(responseCode = "200", description = "The custom fields, in display order.",
                        content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                array = @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class)))),
                @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            })
    public List<CustomFieldAdto> getCustomFields() {
        // Fetched on each request rather than held in a field.
        CustomFieldSet fieldSet = getFieldSet();
        CFLocale locale = getLocale();
        List<CustomFieldAdto> result = new ArrayList<>();
        // The visit decides which fields appear, and the result keeps the order of the returned
        // fields. A family with no readable fields yields an empty JSON array, not a 404.
        for (CustomField field : fieldSet.getVisibleFields(getVisit())) {
            // Passes the same flag values as the single-field endpoint, so keep both calls in step
            // when changing how a field is rendered.
            result.add(CustomFieldAdto.create(field, field.getDefaultValue(), locale, true, false));
        }
        return result;
    }

    @GET
    @Path("{name}")
    @Operation(summary = "Returns one custom field, by name.",
            responses = {
                @ApiResponse(responseCode = "200", description = "The custom field.",
                        content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                schema = @Schema(implementation = CustomFieldAdto.class))),
                @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                @ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
                @ApiResponse(responseCode = "404", description = "No such field, or the caller may not read it")
            })
    public CustomFieldAdto getCustomField(
            @Parameter(description = "Name of the custom field.") @PathParam("name") String name) {
        // The lookup can return null, which the next check handles together with deleted and
        // unreadable fields.
        CustomField field = getFieldSet().findField(name, true);
        // A field the caller may not read is reported as missing rather than forbidden, so its
        // existence is not revealed.
        if (field == null || field.isDeleted() || !CustomFields.canRead(field, getVisit())) {
            // All three cases give the same 404, so a client cannot tell them apart.
            throw notFound();
        }
        return CustomFieldAdto.create(field, field.getDefaultValue(), getLocale(), true, false);
    }

    private CustomFieldSet getFieldSet() {
        // Resolved through the logic layer on every call, with the family chosen at construction.
        return getLogic().customFieldsLogic().getFieldSet(family);
    }
}
