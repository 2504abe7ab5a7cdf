package com.albenex.pss.mediaserver;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.geom.Rectangle2D;

/**
 * The media request parameters of this server's own resources, on top of the common ones: the
 * annotation to apply (by id, or inline as AnnotationConfig JSON), whether annotation times are
 * relative to the clip bounds, an extra zoom crop ("x,y,width,height" as fractions of the frame)
 * and a request to switch off an optional watermark.
 */
public class PssMediaRequestQueryParams extends MediaRequestQueryParams {

    public String annotationId;
    public String annotation;
    public boolean adjustToBounds;
    public Rectangle2D.Double zoomCrop;
    public boolean suppressWatermark;

    @Override
    protected boolean parseMore(HttpServletRequest request) {
        annotationId = emptyToNull(request.getParameter("annotationId"));
        annotation = emptyToNull(request.getParameter("annotation"));
        adjustToBounds = getBoolean(request, "adjustToBounds", false);
        suppressWatermark = getBoolean(request, "suppressWatermark", false);
        String crop = emptyToNull(request.getParameter("zoomCrop"));
        if (crop != null) {
            String[] parts = crop.split(",");
            if (parts.length != 4) {
                throw new IllegalArgumentException("zoomCrop needs four values: " + crop);
            }
            zoomCrop = new Rectangle2D.Double(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
        }
        return true;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
