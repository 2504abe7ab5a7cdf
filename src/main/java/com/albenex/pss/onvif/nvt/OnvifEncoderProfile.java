package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver20.media.wsdl.MediaProfile;

/**
 * What one address of the ONVIF encoder offers: the block of RTSP outputs assigned to that RTSP
 * output address (all outputs of the first block for the fallback profile without an address),
 * each published as a media profile whose token is the output's stream identifier. Video source
 * tokens are "vs-N" and their configuration tokens "vsc-N", N being the output index.
 */
public class OnvifEncoderProfile {

    private final OnvifEncoder encoder;
    private final RtspOutputIp outputIp;

    private OnvifEncoderProfile(OnvifEncoder encoder, RtspOutputIp outputIp) {
        this.encoder = encoder;
        this.outputIp = outputIp;
    }

    /** @param outputIp the address and block, or null for the fallback profile */
    public static OnvifEncoderProfile create(OnvifEncoder encoder, RtspOutputIp outputIp) {
        return new OnvifEncoderProfile(encoder, outputIp);
    }

    public RtspOutputIp getOutputIp() {
        return outputIp;
    }

    public int getFirstOutput() {
        return outputIp == null ? 0 : outputIp.getAssignedStart();
    }

    public int getLastOutput() {
        return outputIp == null ? encoder.getOutputsPerIp() - 1 : outputIp.getAssignedEnd();
    }

    /** The address clients reach this profile on (mapped to the external address where configured). */
    public String getPublicIpAddress() {
        if (outputIp == null) {
            return encoder.getPublicIpAddress();
        }
        return encoder.getMappedExternalIp(outputIp.getAddress());
    }

    /** The media profiles of the outputs of this block. */
    public List<MediaProfile> getMediaProfiles() {
        List<MediaProfile> profiles = new ArrayList<>();
        for (int i = getFirstOutput(); i <= getLastOutput(); i++) {
            profiles.add(new MediaProfile(encoder.getRtspIdentifier(i), encoder.getRtspDisplayName(i), true));
        }
        return profiles;
    }

    /** The media profile of the stream identifier, or null when no output of this block carries it. */
    public MediaProfile getMediaProfile(String identifier) {
        int output = findOutput(identifier);
        return output < 0 ? null : new MediaProfile(identifier, encoder.getRtspDisplayName(output), true);
    }

    public String getVideoSourceTokenForDid(String did) {
        int output = findOutput(did);
        return output < 0 ? null : "vs-" + output;
    }

    public String getVideoSourceConfigTokenForDid(String did) {
        int output = findOutput(did);
        return output < 0 ? null : "vsc-" + output;
    }

    /** Whether one of the outputs of this block shows the operator (lower-case user name). */
    public boolean hasOperator(String user, List<RtspOutput> outputs) {
        if (user == null || outputs == null) {
            return false;
        }
        for (int i = getFirstOutput(); i <= getLastOutput() && i < outputs.size(); i++) {
            RtspOutput output = outputs.get(i);
            if (output != null && output.getOperator() != null
                    && user.equals(PssUserOrGroup.getLowerUserName(output.getOperator().getUsername()))) {
                return true;
            }
        }
        return false;
    }

    private int findOutput(String identifier) {
        if (identifier == null) {
            return -1;
        }
        for (int i = getFirstOutput(); i <= getLastOutput(); i++) {
            if (identifier.equals(encoder.getRtspIdentifier(i))) {
                return i;
            }
        }
        return -1;
    }
}
