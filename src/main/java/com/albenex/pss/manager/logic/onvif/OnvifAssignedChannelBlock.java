package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A block of ONVIF channels published on one RTSP output address: its address entry and the
 * outputs in its channel slots, in slot order (a null slot is an unused channel).
 */
public class OnvifAssignedChannelBlock {

    /** The output address the block is published on; null until assigned. */
    public RtspOutputIp outputIp;

    private final List<RtspOutput> outputs = new ArrayList<>();

    public void addOutput(RtspOutput output) {
        outputs.add(output);
    }

    /** The outputs in slot order, nulls included. */
    public List<RtspOutput> getOutputs() {
        return Collections.unmodifiableList(outputs);
    }

    public int size() {
        return outputs.size();
    }

    /** The number of slots holding an output. */
    public int getUsedChannels() {
        int used = 0;
        for (RtspOutput output : outputs) {
            if (output != null) {
                used++;
            }
        }
        return used;
    }
}
