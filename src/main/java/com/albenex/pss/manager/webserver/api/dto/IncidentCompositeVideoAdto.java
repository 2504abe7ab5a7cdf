package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the layout of an incident's composite video: the clips in order, each with its
 * offset into the composite.
 */
public class IncidentCompositeVideoAdto {

    /** One clip of the composite video. */
    public static class IncidentCompositeClipAdto {
        public double offset;
        public boolean first;
        public boolean visible;

        public IncidentCompositeClipAdto() {
        }

        public IncidentCompositeClipAdto(double offset, boolean first, boolean visible) {
            this.offset = offset;
            this.first = first;
            this.visible = visible;
        }
    }

    public List<IncidentCompositeClipAdto> clips;
}
