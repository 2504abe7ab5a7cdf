/*
 * Builds replication metadata for one video file and records which exported temp files carry its
 * footage. The constructor converts the temp-file handles to local references up front.
 * iterateVideoFiles looks up the file's metadata, attaches the file names, and passes it to the
 * processor at most once. Files stored as directories list every asset temp file by name; others
 * name the single exported file.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.videos.VideoFileMetadataManager;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.AttachedFilesMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Task to create the replication metadata for a single video file.
 */
public class CreateVideoFileReplicationMetadataTask extends CreateReplicationMetadataTask {

	private final VideoFile videoFile;

	/**
	 * Null when no single file was given; only files not stored as directories read it.
	 */
	private final ExportTempFileLocalReference singleFileReference;

	/**
	 * Maps each asset's metadata to the local reference of its exported temp file.
	 */
	private final Map<AssetFileMetadata,ExportTempFileLocalReference> assetFileToExportTempFileMap;

	private final OriginalFile of;

	private final ExportTempFileLocalReference originalTmpFile;

	/**
	 * Constructs a new create replication metadata task.
	 * 
	 * @param helper export task helper
	 * @param singleFile single file, or {@code null}
	 * @param assetFileNameToTmpFileMap asset file name to temp file maps
	 * @param videoFile video file to process
	 * @param originalTmpFile original temp file
	 * @param of original file
	 */
	public CreateVideoFileReplicationMetadataTask( ExportTaskHelper helper, ExportTempFile singleFile,
			Map<AssetFileMetadata,ExportTempFile> assetFileNameToTmpFileMap, VideoFile videoFile, ExportTempFile originalTmpFile,
			OriginalFile of ) {
		super( helper );
		this.singleFileReference = singleFile != null ? singleFile.getLocalReference() : null;
		// Keys are unique because the source is a map; Collectors.toMap throws if any local
		// reference is null.
		this.assetFileToExportTempFileMap = assetFileNameToTmpFileMap.entrySet().stream()
				.collect( Collectors.toMap( Map.Entry::getKey, e -> e.getValue().getLocalReference() ) );
		this.videoFile = videoFile;
		this.originalTmpFile = originalTmpFile == null ? null : getLocalRef( originalTmpFile );
		this.of = of;
	}

	@Override
	protected void iterateVideoFiles( MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor ) {
		VideoFileMetadataManager videoFileMetadataManager = helper.getLogic().dependencyResolver()
				.getInstanceOf( VideoFileMetadataManager.class );
		VideoFileMetadata metadata = videoFileMetadataManager.getVideoFileMetadata( videoFile, metadataBuilder );
		// When the manager returns null, the processor is never called and nothing is emitted for
		// this file.
		if ( metadata != null ) {
			String uploadOriginalFileName = originalTmpFile == null ? null : originalTmpFile.getLocalFile().getName();
			String originalFileName = of == null ? null : of.getName();
			Integer audioIndex = of == null ? null : of.getAudioStreamIndex();
			
			if ( videoFile.isStoredAsDirectory() ) {
				// Keeps the source map's iteration order; keyed by temp file name, so assets
				// sharing a name keep only the last one.
				LinkedHashMap<String,AssetFileMetadata> tmpFileNameToAssetFileMap = new LinkedHashMap<>();
				for (var entry : assetFileToExportTempFileMap.entrySet()) {
					tmpFileNameToAssetFileMap.put(entry.getValue().getLocalFile().getName(), entry.getKey());
				}
				metadata.setAttachedFootageMetadata( new AttachedFilesMetadata( videoFile.getName(), uploadOriginalFileName,
						originalFileName, audioIndex, tmpFileNameToAssetFileMap ) );
			} else {
				// Files not stored as directories depend on a single file having been passed to
				// the constructor.
				assert singleFileReference != null;

				String filename = singleFileReference.getLocalFile().getName();
				// A null asset map marks the single-file form.
				metadata.setAttachedFootageMetadata(
						new AttachedFilesMetadata( filename, uploadOriginalFileName, originalFileName, audioIndex, null ) );
			}
			processor.process( metadata );
		}
	}

}
