/*
 * Validates an import profile submitted through the API and turns each failed check into a web
 * application exception, so the request is rejected. The entry method first checks the outer name
 * and profile text. It then parses the profile JSON into the importer's own profile model and runs
 * the remaining checks against that parsed model: time zone, confirm-commit files, antivirus scan
 * regexes, transcription template, forced stream dispositions and, when the setting demands it, a
 * non-empty reference allowlist. The checks run in a fixed order and each one throws, so the first
 * failure decides the error reported.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validator for the API model ImportProfileAdto.
 */
class ImportProfileAdtoValidator {

    private static final Log LOG = Log.makeLog();

    /**
     * Throws an exception (WebApplicationException bad request) if the import profile does not pass validation
     *
     * @param importProfileAdto import profile to validate
     * @param isImportByReferenceAcceptingAllForEmptyAllowlist whether to accept empty allowlists for referenced files
     */
    static void throwIfInvalidAdto(ImportProfileAdto importProfileAdto, boolean isImportByReferenceAcceptingAllForEmptyAllowlist) {
        // This must run before parsing, because validateJson is handed the raw profile text and a
        // missing text is rejected here with a plain message.
        checkRequiredFieldsSet(importProfileAdto);
        com.albenex.pss.importer.profile.ImportProfileAdto profile = validateJson(importProfileAdto.profile, importProfileAdto.automatic);
        if(profile == null) {
            throw PssResource.badRequest("Must use valid JSON");
        }
        validateTimeZone(profile);
        ImportProfileAdtoConfirmCommitFileValidator.validateConfirmCommitFiles(importProfileAdto);
        validateAntivirusScanModes(profile);
        validateTranscriptionTemplate(profile);
        validateForceStreamDisposition(profile);
        // When the setting accepts every path for an empty allowlist, by-reference profiles may be
        // saved without roots; otherwise at least one root is required.
        if(!isImportByReferenceAcceptingAllForEmptyAllowlist) {
            validateReferenceAllowlist(profile);
        }
    }

    private static void validateReferenceAllowlist(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        // Profiles not flagged for import by reference need no allowed roots and skip this check.
        if (!ObjectUtil.isTrue(profile.filesByReference)) {
            return;
        }
        // Null and blank entries don't count, so a list such as [null, "  "] is rejected just like
        // a missing list.
        boolean hasNonEmptyAllowedRoots = profile.allowedReferenceRoots != null && profile.allowedReferenceRoots.stream()
                .anyMatch(v -> v != null && !v.isBlank());
        if (!hasNonEmptyAllowedRoots) {
            throw new PssWebApplicationException("importProfileReferenceAllowlistRequiredError");
        }
    }

    private static void validateForceStreamDisposition(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if (profile.filters != null) {
            for(FileFilterAdto filter : profile.filters) {
                validateStreamDisposition(filter.forceAudioStreamDisposition);
                validateStreamDisposition(filter.forceVideoStreamDisposition);
            }
        }
    }

    private static void validateStreamDisposition(MediaFileConversionInfo.StreamDisposition streamDisposition) {
        // A null value means no forced disposition and passes; any enum constant other than
        // DISCARD, TRANSCODE or COPY is rejected.
        if(streamDisposition != null && streamDisposition != MediaFileConversionInfo.StreamDisposition.DISCARD
            && streamDisposition != MediaFileConversionInfo.StreamDisposition.TRANSCODE
            && streamDisposition != MediaFileConversionInfo.StreamDisposition.COPY) {
                throw new PssWebApplicationException("errorInvalidStreamDispositionValue");
        }
    }

    private static void validateTranscriptionTemplate(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        // An empty template is skipped; a non-empty one is handed to TemplateUtil together with
        // the field name and the error key to report on a syntax error.
        if(StringUtil.isNotEmpty(profile.transcriptionTemplate)) {
            TemplateUtil.validateTemplate("transcriptionTemplate", profile.transcriptionTemplate, "importProfileTemplateSyntaxError");
        }
    }

