package com.albenex.pss.importer;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Recovery files: a pair of a metadata file ({@link PssFileType#PSS_RECOVERY_META}) and a data file
 * ({@link PssFileType#PSS_RECOVERY_DATA}) with the same name, which {@link AssetImporter} imports as one group.
 * The support page builds a zip of such pairs from the videos of a source device.
 */
public class RecoveryImportProcessor {

    /** The support page's request; {@code device} and {@code filter} are filled in by the resource. */
    public static class CreateRecoveryAdto {
        public String sourceSerial;
        public int count;
        public String accessControlKey;
        public transient Device device;
        public transient VideoFileFilter filter;
    }

    /** The metadata file of one recovery pair. */
    public static class RecoveryInfoAdto {
        public String sourceSerial;
        public String filename;
        public Date startTime;
        public String accessControlKey;
        public Date created;
    }

    /**
     * Writes {@code adto.count} recovery pairs to the zip, taking the device's videos oldest first and starting
     * again from the first when there are fewer videos than pairs.
     */
    public static void generateRecoveryZip(Logic logic, ZipOutputStream zos, CreateRecoveryAdto adto, Date timestamp) throws IOException {
        List<VideoFile> videos;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            videos = ctxt.db.videoFiles.find(adto.filter, VideoFileSortOrder.STARTTIME_ASC, new PagedSearchSpec(0, adto.count)).getResults();
        }
        String prefix = adto.sourceSerial + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp) + "_";
        for (int i = 0; i < adto.count && !videos.isEmpty(); i++) {
            VideoFile video = videos.get(i % videos.size());
            RecoveryInfoAdto info = new RecoveryInfoAdto();
            info.sourceSerial = adto.sourceSerial;
            info.filename = video.getName();
            info.startTime = video.getStartTimeStamp();
            info.accessControlKey = adto.accessControlKey;
            info.created = timestamp;
            zos.putNextEntry(new ZipEntry(prefix + i + ".pssdrecinf"));
            zos.write(MetadataGsonBuilder.createSimpleGson().toJson(info).getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry(prefix + i + ".pssdrecdat"));
            try (InputStream in = logic.getFileStoreFileUnsafe(video).read()) {
                in.transferTo(zos);
            }
            zos.closeEntry();
        }
    }
}
