package com.albenex.pss.mediaserver.annotation;

import com.albenex.codecserver.FilterFrameInfo;

/**
 * The filter arguments an annotation provider works out for one frame: the redaction command, the
 * crop and the colour adjustment; each stays null when not needed.
 */
public class MediaFrameAnnotations {
    public String redactCommandString;
    public String cropArgs;
    public FilterFrameInfo.FilterFrameEqArgs eqArgs;
}