    private static void checkRequiredFieldsSet(ImportProfileAdto importProfileAdto) {
        if(StringUtil.isEmpty(importProfileAdto.name)) {
            throw PssResource.badRequest("No name provided");
        }
        if(StringUtil.isEmpty(importProfileAdto.profile)) {
            throw PssResource.badRequest("No profile provided");
        }
    }

    private static void validateAntivirusScanModes(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if(profile.fileTypeAntivirusScanModes != null) {
            try {
                // The map keys are regular expressions for file types, and compiling each one
                // rejects bad syntax such as "[mp4" before the importer uses it; the scan-mode
                // values are not checked here.
                for (String key : profile.fileTypeAntivirusScanModes.keySet()) {
                    Pattern.compile(key);
                }
            }
            catch(Throwable e) {
                throw new PssWebApplicationException("errorInvalidRegex");
            }
        }
    }

    private static void validateTimeZone(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if(profile.timezone != null) {
            try {
                // ZoneId.of accepts region IDs such as "Europe/London" and offsets such as
                // "+01:00" and throws on anything else; a null timezone is left unchecked.
                ZoneId.of(profile.timezone);
            }
            catch(Throwable e) {
                throw new PssWebApplicationException("errorInvalidTimezoneId");
            }
        }
    }

    private static com.albenex.pss.importer.profile.ImportProfileAdto validateJson(String profileText, boolean isAutomatic) {
        Gson gson = new Gson();
        com.albenex.pss.importer.profile.ImportProfileAdto profileObject;
        List<String> invalidAttributes;
        try {
            // The text is parsed once as a generic map, so every key the client actually sent is
            // visible.
            Map<String, Object> profileElements = gson.fromJson(profileText, new TypeToken<Map<String, Object>>(){}.getType());
            profileObject = gson.fromJson(profileText, com.albenex.pss.importer.profile.ImportProfileAdto.class);
            // Round-tripping the typed object back into a map keeps only the fields the model
            // knows, with their values as Gson writes them.
            Map<String, Object> modelElements = gson.fromJson(gson.toJson(profileObject), new TypeToken<Map<String, Object>>(){}.getType());
            // Removing the matching entries leaves the keys the model lacks, plus any whose value
            // changed in the round trip; for example {"monitorPath":"/in","foo":1} leaves ["foo"].
            profileElements.entrySet().removeAll(modelElements.entrySet());
            invalidAttributes = new ArrayList<>(profileElements.keySet());
            // Automatic profiles must have a monitorPath. Missing required fields go into the same
            // list as unknown keys, so a single error names all of them.
            if(isAutomatic) {
                // An archive path is required when the cleanup mode is unset, RENAME or MOVE;
                // other modes don't need one.
                boolean archiveFileRequired = profileObject.cleanupMode == null
                    || profileObject.cleanupMode == com.albenex.pss.importer.profile.ImportProfileAdto.ImportCleanupMode.RENAME
                    || profileObject.cleanupMode == com.albenex.pss.importer.profile.ImportProfileAdto.ImportCleanupMode.MOVE;
                if(StringUtil.isEmpty(profileObject.monitorPath)) {
                    invalidAttributes.add("monitorPath");
                }
                if(archiveFileRequired && StringUtil.isEmpty(profileObject.archivePath)) {
                    invalidAttributes.add("archivePath");
                }
            }
        }
        catch(Exception e) {
            LOG.error(e.getMessage());
            throw new PssWebApplicationException("importProfileTextInvalid");
        }
        // Unknown and missing attributes are reported together, joined with ", ".
        if(!invalidAttributes.isEmpty()) {
            LOG.error(invalidAttributes.toString());
            throw new PssWebApplicationException("errorInvalidProfileAttribute", String.join(", ", invalidAttributes));
        }
        return profileObject;
    }
}
