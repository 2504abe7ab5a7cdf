package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Web API JSON for who may see a video file: its owner, whom it is shared with and whether it is
 * restricted. A change may give the whole share list, or users to add and remove, and may apply
 * to every file of the recording.
 */
@Schema(description = "Security settings of a video file.")
public class VideoFileSecurityAdto {

    @Schema(description = "Whether the file is restricted.")
    public Boolean isRestricted;

    @Schema(implementation = UserNameAdto.class, description = "Owner of the file.")
    public UserNameAdto owner;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users the file is shared with."))
    public Collection<UserNameAdto> sharedWith;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users to add to the share list. Only used for updates."))
    public Collection<UserNameAdto> addSharedWith;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users to remove from the share list. Only used for updates."))
    public Collection<UserNameAdto> removeSharedWith;

    @Schema(description = "Apply the change to every file of the recording. Only used for updates.")
    public boolean wholeRecording;

    public VideoFileSecurityAdto() {
    }

    public VideoFileSecurityAdto(VideoFile file) {
        if (file.getOwner() != null) {
            owner = new UserNameAdto(file.getOwner());
        }
        List<UserNameAdto> shares = new ArrayList<>(file.getShares().size());
        for (PssUserOrGroup shareUser : file.getShares().keySet()) {
            shares.add(new UserNameAdto(shareUser));
        }
        sharedWith = shares;
        isRestricted = file.isRestricted();
    }
}
