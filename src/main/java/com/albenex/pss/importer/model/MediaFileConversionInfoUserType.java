package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

/**
 * Stores a {@link MediaFileConversionInfo} as JSON (the conversion_info column of
 * import_media_file, '{}' for rows from before the column existed).
 */
public class MediaFileConversionInfoUserType extends JsonUserType<MediaFileConversionInfo> {

    public MediaFileConversionInfoUserType() {
        super(MediaFileConversionInfo.class);
    }
}
