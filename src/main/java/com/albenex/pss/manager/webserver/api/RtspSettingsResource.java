/*
 * Serves the RTSP streaming settings over REST. A read gathers the configured outputs, the output
 * IPs, an edit-permission flag and the ONVIF port into one RtspSettingsAdto, reading the shared
 * settings through SettingsResource.withLocked. A write first turns the request DTOs into model
 * objects, rejecting bad input with a bad request, then applies them through
 * SettingsResource.updateSettings and returns a fresh read. The output and IP listings return
 * empty lists when the streaming feature is not licensed. The latest-domains and latest-ips
 * endpoints pass the current output count and the per-IP output capacity to OnvifRtspUtil, and
 * turn any failure into a bad request.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.onvif.OnvifRtspUtil;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputAdto;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.manager.webserver.api.dto.RtspSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * View permission on the class covers every endpoint, and the PUT methods also require the edit
 * permission.
 */
@PssPermissionRequired(PssPermission.STREAMING_SETTINGS_VIEW)
public class RtspSettingsResource extends PssSubResource {
    protected RtspSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public RtspSettingsAdto getRtspConfig() {
        // Both lists are gathered before the locked block, each taking the settings lock on its
        // own, so the lambda below only reads the settings and the ONVIF port.
        List<RtspOutputAdto> outputAdtos = getRtspOutputs();
        List<RtspOutputIpAdto> outputIpAdtos = getRtspOutputIps();
        // The GET needs only view permission, so readOnly tells the client whether the edit
        // endpoints will accept it.
        boolean readOnly = !hasPermission(PssPermission.STREAMING_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new RtspSettingsAdto(s, readOnly, outputAdtos, outputIpAdtos, getLogic().getInitSettings().getOnvifPort()));
    }

    @PUT
    @PssPermissionRequired(PssPermission.STREAMING_SETTINGS_EDIT)
    public RtspSettingsAdto setRtspConfig(RtspSettingsAdto adto) {
        // Both lists are converted before the licence check and the update, so malformed outputs
        // or IPs are rejected before any setting changes.
        List<RtspOutput> outputs = sanitizeRtspOutputFromDtos(adto.rtspOutputs);
        List<RtspOutputIp> outputIps = sanitizeRtspOutputIpFromDtos(adto.rtspOutputIps);

        // Only this auth mode depends on a licence, and every other mode passes through.
        if(adto.rtspAuthMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH && !PssOptionalFeature.hasOnvifPssAuth()) {
            throw badRequest("BASIC_WITH_ONVIF_AUTH is not licensed");
        }

        SettingsResource.updateSettings(this, adto, s ->
                s.updateRtspSettings(adto.rtspServerEnabled, adto.rtspAuthMode, adto.rtspServerUser, adto.rtspServerPass, adto.rtspVideoCodec, adto.rtspAudioCodec,
                        outputs, outputIps, adto.rtspMultiDeviceMode, adto.rtspServerPort, adto.rtspHistoricFootage, adto.rtspAutoChannelAssignmentEnabled, adto.rtspAutoChannelAssignmentEnabled,
                        adto.rtspBackChannelAudioEnabled, adto.rtspBackChannelAudioCodec));

        // The response is a fresh read, so it reflects what was stored, including derived lists
        // and the readOnly flag.
        return getRtspConfig();
    }

    @GET
    @Path("/outputs")
    public List<RtspOutputAdto> getRtspOutputs() {
        if(!PssOptionalFeature.hasStreaming()) {
            return Collections.emptyList();
        }
        return SettingsResource.withLocked(this, settings -> getLogic().onvifLogic().getRtspOutputs(settings));
    }

    @PUT
    @Path("/outputs")
    @PssPermissionRequired(PssPermission.STREAMING_SETTINGS_EDIT)
    public void updateRtspOutputs(List<RtspOutputAdto> outputAdtos) {
        // The current configuration is passed as the DTO argument that updateSettings expects, and
        // only the outputs are replaced inside the lambda.
        RtspSettingsAdto adto = getRtspConfig();
        SettingsResource.updateSettings(this, adto, s -> s.setRtspOutputs(sanitizeRtspOutputFromDtos(outputAdtos)));
    }

    /**
     * A null list gives an empty result. Each output may set at most one of operator, device or
     * tvmPanelIndex, and setting none gives an RtspOutput with all three null. For example,
     * operator and device both set sum to 2 and cause a bad request.
     */
    private List<RtspOutput> sanitizeRtspOutputFromDtos(List<RtspOutputAdto> outputAdtos) {
        List<RtspOutput> outputs = new ArrayList<>();
        if(outputAdtos == null) {
            return Collections.emptyList();
        }
        for(RtspOutputAdto adto : outputAdtos) {
            PssUserOrGroup operator = null;
            Device device = null;
            Integer panelIndex = null;
            if((adto.operator != null ? 1 : 0) + (adto.device != null ? 1 : 0) + (adto.tvmPanelIndex != null ? 1 : 0) > 1) {
                throw badRequest("Output has multiple types");
            }
            if(adto.operator != null) {
                // The operator must resolve to a user, not a group, or the request fails with the
                // errorOperatorIsGroup key.
                operator = sanitizeUserFromDto(adto.operator, true, "errorOperatorIsGroup");
            }
            if(adto.device != null) {
                // The single device is validated through the list-based sanitizeDevices, and its
                // one result is taken.
                device = sanitizeDevices(Collections.singletonList(adto.device), true).getFirst();
            }
            if(adto.tvmPanelIndex != null) {
                panelIndex = adto.tvmPanelIndex;
            }
            outputs.add(new RtspOutput(operator, device, panelIndex, adto.lockedTimeStamp));
        }
        return outputs;
    }

