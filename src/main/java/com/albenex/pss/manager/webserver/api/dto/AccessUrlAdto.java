/*
 * Carries a temporary access URL to and from the API. The constructor copies an entity's fields
 * plus a separately supplied url string. The password field holds a placeholder rather than the
 * stored password when read.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.TemporaryAccessUrl;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema( description = "Temporary access URL (anonymous share link) for sharing data." )
public class AccessUrlAdto {

    /**
     * Leaves every field null; only subclasses and code in this package can call it.
     */
    protected AccessUrlAdto() {
    }

    public AccessUrlAdto( TemporaryAccessUrl entity, String url ) {
        this.type = entity.getType();
        this.id = entity.getId();
        this.recipientEmail = entity.getRecipientEmail();
        this.url = url;
        this.expiryDate = entity.getExpiryDate();
        this.title = entity.getTitle();
        this.text = entity.getText();
        // The stored password is not copied out. A protected entity yields the fixed
        // "-(noChange)-" marker and an unprotected one yields null, matching the two response
        // cases the schema describes.
        this.password = entity.isPasswordProtected() ? "-(noChange)-" : null;
    }

    @Schema( description = "Type of the access URL." )
    public TemporaryAccessUrl.AccessUrlType type;

    @Schema( description = "Unique identifier of the access URL." )
    public Long id;

    @Schema( description = "Email address of the recipient." )
    public String recipientEmail;

    @Schema( description = "The generated access URL." )
    public String url;

    @Schema( description = "Expiry date after which the URL will no longer be valid." )
    public Date expiryDate;

    @Schema( description = "Title displayed when accessing the shared content." )
    public String title;

    @Schema( description = "Additional text/message for the recipient." )
    public String text;

    @Schema( description = "Password for access URL protection. Responses return a masked placeholder "
        + "(not the actual password) when protected. Requests should contain the actual password "
        + "to enable protection, or null to disable it." )
    public String password;
}
