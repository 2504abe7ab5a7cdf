package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.EvidenceExportFileNamer;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import java.io.IOException;
import java.util.Date;

/**
 * The export as an export template (file names, metadata content) sees it: the job (signature,
 * description, who made it and when, profile), the incident, clip and video exported, and the
 * names of the exported files. The file names are asked of the namer only when a template reads
 * them, as the namer itself renders templates with this model.
 */
public class ExportDataModel extends IncidentTemplateModel
{
	private final ExportTaskHelper helper;
	private final OriginalFile originalFile;
	private final String filename;

	/**
	 * @param originalFile - the original file exported, null for none
	 * @param filename - the name of the file the template is for, null for none
	 */
	public ExportDataModel(ExportTaskHelper helper, Incident incident, IncidentVideoClip clip, VideoFile videoFile,
			EvidenceExportFileNamer namer, OriginalFile originalFile, String filename)
	{
		super(incident, clip, videoFile, clip == null || incident == null ? 0 : incident.getClips().indexOf(clip), namer);
		this.helper = helper;
		this.originalFile = originalFile;
		this.filename = filename;
	}

	private ExportJob job()
	{
		return helper.getJob();
	}

	/** The incident exported (the default metadata path asks whether it is in a collection). */
	public IncidentTemplateModel getIncident()
	{
		return new IncidentTemplateModel(incident, null, null, 0, namer);
	}

	public String getExportSignature()
	{
		return job().getSignature();
	}

	public String getExportDescription()
	{
		return job().getDescription();
	}

	public String getCreatedBy()
	{
		return job().getCreatedBy();
	}

	public Date getExportCreated()
	{
		return job().getJobCreationTimeStamp();
	}

	public String getProfile()
	{
		return job().getProfile() == null ? null : job().getProfile().getName();
	}

	public String getFilename()
	{
		return filename;
	}

	public String getOriginalFilename()
	{
		return originalFile != null ? originalFile.getName() : videoFile == null ? null : videoFile.getOriginalName();
	}

	/** The exported name of the clip's converted footage, null without a clip or namer. */
	public String getConvertedClipFilename() throws IOException
	{
		return clip == null || namer == null ? null : namer.getExportConvertedClipName(clip);
	}

	/** The exported name of the video's original footage, null without a video or namer. */
	public String getOriginalFootageFilename() throws IOException
	{
		return videoFile == null || namer == null ? null : namer.getExportOriginalFileName(videoFile, originalFile, null, clip);
	}

	/** The name of the export metadata file, null without a namer. */
	public String getMetadataFilename() throws IOException
	{
		return namer == null ? null : namer.getExportMetadataFilename();
	}
}
