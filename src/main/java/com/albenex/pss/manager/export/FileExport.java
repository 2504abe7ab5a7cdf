package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.StringUtil;

import java.io.File;

/**
 * Automatic exports of single videos (to a file path, the clearance service, the middleware or
 * the vault) and the checks of a file export's output.
 */
public class FileExport {

    /** Why a path is refused: the message key and its arguments. */
    public static class ValidationError {
        public final UiBundle.Key error;
        public final Object[] arguments;

        public ValidationError(UiBundle.Key error, Object... arguments) {
            this.error = error;
            this.arguments = arguments;
        }
    }

    private FileExport() {
    }

    /**
     * Null when the directory is absolute and the name a plain file name (no separators, no "..",
     * nothing the file systems refuse); else the reason.
     */
    public static ValidationError validatePath(String path, String name) {
        if (StringUtil.isEmpty(path) || path.isBlank()) {
            return new ValidationError(UiBundle.Key.ExportFilePathEmpty);
        }
        if (!new File(path).isAbsolute()) {
            return new ValidationError(UiBundle.Key.ExportFilePathNotAbsolute, path);
        }
        if (StringUtil.isEmpty(name) || name.isBlank() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.contains("\\")
                || !name.equals(ExportFilenameSanitiser.sanitiseFileName(name))) {
            return new ValidationError(UiBundle.Key.ExportFileNameInvalid, name == null ? "" : name);
        }
        return null;
    }

    /** The profile type of the jobs of an automatic export mode. */
    static ExportProfileType profileTypeFor(Settings.AutoExportMode mode) {
        switch (mode) {
            case FILE_EXPORT:
                return ExportProfileType.FILE;
            case CLEARANCE_EXPORT:
                return ExportProfileType.CLEARANCE_FILE;
            case MIDDLEWARE_EXPORT:
                return ExportProfileType.MIDDLEWARE_FILE;
            case CC_VAULT_EXPORT:
                return ExportProfileType.CC_VAULT_FILE;
            default:
                throw new IllegalArgumentException("No automatic export for mode " + mode);
        }
    }

    /** A new automatic export job of the video, with the output path and name templates of the settings. */
    public static ExportJob createAutoFileExportJob(Logic logic, VideoFile video, Settings.AutoExportMode mode) {
        return createAutoFileExportJob(logic, video, logic.getSettings().getAutoFileExportPath(),
                logic.getSettings().getAutoFileExportName(), mode);
    }

    /**
     * A new automatic export job of the video (not yet stored), with the built-in profile of the
     * mode's type; the video's owner owns it.
     * @param path - the output path template (for a file export, named in the description)
     * @param name - the output name template (likewise)
     * @throws Error when the built-in profile of the type is missing
     */
    public static ExportJob createAutoFileExportJob(Logic logic, VideoFile video, String path, String name, Settings.AutoExportMode mode) {
        ExportProfileType type = profileTypeFor(mode);
        ExportProfile profile;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            profile = ctxt.db.exportProfiles.getForType(type);
        }
        if (profile == null) {
            throw new Error("ExportProfile " + type + " unavailable");
        }
        String description = "Automatic export of " + video.getName()
                + (mode == Settings.AutoExportMode.FILE_EXPORT ? " to " + new File(StringUtil.isEmpty(path) ? "" : path, StringUtil.isEmpty(name) ? "" : name) : "");
        ExportJob job = new ExportJob(profile, null, description,
                video.getOwner() == null ? "system" : video.getOwner().toString(), null, video.getOwner());
        job.setVideoFile(video);
        job.setAutomatic(true);
        return job;
    }
}
