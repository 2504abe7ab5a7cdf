/*
 * Checks a file reference sent with an asset import request before the file is imported in place,
 * and throws a bad import request on the first failure. The path is resolved and must fall outside
 * a deny list, which is built from settings and from the application's configuration,
 * infrastructure and platform keys folders. It must also fall inside the profile's allowed roots;
 * with an empty allowlist it is accepted only if the setting permits it. An existing file must be
 * a non-empty regular file. If the file is gone, a sibling ".vmex" recovery file is read to find
 * where an earlier import moved it, and that location goes through the same permission check. The
 * recovered moved-to path and job signature are written back into the reference object, so the
 * caller sees them after validation.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.AssetImportFileReferenceAdto;
import com.albenex.pss.importer.RecoveryFileReferenceAdto;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ImportProfileFileReferenceValidator {

    private static final Log LOG = Log.makeLog();

    /**
     * Supplies the denied folders, the infrastructure folder and the empty-allowlist setting.
     */
    private final InitSettings initSettings;
    /**
     * Used to parse the recovery file's JSON.
     */
    private final Gson gson;

    public ImportProfileFileReferenceValidator(InitSettings initSettings, Gson gson) {
        this.initSettings = initSettings;
        this.gson = gson;
    }

    /**
     * The name is used only to identify the reference in error messages.
     */
    void validateFileReference(String name, AssetImportFileReferenceAdto fileReferenceAdto, Logic logic, ImportProfile importProfile) {
        if (fileReferenceAdto == null) {
            throw AssetImportsResource.badImportRequest("Invalid or missing file reference for ref " + name);
        }
        if (StringUtil.isEmpty(fileReferenceAdto.path)) {
            throw AssetImportsResource.badImportRequest("File reference path is empty for ref " + name);
        }
        // Both fields are set only from a recovery file further down, so a request that already
        // carries them is rejected.
        if (StringUtil.isNotEmpty(fileReferenceAdto.movedToPath) || StringUtil.isNotEmpty(fileReferenceAdto.importJobSignature)) {
            throw AssetImportsResource.badImportRequest("File reference contains invalid fields for ref " + name);
        }
        // The permission check runs before any file system probing, so a denied path is refused
        // even when it doesn't exist.
        validatePermissionsToReferencedFile(fileReferenceAdto.path, importProfile, name);
        try {
            Path referencedPath = Paths.get(fileReferenceAdto.path);
            // The recovery file is the absolute referenced path with ".vmex" appended; for example
            // /data/a.mp4 gives /data/a.mp4.vmex.
            Path recoveryReferencedPath = Paths.get(String.format("%s.vmex", referencedPath.toAbsolutePath()));
            if (Files.exists(referencedPath)) {
                if (Files.isDirectory(referencedPath)) {
                    throw AssetImportsResource.badImportRequest("File reference path is a directory : " + referencedPath);
                }
                if (Files.size(referencedPath) == 0) {
                    throw AssetImportsResource.badImportRequest("File reference path has zero size : " + referencedPath);
                }
            } else { // Validate based on the recovery file and move to path
                validateRecoveryFileReference(fileReferenceAdto, referencedPath, recoveryReferencedPath, logic);
                // movedToPath has just been filled from the recovery file, so the new location
                // must also pass the deny list and the allowlist.
                validatePermissionsToReferencedFile(fileReferenceAdto.movedToPath, importProfile, name);
            }
        }
        catch (IOException e) {
            throw AssetImportsResource.badImportRequest("Error accessing file reference path : " + fileReferenceAdto.path + " : " + e.getMessage());
        }
    }

    private void validateRecoveryFileReference(AssetImportFileReferenceAdto assetImportFileReference, Path referencedPath, Path recoveryReferencedPath, Logic logic) {
        try {
            if (!Files.exists(recoveryReferencedPath)) {
                throw AssetImportsResource.badImportRequest("File reference path does not exist : " + referencedPath);
            }
            if (Files.isDirectory(recoveryReferencedPath)) {
                throw AssetImportsResource.badImportRequest("Recovery file reference path is a directory : " + recoveryReferencedPath);
            }
            if (Files.size(recoveryReferencedPath) == 0) {
                throw AssetImportsResource.badImportRequest("Recovery file reference path has zero size : " + recoveryReferencedPath);
            }
            // Content that Gson reads as nothing yields null and is rejected below, even though
            // the size check passed.
            RecoveryFileReferenceAdto recoveryFileReferenceAdto = gson.fromJson(Files.readString(recoveryReferencedPath), RecoveryFileReferenceAdto.class);
            if (recoveryFileReferenceAdto == null) {
                throw AssetImportsResource.badImportRequest("Recovery file reference path is empty : " + recoveryReferencedPath);
            }
            if (StringUtil.isEmpty(recoveryFileReferenceAdto.importJobSignature)) {
                throw AssetImportsResource.badImportRequest("Recovery file reference path has no import job signature : " + recoveryReferencedPath);
            }
            if (StringUtil.isEmpty(recoveryFileReferenceAdto.movedToPath)) {
                throw AssetImportsResource.badImportRequest("Recovery file reference path has no moved to path : " + recoveryReferencedPath);
            }
            if (!Files.exists(Paths.get(recoveryFileReferenceAdto.movedToPath))) {
                throw AssetImportsResource.badImportRequest("The reference file was moved but the expected location does not exist : " + recoveryFileReferenceAdto.movedToPath);
            }
            // A job in state COMPLETED or POST_PROCESS_FAILED means the file has already been
            // imported. Unknown signatures and other states let the import go ahead.
            ImportJob existingImport = logic.importLogic().getImportJob(recoveryFileReferenceAdto.importJobSignature);
            if (existingImport != null && (existingImport.getState() == ImportJob.ImportJobState.COMPLETED || existingImport.getState() == ImportJob.ImportJobState.POST_PROCESS_FAILED)) {
                throw AssetImportsResource.badImportRequest("The referenced file has already been imported. See job signature : " + recoveryFileReferenceAdto.importJobSignature);
            }
            // These are written into the caller's object only after every check has passed.
            assetImportFileReference.movedToPath = recoveryFileReferenceAdto.movedToPath;
            assetImportFileReference.importJobSignature = recoveryFileReferenceAdto.importJobSignature;
        }
        catch (IOException e) {
            throw AssetImportsResource.badImportRequest("Error accessing recovery file reference path : " + recoveryReferencedPath + " : " + e.getMessage());
        }
        catch (JsonParseException e) {
            throw AssetImportsResource.badImportRequest("Recovery file reference path has invalid content : " + recoveryReferencedPath + " : " + e.getMessage());
        }
    }

    private void validatePermissionsToReferencedFile(String filePath, ImportProfile importProfile, String name) {
        // Normalising removes "." and ".." first, so "/allowed/../etc" cannot pass a startsWith
        // check against "/allowed".
        Path pathToValidate = Paths.get(filePath).normalize();
        try {
            // toRealPath also resolves symbolic links, so a link inside an allowed root is judged
            // by its target. It fails for a file that doesn't exist, such as an original that has
            // been moved.
            pathToValidate = pathToValidate.toRealPath();
        } catch (IOException e) {
            // The fallback keeps the normalised absolute path without resolving links.
            pathToValidate = pathToValidate.toAbsolutePath();
            LOG.warn("Error resolving real path to the file reference for provided path: " + filePath);
        }
        // Path.startsWith compares whole name elements, so a denied "/etc" matches "/etc/x" but
        // not "/etcetera".
        if (getSensitiveRootDenylist().stream().anyMatch(pathToValidate::startsWith)) {
            throw AssetImportsResource.badImportRequest("File reference path is denied for ref " + name);
        }
        List<String> allowedRoots = importProfile.getProfile().allowedReferenceRoots;
        final boolean hasAllowlist = allowedRoots != null && !allowedRoots.isEmpty();
        if (hasAllowlist) {
            // Each root string is turned into a Path and compared by name elements, so a relative
            // root never matches the absolute path being checked.
            if (allowedRoots.stream().noneMatch(pathToValidate::startsWith)) {
                throw AssetImportsResource.badImportRequest("File reference path is not allowed for ref " + name);
            }
            return;
        }
        // With a missing or empty allowlist, any path not on the deny list passes only when this
        // setting allows it.
        if (!initSettings.isImportByReferenceAcceptingAllForEmptyAllowlist()) {
            throw AssetImportsResource.badImportRequest("File reference path is not allowed for ref " + name);
        }
    }

    /**
     * The list is rebuilt on every call from the current settings, and blank entries are dropped
     * before they become paths.
     */
    private List<Path> getSensitiveRootDenylist() {
        List<Path> denyListFromSettings = initSettings.getImportByReferenceDeniedFolders().stream()
                .filter(StringUtils::isNotBlank)
                .map(Path::of)
                .flatMap(ImportProfileFileReferenceValidator::absoluteAndRealPaths)
                .toList();
        List<Path> denyList = new ArrayList<>(denyListFromSettings);
        // If the configuration folder can't be found, the infrastructure folder is left out as
        // well, because it is added later in the same try block.
        try {
            denyList.add(OsUtil.getAppConfigDir().toPath().toAbsolutePath().normalize());
            denyList.add(initSettings.getInfrastructureDir().toPath().toAbsolutePath().normalize());
        } catch (FileNotFoundException e) {
            LOG.error("Error finding path to VMEX configuration file, path will be omitted in validator.");
        }
        // The platform keys folder may be null, and it is then left off the list.
        Optional.ofNullable(OsUtil.getPlatformKeysDir())
                .map(dir -> dir.toPath().toAbsolutePath().normalize())
                .ifPresent(denyList::add);
        return denyList;
    }

    private static Stream<Path> absoluteAndRealPaths(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        try {
            return Stream.of(absolute, absolute.toRealPath());
        } catch (IOException e) {
            return Stream.of(absolute);
        }
    }
}
