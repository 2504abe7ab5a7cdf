/*
 * Request body that holds only the list of custom fields whose values are to be deleted from an
 * incident.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "IncidentDeleteAdto")
@Schema(description = "Data transfer object for deleting incident field values.")
public class IncidentDeleteAdto {

    
    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "User defined fields to delete."))
    public List<CustomFieldAdto> deleteFieldValues;
    
}
