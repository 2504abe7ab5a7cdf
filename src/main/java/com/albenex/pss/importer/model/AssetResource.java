package com.albenex.pss.importer.model;

import com.albenex.pss.importer.metadata.Metadata;
import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.manager.audit.AuditContext;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoDownloadInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetResource {

	private final Path path;
	private String filename;
	private PssFileType fileType;
	private final boolean dir;
	private boolean container;
	private boolean shouldProcess;
	private boolean shouldImport;
	private MediaFileConversionInfo mediaConversion;

	// Indicates whether filetype and/or metadata files has been applied to the
	// AssetResource.
	private boolean mapped;

	// Indicates whether logic has been applied to the AssetResource.
	private boolean computed;
	private boolean processed;

	/**
	 * Source device for the asset, if one is specified in the metadata.
	 */
	private Device source;

	// Indicates whether AssetResource is a (pseudo) sidecar file.
	private boolean sidecar;

	// Indicates whether AssetResource is the root self-contained container
	// file, for a PDF or HTML resource, and its associated child docs/images.
	private boolean multiAssetRoot;
	private Set<AssetFile> assetFiles;

	// Indicates whether AssetResource is a reference to the underlying
	// media file, e.g., a metadata file or duration file, that has
	// already been imported, and it's the original resource (and not
	// a converted version) that is required.
	private boolean referencedResource;

	/**
	 * The metadata associated with the asset.
	 */
	private final Metadata metadata = new Metadata();
	private VideoDownloadInfo info;
	private AssetResource parent;
	private List<AssetResource> children = new ArrayList<>();
	private List<AssetResource> references = new ArrayList<>();
	private ImportMediaFile mediaFile;
	private FileFilterAdto fileFilter;
	private Map<String, String> keyMap;
	private Set<String> mandatoryProperties = new HashSet<>();
	private Incident incident;
	private final List<IncidentVideoClip> incidentVideoClips = new ArrayList<>();
	private String antivirusMessage;
	private AuditContext antivirusAuditContext;
	/**
	 * Starts as NO_ANTIVIRUS, unlike AntiVirusDetails, which starts as NOT_SCANNED.
	 */
	private ImportMediaFile.AntivirusResult antivirusResult = ImportMediaFile.AntivirusResult.NO_ANTIVIRUS;
	private ImportedResourceType importedResourceType;

	public enum ImportedResourceType {

		/**
		 * Imported file is unchanged.
		 */
		UNCHANGED,

		/**
		 * Imported file is original instance of converted original.
		 */
		ORIGINAL,

		/**
		 * Imported file is converted instance of converted original.
		 */
		CONVERTED;
	}

	/**
	 * Contains details of antivirus result and any error message.
	 */
	public static class AntiVirusDetails {
		public ImportMediaFile.AntivirusResult antivirusResult = ImportMediaFile.AntivirusResult.NOT_SCANNED;
		public boolean antivirusFailed;
		public String antivirusMessage;
		public AuditEntry antivirusAuditEntry;
	}

	public AssetResource(AssetResource parent, Path path, String filename, PssFileType fileType, boolean dir, Long filesize) {
		this(parent, path, filename, fileType, dir, false, filesize);
	}

	public AssetResource(AssetResource parent, Path path, String filename, PssFileType fileType, boolean dir, boolean container, Long filesize) {
		this.parent = parent;
		this.path = path;
		this.filename = filename;
		// Goes through setFileType so the UNKNOWN and PDF mapping also applies to the constructed
		// type.
		setFileType(fileType);
		this.dir = dir;
		this.container = container;
		initMetadata(filesize);
	}

	final void initMetadata(Long filesize) {
		// The same "import-filename" key that setFilename writes, so a rename replaces this entry.
		metadata.put("import-filename", filename);
		// Directories never get a size entry, and neither does a file whose size is null.
		if (!dir && filesize != null) {
			metadata.put("import-file-size", filesize.longValue());
		}
	}

	public Path getPath() {
		return path;
	}

	public void setFilename(String filename) {
		this.filename = filename;
		metadata.put("import-filename", filename);
	}

	public String getFilename() {
		return filename;
	}

	public ImportMediaFile getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(ImportMediaFile mediaFile) {
		this.mediaFile = mediaFile;
	}

	public boolean isDir() {
		return dir;
	}

	public boolean isContainer() {
		return container;
	}

	public void setContainer(boolean container) {
		this.container = container;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Creates new Metadata node as a child of 'this' node, if necessary.
	 *
	 * @param path
	 *            Path to use to create Metadata node.
	 * @param trustedSource
	 *            Whether the metadata comes from a trusted source.
	 * @return Metadata object as described above.
	 */
	public Metadata createMetadata(Path path, boolean trustedSource) {
		return metadata.create(path, trustedSource);
	}

	/**
	 * Specifies the file type.
	 *
	 * @return File type associated with file.
	 */
	public PssFileType getFileType() {
		return fileType;
	}

	public final void setFileType(PssFileType fileType) {
		// UNKNOWN and PDF are both stored as DIGEST_ONLY, so getFileType never returns either of
		// them.
		this.fileType = ((fileType == PssFileType.UNKNOWN) || (fileType == PssFileType.PDF)) ? PssFileType.DIGEST_ONLY : fileType;
	}

	public VideoDownloadInfo getInfo() {
		return info;
	}

	public void setInfo(VideoDownloadInfo info) {
		this.info = info;
	}

	public boolean shouldImport() {
		return shouldImport;
	}

	public void setShouldImport(boolean shouldImport) {
		this.shouldImport = shouldImport;
	}

	public boolean shouldProcess() {
		return shouldProcess;
	}

	public void setShouldProcess(boolean shouldProcess) {
		this.shouldProcess = shouldProcess;
	}

	public List<AssetResource> getChildren() {
		return children;
	}

	public List<AssetResource> getReferences() {
		return references;
	}

	/**
	 * Returns the parent of the current node, if it exists. Only the root node
	 * would not contain a parent.
	 *
	 * @return Parent node, or null.
	 */
	public AssetResource getParent() {
		return parent;
	}

	/**
	 * Sidecar resources count as metadata even when their file type does not.
	 */
	public boolean isMetadata() {
		return fileType.isMetadata() || isSidecar();
	}

	public FileFilterAdto getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(FileFilterAdto fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * Adding any child turns this node into a container; a resource already in the list, by
	 * equals, is not added twice.
	 */
	public void addChildResource(AssetResource resource) {
		if (!container) {
			setContainer(true);
		}
		if (!children.contains(resource)) {
			children.add(resource);
		}
	}

	public Set<String> getMandatoryProperties() {
		return mandatoryProperties;
	}

	public Map<String, String> getKeyMap() {
		return keyMap;
	}

	public Incident getIncident() {
		return incident;
	}

	public void setIncident(Incident incident) {
		this.incident = incident;
	}

	public List<IncidentVideoClip> getIncidentVideoClips() {
		return incidentVideoClips;
	}

	public void addIncidentVideoClip(IncidentVideoClip incidentVideoClip) {
		incidentVideoClips.add(incidentVideoClip);
	}

	public ImportMediaFile.AntivirusResult getAntivirusResult() {
		return antivirusResult;
	}

	public void setAntivirusResult(ImportMediaFile.AntivirusResult antivirusResult) {
		this.antivirusResult = antivirusResult;
	}

	/**
	 * @return true if virus found during scan.
	 */
	public boolean isAntivirusFailed() {
		return antivirusResult == ImportMediaFile.AntivirusResult.FAILED;
	}

	/**
	 * @return original message from antivirus scan.
	 */
	public String getAntivirusMessage() {
		return antivirusMessage;
	}

	public void setAntivirusMessage(String antivirusMessage) {
		this.antivirusMessage = antivirusMessage;
	}

	public AuditContext getAntivirusAuditContext() {
		return antivirusAuditContext;
	}

	public void setAntivirusAuditContext(AuditContext antivirusAuditContext) {
		this.antivirusAuditContext = antivirusAuditContext;
	}

	/**
	 * Merges the import profile's properties, mandatory properties and key
	 * maps, together with those of the file filter, into this node. Metadata
	 * of referenced metadata resources not yet attached to this node is copied
	 * into a child <code>Metadata</code> node.
	 *
	 * @param importProfile
	 *            Current import profile.
	 * @param global
	 *            The global metadata associated with an import job.
	 */
	public void mergeMetadata(ImportProfile importProfile, AssetResource global) {
		if (importProfile.getProfile().properties != null) {
			// Profile properties go into their own trusted child node under a fixed path name.
			Metadata profileMetadata = metadata.create(Paths.get("importProfile-properties-metadata"), true);
			importProfile.getProfile().properties.forEach(profileMetadata::put);
		}
		if (importProfile.getProfile().mandatory != null) {
			mandatoryProperties.addAll(importProfile.getProfile().mandatory);
		}
		if (fileFilter != null && fileFilter.mandatory != null) {
			mandatoryProperties.addAll(fileFilter.mandatory);
		}
		// keyMap stays null unless the profile or the file filter has one; filter entries are put
		// last, so they win on duplicate keys.
		if ((importProfile.getProfile().keyMap != null) || ((fileFilter != null) && (fileFilter.keyMap != null))) {
			keyMap = new HashMap<>();
			if (importProfile.getProfile().keyMap != null) {
				keyMap.putAll(importProfile.getProfile().keyMap);
			}
			if (fileFilter != null && fileFilter.keyMap != null) {
				keyMap.putAll(fileFilter.keyMap);
			}
		}
		for (AssetResource resource : references) {
			// Only metadata resources are copied, and each path is copied once, so calling this
			// again does not duplicate reference metadata.
			if (resource.isMetadata() && !metadata.containsPath(resource.path)) {
				// Only the job's global resource is marked as a trusted source; when global is
				// null, nothing is trusted.
				Metadata referenceMetadata = metadata.create(resource.path, global != null && (resource == global));
				for (String key : resource.metadata.keySet()) {
					// Values are fetched with false as the second argument of get, the same as for
					// every key copied here.
					referenceMetadata.put(key, resource.metadata.get(key, false));
				}
				mandatoryProperties.addAll(resource.mandatoryProperties);
			}
		}
	}

	/**
	 * @return true if AssetResource is part of a zip container. This includes
	 *         AssetResources that are themselves part of a zip container, or
	 *         are the result of extracting files from a zip archive.
	 */
	public boolean isInZipContainer() {
		// Walks up the tree; only an AssetZip ancestor returns true, and the root returns false.
		if (parent != null) {
			return parent.isInZipContainer();
		}
		return false;
	}

	/**
	 * Returns the file as an instance of <code>DeviceFile</code>: the original
	 * file if this is the original copy of a converted asset, otherwise the
	 * video file.
	 *
	 * @return File as an instance of <code>DeviceFile</code>.
	 */
	public DeviceFile getDeviceFile() {
		// mediaFile must be set before this is called, or it fails with a NullPointerException.
		return isOriginalCopyOfConvertedAsset() ? mediaFile.getOriginalFile() : mediaFile.getVideoFile();
	}

	/**
	 * @return true if this a copy of an original (non-converted) AssetResource.
	 */
	public boolean isOriginalCopyOfConvertedAsset() {
		// Stays false until setImportedResourceType is called, because the field starts as null.
		return importedResourceType == ImportedResourceType.ORIGINAL;
	}

	/**
	 * @return true if this AssetResource has been converted.
	 */
	public boolean isConverted() {
		return importedResourceType == ImportedResourceType.CONVERTED;
	}

	public void setImportedResourceType(ImportedResourceType importedResourceType) {
		this.importedResourceType = importedResourceType;
	}

	/**
	 * @return Conversion info, if the file has been converted.
	 */
	public MediaFileConversionInfo getMediaConversion() {
		return mediaConversion;
	}

	public void setMediaConversion(MediaFileConversionInfo conversion) {
		this.mediaConversion = conversion;
	}

	public boolean shouldProbeFileType() {
		// An explicit forceProbe on the file filter overrides the default, which is to probe only
		// media types.
		if (fileFilter != null && fileFilter.forceProbe != null) {
			return fileFilter.forceProbe;
		}
		return fileType.isMedia();
	}

	public boolean isRecoveryData() {
		return fileType == PssFileType.PSS_RECOVERY_DATA;
	}

	public void setReferencedResource(boolean referencedResource) {
		this.referencedResource = referencedResource;
	}

	public boolean isReferencedResource() {
		return referencedResource;
	}

	public boolean isMapped() {
		return mapped;
	}

	public void setMapped(boolean mapped) {
		this.mapped = mapped;
	}

	public boolean isComputed() {
		return computed;
	}

	public void setComputed(boolean computed) {
		this.computed = computed;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public Device getSource() {
		return source;
	}

	public void setSource(Device source) {
		this.source = source;
	}

	public boolean isSidecar() {
		return sidecar;
	}

	public void setSidecar(boolean sidecar) {
		this.sidecar = sidecar;
	}

	public boolean isMultiAssetRoot() {
		return multiAssetRoot;
	}

	public void setMultiAssetRoot(boolean multiAssetRoot) {
		this.multiAssetRoot = multiAssetRoot;
	}

	public boolean isMultiFileAsset() {
		// True for any descendant of a multi-asset root, however deep, but false for the root
		// itself.
		return parent != null && (parent.isMultiAssetRoot() || parent.isMultiFileAsset());
	}

	/**
	 * @return Multi-file asset that this asset is part of.
	 */
	public AssetResource getMultiAssetRoot() {
		// Returns the nearest multi-asset root found walking up, or null if there is none.
		if (multiAssetRoot) {
			return this;
		} else if (parent != null) {
			return parent.getMultiAssetRoot();
		}
		return null;
	}

	public Set<AssetFile> getAssetFiles() {
		return assetFiles;
	}

	public void setAssetFiles(Set<AssetFile> assetFiles) {
		this.assetFiles = assetFiles;
	}
}