    private List<RtspOutputIp> sanitizeRtspOutputIpFromDtos(List<RtspOutputIpAdto> outputIpAdtos) {
        List<RtspOutputIp> outputIps = new ArrayList<>();
        if(outputIpAdtos == null) {
            return Collections.emptyList();
        }
        // The init-setting IP mappings are inverted so client addresses can be turned back into
        // keys. Collectors.toMap throws IllegalStateException if two keys share the same value.
        Map<String, String> reverseMappings = getLogic().getInitSettings().getRtspIpMappings().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        for(RtspOutputIpAdto adto : outputIpAdtos) {
            if(adto.address == null) {
                throw badRequest("Missing address in IP output");
            }
            // If the mappings hold key A with value B, a submitted address B is stored as A, and
            // an address with no mapping is stored unchanged.
            String mappedAddress = reverseMappings.get(adto.address);
            if(mappedAddress == null) {
                mappedAddress = adto.address;
            }

            String address = mappedAddress;
            String mac = adto.mac;
            int assignedStart = adto.assignedStart;
            int assignedEnd = adto.assignedEnd;
            String parentMac = adto.parentMac;
            outputIps.add(new RtspOutputIp(address, mac, assignedStart, assignedEnd, parentMac));
        }
        return outputIps;
    }

    @GET
    @Path("/latest-domains/{count:\\d+}")
    public List<RtspOutputIpAdto> getRtspLatestOutputDomainsCount(@PathParam("count") long count) {
        return SettingsResource.withLocked(this, settings -> {
            try {
                // Any exception from the calculation becomes a bad request carrying the
                // exception's text.
                return OnvifRtspUtil.getRtspLatestOutputDomains(count, settings.getRtspOutputs().size(),
                        getLogic().getInitSettings().getRtspOutputsPerIp());
            } catch(Exception e) {
                throw badRequest(e.toString());
            }
        });
    }

    @GET
    @Path("/latest-ips/{count:\\d+}")
    public List<RtspOutputIpAdto> getRtspLatestOutputIpsCount(@PathParam("count") long count) {
        return SettingsResource.withLocked(this, settings -> {
            try {
                // The same mapping is used both to list the current IPs and to compute the latest
                // ones, so both see addresses in the same form.
                Map<String, String> mappings = getLogic().getInitSettings().getRtspIpMappings();
                return OnvifRtspUtil.getRtspLatestOutputIps(count, settings.getRtspOutputs().size(),
                        OnvifRtspUtil.getRtspOutputIps(settings, mappings), getLogic().getInitSettings().getRtspOutputsPerIp(), mappings);
            } catch(Exception e) {
                throw badRequest(e.toString());
            }
        });
    }

    @GET
    @Path("/latest-ips")
    public List<RtspOutputIpAdto> getRtspLatestOutputIps() {
        // MULTI_DOMAIN mode lists domains and every other mode lists IPs, both with a count of 0
        // in place of the count path parameter.
        if(SettingsResource.withLocked(this, s -> s.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN)) {
            return SettingsResource.withLocked(this, settings -> {
                try {
                    return OnvifRtspUtil.getRtspLatestOutputDomains(0, settings.getRtspOutputs().size(),
                            getLogic().getInitSettings().getRtspOutputsPerIp());
                } catch(Exception e) {
                    throw badRequest(e.toString());
                }
            });
        }
        return SettingsResource.withLocked(this, settings -> {
            try {
                Map<String, String> mappings = getLogic().getInitSettings().getRtspIpMappings();
                return OnvifRtspUtil.getRtspLatestOutputIps(0, settings.getRtspOutputs().size(),
                        OnvifRtspUtil.getRtspOutputIps(settings, mappings), getLogic().getInitSettings().getRtspOutputsPerIp(), mappings);
            } catch(Exception e) {
                throw badRequest(e.toString());
            }
        });
    }

    @GET
    @Path("/ips")
    public List<RtspOutputIpAdto> getRtspOutputIps() {
        if(!PssOptionalFeature.hasStreaming()) {
            return Collections.emptyList();
        }
        // The mappings are passed so the returned IPs are expressed through the init-setting
        // address mappings.
        return SettingsResource.withLocked(this, settings -> OnvifRtspUtil.getRtspOutputIps(settings, getLogic().getInitSettings().getRtspIpMappings()));
    }
}
