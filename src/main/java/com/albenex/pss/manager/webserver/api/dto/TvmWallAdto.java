package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.tvm.TvmPanel;
import com.albenex.pss.manager.logic.tvm.TvmPanelAllowedActions;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Web API JSON for a TV wall: its panels in index order, each with what it shows and what the
 * caller may do with it. Allowed actions are sent as strings, as elsewhere in the web API.
 */
@Schema(description = "A TV wall and its panels.")
public class TvmWallAdto {

    @Schema(description = "Identifier of the wall; the global wall or a wall of the user's session.")
    public String identifier;

    @Schema(description = "Number of panels on the wall.")
    public int panelCount;

    @ArraySchema(schema = @Schema(implementation = TvmPanelAdto.class))
    public List<TvmPanelAdto> panels = new ArrayList<>();

    @Schema(description = "Actions the caller may perform on the wall.")
    public String allowedActions;

    /** One panel of a wall. */
    @Schema(description = "A panel of a TV wall.")
    public static class TvmPanelAdto {

        @Schema(description = "Index of the panel on the wall, from 0.")
        public int index;

        @Schema(description = "True if the panel shows no live view.")
        public boolean empty;

        @Schema(description = "Identifier of the device shown, if any.")
        public String deviceId;

        @Schema(description = "Time the panel last switched view, in milliseconds since the epoch.")
        public long lastSwitchTime;

        @Schema(description = "Stream controls of the live view shown, if any.")
        public TvmLiveViewAdto liveView;

        @Schema(description = "Actions the caller may perform on the panel.")
        public String allowedActions;
    }

    public TvmWallAdto() {
    }

    /**
     * @param panelActions gives the caller's allowed actions for each panel; called once per panel
     */
    public TvmWallAdto(TvmWall wall, TvmWallAllowedActions allowedActions,
            Function<TvmPanel, TvmPanelAllowedActions> panelActions) {
        this.identifier = wall.getIdentifier();
        this.panelCount = wall.getPanelCount();
        this.allowedActions = allowedActions == null ? "" : allowedActions.asString();
        for (TvmPanel panel : wall.getPanels()) {
            TvmPanelAdto p = new TvmPanelAdto();
            p.index = panel.getIndex();
            p.empty = panel.isEmpty();
            p.deviceId = panel.isEmpty() ? null : panel.getDeviceId();
            p.lastSwitchTime = panel.getLastSwitchTime();
            p.liveView = panel.isEmpty() ? null : panel.getLiveView();
            TvmPanelAllowedActions actions = panelActions == null ? null : panelActions.apply(panel);
            p.allowedActions = actions == null ? "" : actions.asString();
            panels.add(p);
        }
    }
}
