package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * The playback policy (/api/settings/playback-policy): footage older than the given number of
 * seconds (counted from when it was recorded) can be played only after the viewer gives a
 * reason; null means no reason is ever asked for.
 */
@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW)
public class PlaybackPolicyResource extends PssSubResource {

    /** Web API JSON for the playback policy. */
    public static class PlaybackPolicyAdto extends BaseSettingsAdto {
        public Integer playbackReasonRequiredSecsSinceRecorded;

        public PlaybackPolicyAdto() {
        }

        public PlaybackPolicyAdto(Settings settings, boolean readOnly) {
            super(settings, readOnly);
            playbackReasonRequiredSecsSinceRecorded = settings.getPlaybackReasonRequiredSecsSinceRecorded();
        }
    }

    protected PlaybackPolicyResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public PlaybackPolicyAdto getPlaybackPolicy() {
        boolean readOnly = !hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new PlaybackPolicyAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT)
    public PlaybackPolicyAdto updatePlaybackPolicy(PlaybackPolicyAdto adto) {
        if (adto != null && adto.playbackReasonRequiredSecsSinceRecorded != null && adto.playbackReasonRequiredSecsSinceRecorded < 0) {
            throw badRequest("Invalid playback reason age");
        }
        SettingsResource.updateSettings(this, adto,
                settings -> settings.setPlaybackReasonRequiredSecsSinceRecorded(adto.playbackReasonRequiredSecsSinceRecorded));
        return getPlaybackPolicy();
    }
}
