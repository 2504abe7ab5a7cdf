/*
 * Decides from ffprobe output whether a file should be treated as a HEIF-family still image. The
 * container name must mention mp4 or mov, and then either a listed brand tag or a still-image
 * video stream qualifies.
 */
package com.albenex.pss.importer;

public class HeicImageDetector
{
    private static final String[] HEIF_BRANDS = { "heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "msf1", "avif", "avis" };

    /* 
     * This function examines the output of ffprobe and determines whether the file should be
     * treated as an HEIC/HEIF still image.
     */
    public static boolean isStillImageInIsobmff(FfProbeJsonOutput probe)
    {
        if (probe.format == null || probe.format.format_name == null)
            return false;
        // These are substring checks, so a combined name such as mov,mp4,m4a passes.
        if (!probe.format.format_name.contains("mp4") && !probe.format.format_name.contains("mov"))
            return false;
        // The major brand must equal a listed brand exactly, while compatible_brands is searched
        // as one string.
        if (probe.format.tags != null &&
           (isHeifBrand(probe.format.tags.major_brand) || hasHeifCompatibleBrand(probe.format.tags.compatible_brands)))
        {
            return true;
        }
        return findStillImageStream(probe) != null;
    }

    private static boolean isHeifBrand(String brand)
    {
        if (brand == null)
            return false;
        for (String b : HEIF_BRANDS)
            if (b.equals(brand))
                return true;
        return false;
    }

    private static boolean hasHeifCompatibleBrand(String compatibleBrands)
    {
        if (compatibleBrands == null)
            return false;
        for (String b : HEIF_BRANDS)
            if (compatibleBrands.contains(b))
                return true;
        return false;
    }

    private static FfProbeJsonOutput.Stream findStillImageStream(FfProbeJsonOutput probe)
    {
        for (FfProbeJsonOutput.Stream s : probe.streams)
            if (s !=  null && "video".equals(s.codec_type) && s.disposition != null && s.disposition.still_image != 0)
                return s;
        return null;
    }
}
