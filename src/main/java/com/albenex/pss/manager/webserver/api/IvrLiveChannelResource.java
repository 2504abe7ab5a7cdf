/*
 * Controls pan, tilt, zoom and presets of the local video channel whose id is given at
 * construction. Each endpoint first resolves the channel, so an unknown id yields 404 before the
 * request input is looked at; after that a missing body, a blank preset name or a channel without
 * a PTZ controller is ignored silently.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.input.ptz.LocalPtzController;
import com.albenex.pss.ivr.input.ptz.PtzFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.PtzControlAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import java.util.ArrayList;
import java.util.List;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@PssPermissionRequired(PssPermission.IVR_INCAR)
public class IvrLiveChannelResource extends PssSubResource {

    private int id;

    public IvrLiveChannelResource(final PssResourceContext ctxt, final int id) {
        super(ctxt);
        this.id = id;
    }

    @POST
    @Path("/move")
    public void move(final PtzControlAdto adto) {
        var input = getLocalChannel(id);
        if (adto == null) {
            return;
        }
        final LocalPtzController ptz = input.getPtzController();
        if (ptz == null) {
            return;
        }
        // Holding the controller's move lock keeps the axis moves and applyMoves of one request
        // from interleaving with others using the same lock; only axes present in the body move,
        // e.g. pan and zoom set with tilt null moves two axes.
        synchronized (ptz.moveSynchronization()) {
            if (adto.pan != null) {
                input.getPtzController().move(PtzFeature.PAN, adto.pan);
            }
            if (adto.tilt != null) {
                input.getPtzController().move(PtzFeature.TILT, adto.tilt);
            }
            if (adto.zoom != null) {
                input.getPtzController().move(PtzFeature.ZOOM, adto.zoom);
            }
            // The moves set above take effect through applyMoves, called here with 500.
            ptz.applyMoves(500);
        }
    }

    @POST
    @Path("/presets/{presetName}")
    public void goToPreset(@PathParam("presetName") final String presetName) {
        var input = getLocalChannel(id);
        if (StringUtils.isEmpty(presetName)) {
            return;
        }
        final LocalPtzController ptz = input.getPtzController();
        if (ptz != null) {
            ptz.gotoPreset(presetName);
        }
    }

    @DELETE
    @Path("/presets/{presetName}")
    public void removePreset(@PathParam("presetName") final String presetName) {
        var input = getLocalChannel(id);
        if (StringUtils.isEmpty(presetName)) {
            return;
        }
        final LocalPtzController ptz = input.getPtzController();
        if (ptz != null) {
            // Removal is fire-and-forget; the completion callback does nothing.
            ptz.removePreset(presetName, () -> {});
        }
    }

    @PUT
    @Path("/presets/{presetName}")
    public void createOrUpdatePreset(@PathParam("presetName") final String presetName) {
        var input = getLocalChannel(id);
        if (StringUtils.isEmpty(presetName)) {
            return;
        }
        final LocalPtzController ptz = input.getPtzController();
        if (ptz != null) {
            // Create-or-update is a remove followed by a create: creating from the current
            // position runs inside the removal callback, so it starts only after the removal has
            // completed.
            ptz.removePreset(presetName, () -> ptz.createPresetFromCurrentPosition(presetName, () -> {}));
        }
    }

    @GET
    @Path("/presets")
    public List<String> getPresets() throws InterruptedException {
        List<String> presets = new ArrayList<>();
        var input = getLocalChannel(id);
        final LocalPtzController ptz = input.getPtzController();
        if (ptz != null) {
            // The method declares InterruptedException for this call; a channel without PTZ gets
            // an empty list.
            presets = ptz.getPresetsSync();
        }
        return presets;
    }

    private LocalVideoChannel getLocalChannel(final int id) {
        final LocalVideoChannel input = getLogic().ivrLogic().getChannel(this.id);
        if (input != null) {
            return input;
        }
        // Unknown channel ids end the request with 404 NOT_FOUND.
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

}
