package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;
import java.util.Map;

/**
 * The reply of the ArcGIS geocoding service's findAddressCandidates operation, passed through to
 * the web client: the spatial reference of the coordinates and the matching places, best first.
 */
public class ArcGisAddressCandidatesAdto {

    public SpatialReference spatialReference;
    public List<Candidate> candidates;

    public static class SpatialReference {
        public Integer wkid;
        public Integer latestWkid;
    }

    public static class Candidate {
        public String address;
        public Location location;
        public double score;
        /** The output fields asked for (all of them), as the service names them. */
        public Map<String, Object> attributes;
        public Extent extent;
    }

    public static class Location {
        public double x;
        public double y;
    }

    public static class Extent {
        public double xmin;
        public double ymin;
        public double xmax;
        public double ymax;
    }
}
