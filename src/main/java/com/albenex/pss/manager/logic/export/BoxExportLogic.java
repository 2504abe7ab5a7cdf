/*
 * Places export files in a Box folder tree and deletes them through a BoxClient. An upload picks
 * the target folder (a subfolder named by the job signature unless a template builds filenames)
 * and walks any slash-separated path, creating missing folders. It then compares a same-named
 * existing file by SHA-1 before uploading, using chunked upload for large known sizes. Deletion
 * follows the same path without creating folders. Folder and file names are matched ignoring case.
 */
package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxUser;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoxExportLogic extends BaseLogic {

	private final static Log LOG = Log.makeLog();

	/**
	 * 52,428,800 bytes (50 MiB); a known size at or above this takes uploadLargeFile.
	 */
	private final static long BOX_LARGE_FILE_SIZE = 50 * 1024 * 1024;

	public BoxExportLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	/**
	 * Opens a session only to read the login of the account the config authenticates as.
	 * try-with-resources closes the session on success and on failure, and a BoxExportException is
	 * logged and then rethrown.
	 */
	public String getServiceAccountEmail(ExportProfileBoxConfig config) throws IOException {
		try (BoxSession boxSession = new BoxSession(logic)) {
			var client = boxSession.startSession(config);
			BoxUser.Info serviceAccountInfo = client.getCurrentUserInfo("login");
			return serviceAccountInfo.getLogin();
		} catch (BoxExportException e) {
			LOG.error(e, "Failed to retrieve service account email from Box");
			throw e;
		}
	}

	/**
	 * Hashes the file with SHA-1 first so shouldUploadFile can compare it with the SHA-1 Box
	 * stores, and passes the file length so large files take the chunked path.
	 */
	public void copyFileToExportDir(BoxClient client, ExportJob job, File f, String targetFileName) throws IOException, InterruptedException {
		var fileHash = DigestController.createSha1Digest(f);
		try (var stream = new FileInputStream(f)) {
			copyStreamToExportDir(client, job, stream, targetFileName, fileHash, f.length());
		}
	}
	
	/**
	 * Package-private and overridable, so a subclass can change how the configured root folder is
	 * obtained.
	 */
	BoxFolder instantiateBoxFolder(BoxClient client, String folderId) {
		return client.folder(folderId);
	}

	/**
	 * Passes a null size, so this overload always uses the single-request uploadFile whatever the
	 * stream's length.
	 */
	public void copyStreamToExportDir(BoxClient client, ExportJob job, InputStream stream, String targetFileName, String fileHash)
			throws IOException, InterruptedException {
		copyStreamToExportDir(client, job, stream, targetFileName, fileHash, null);
	}

	public void copyStreamToExportDir(BoxClient client, ExportJob job, InputStream stream, String targetFileName, String fileHash, Long fileSize)
			throws IOException, InterruptedException {
		var config = job.getProfile().asBoxConfig();
		var parentFolder = instantiateBoxFolder(client, config.boxFolderId);
		final BoxFolder targetFolder;
		// Files go into a subfolder named by the job signature only when none of the three
		// templates builds the filename. Otherwise they go straight into the configured folder.
		if (!job.getProfile().getConvertedFootageTemplate().useTemplateForFilename
				&& !job.getProfile().getOriginalFootageTemplate().useTemplateForFilename
				&& !job.getProfile().getExportMetadataTemplate().useTemplateForFilename) {
			targetFolder = findOrCreateFolder(job.getSignature(), parentFolder);
		} else {
			targetFolder = parentFolder;
		}

		var fileName = targetFileName;
		// With createIfNotFound true, missing intermediate folders are created. For example,
		// "a/b/c.mp4" resolves to folder b under a, with the name c.mp4.
		var fileLocation = resolveFile(fileName, targetFolder, true);

		BoxFolder targetFolderFinal;
		String fileNameFinal;
		if (fileLocation != null) {
			targetFolderFinal = fileLocation.parentFolder;
			fileNameFinal = fileLocation.fileName;
		} else {
			targetFolderFinal = targetFolder;
			fileNameFinal = fileName;
		}

		var doUpload = shouldUploadFile(job, fileNameFinal, targetFileName, fileHash, targetFolderFinal);

		if (doUpload) {
			LOG.info(String.format("Creating file %s in Box", fileNameFinal));
			// A known size of 62,914,560 bytes (60 MiB) goes to uploadLargeFile. A 10 MiB file, or
			// an unknown size, goes to uploadFile.
			if (fileSize != null && fileSize >= BOX_LARGE_FILE_SIZE) {
				targetFolderFinal.uploadLargeFile(stream, fileNameFinal, fileSize);
			} else {
				targetFolderFinal.uploadFile(stream, fileNameFinal);
			}
		}
	}

	/**
	 * Returns false only when a same-named file with an equal SHA-1 exists. A same-named file with
	 * different content is deleted if the profile allows overwrites or the job already records
	 * this target; otherwise an IOException aborts the upload. Only the first name match in
	 * newest-first order is examined.
	 */
	boolean shouldUploadFile(ExportJob job, String fileName, String fullTargetFileName, String fileHash, BoxFolder targetFolder) throws IOException {
		var doUpload = true;

		var childItems = targetFolder.getChildren("date", BoxFolder.SortDirection.DESC);

		for (var item : childItems) {
			if (!(item instanceof BoxFile.Info tmpFile))
				continue;

			if (!StringUtil.areEqualIgnoringCase(tmpFile.getName(), fileName))
				continue;

			if (StringUtil.areEqual(tmpFile.getSha1(), fileHash)) {
				LOG.info("File already exists in Box.");
				doUpload = false;
			} else {
				if (job.getProfile().getOverwriteExistingFiles() || job.hasExportFile(fullTargetFileName)) {
					LOG.info("Matching file name in Box, but wrong content. Deleting conflicting file.");
					var file = tmpFile.getResource();
					file.delete();
					break;
				} else {
					throw new IOException("Target file already exists : " + fullTargetFileName);
				}
			}

			break;
		}

		return doUpload;
	}

	/**
	 * Reuses a child folder whose name matches ignoring case, or else creates one under
	 * parentFolder.
	 */
	public BoxFolder findOrCreateFolder(String folderName, BoxFolder parentFolder) {
		var targetFolder = findFolder(folderName, parentFolder);

		if (targetFolder == null) {
			LOG.info(String.format("Creating folder %s in Box", folderName));
			var parentFolderInfo = parentFolder.createFolder(folderName);
			targetFolder = parentFolderInfo.getResource();
		}
		return targetFolder;
	}

	/**
	 * Scans the listing of parentFolder and returns the first folder whose name equals folderName
	 * ignoring case. A null parent or no match gives null.
	 */
	public BoxFolder findFolder(String folderName, BoxFolder parentFolder) {
		BoxFolder.Info folderInfo = null;
		if (parentFolder != null) {
			var childItems = parentFolder.getChildren("date", BoxFolder.SortDirection.DESC);

			for (var item : childItems) {
				if (item instanceof BoxFolder.Info tmpFolder && StringUtil.areEqualIgnoringCase(tmpFolder.getName(), folderName)) {
					folderInfo = tmpFolder;
					break;
				}
			}
		}

		if (folderInfo != null) {
			return folderInfo.getResource();
		}
		return null;
	}

	/**
	 * Holds the folder that should contain a file together with the file's bare name once path
	 * separators are removed.
	 */
	static class BoxFileLocation {
		final BoxFolder parentFolder;
		final String fileName;

		public BoxFileLocation(String fileName, BoxFolder parentFolder) {
			this.fileName = fileName;
			this.parentFolder = parentFolder;
		}
	}

	/**
	 * Splits on both slash and backslash. Every segment but the last is a folder to descend into,
	 * and the trimmed last segment becomes the file name. A name without separators comes back
	 * unchanged with the given folder. Without createIfNotFound, a missing folder yields null.
	 */
	BoxFileLocation resolveFile(String fileName, BoxFolder parentFolder, boolean createIfNotFound) {
		if (StringUtil.contains(fileName, '/', '\\')) {
			var directoryPaths = StringUtil.split(fileName, "\\/");
			for (var i = 0; i < directoryPaths.length; i++) {
				fileName = directoryPaths[i].trim();
				if (i + 1 < directoryPaths.length) {
					if (createIfNotFound) {
						parentFolder = findOrCreateFolder(fileName, parentFolder);
					} else {
						parentFolder = findFolder(fileName, parentFolder);
						if (parentFolder == null)
							return null;
					}
				}
			}
		}
		return new BoxFileLocation(fileName, parentFolder);
	}

	/**
	 * Resolves the same location an upload would, but never creates folders. It returns quietly if
	 * a folder is missing or no file matches, and deletes only the first case-insensitive name
	 * match.
	 */
	public void deleteTargetFile(BoxClient client, ExportJob job, String targetFileName) throws IOException {

		var config = job.getProfile().asBoxConfig();
		var parentFolder = instantiateBoxFolder(client, config.boxFolderId);
		final BoxFolder targetFolder;
		if (!job.getProfile().getConvertedFootageTemplate().useTemplateForFilename
				&& !job.getProfile().getOriginalFootageTemplate().useTemplateForFilename
				&& !job.getProfile().getExportMetadataTemplate().useTemplateForFilename) {
			targetFolder = findFolder(job.getSignature(), parentFolder);
		} else {
			targetFolder = parentFolder;
		}

		if (targetFolder == null) {
			return;
		}

		var fileLocation = resolveFile(targetFileName, targetFolder, false);
		if (fileLocation == null)
			return;

		var deleted = false;
		var childItems = fileLocation.parentFolder.getChildren("date", BoxFolder.SortDirection.DESC);
		for (var item : childItems) {
			if (item instanceof BoxFile.Info tmpFile && StringUtil.areEqualIgnoringCase(tmpFile.getName(), fileLocation.fileName)) {
				var file = tmpFile.getResource();
				file.delete();
				deleted = true;
				break;
			}
		}

		if (deleted) {
			LOG.info("Deleted file : %s", targetFileName);
		}
	}

}
