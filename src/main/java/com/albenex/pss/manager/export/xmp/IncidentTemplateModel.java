package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.EvidenceExportFileNamer;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an export template (file names, metadata content, export description) sees of an incident,
 * and of the clip and video being exported when there is one: signature, name, owner, times,
 * location, custom field values (by display name) and the clips.
 */
public class IncidentTemplateModel
{
	protected final Incident incident;
	protected final IncidentVideoClip clip;
	protected final VideoFile videoFile;
	protected final int index;
	protected final EvidenceExportFileNamer namer;

	/**
	 * @param clip - the clip exported, null for the incident as a whole
	 * @param videoFile - the video of the clip exported, null for none
	 * @param index - the clip's position in the export
	 * @param namer - names the exported files, null when none are named
	 */
	public IncidentTemplateModel(Incident incident, IncidentVideoClip clip, VideoFile videoFile, int index, EvidenceExportFileNamer namer)
	{
		this.incident = incident;
		this.clip = clip;
		this.videoFile = videoFile;
		this.index = index;
		this.namer = namer;
	}

	public String getSignature()
	{
		return incident == null ? null : incident.getDisplaySignature();
	}

	public String getName()
	{
		return incident == null ? null : incident.getDisplayName();
	}

	public String getOwner()
	{
		return incident == null ? null : nameOf(incident.getOwner());
	}

	public Date getCreated()
	{
		return incident == null ? null : incident.getCreationTimeStamp();
	}

	public Date getEdited()
	{
		return incident == null ? null : incident.getEditTimeStamp();
	}

	public Double getLatitude()
	{
		return incident == null ? null : incident.getLocationLat();
	}

	public Double getLongitude()
	{
		return incident == null ? null : incident.getLocationLng();
	}

	public int getClipCount()
	{
		return incident == null ? 0 : incident.getClipCount();
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isChild()
	{
		return incident != null && incident.isChildIncident();
	}

	/** True for an incident nested in another (a collection of incidents). */
	public boolean isWithinIncidentCollection()
	{
		return isChild();
	}

	/** The incident's place among its collection's incidents, from 1; 0 when it is not in one. */
	public int getChildIndex()
	{
		return isChild() ? incident.getParentIncident().getChildIncidents().indexOf(incident) + 1 : 0;
	}

	/** The incident's custom field values, by field display name. */
	public Map<String, String> getFields()
	{
		return incident == null ? Map.of() : fields(incident.getProperties());
	}

	/** The exported clip, null when the template is for the incident as a whole. */
	public ClipModel getClip()
	{
		return clip == null ? null : new ClipModel(clip);
	}

	public List<ClipModel> getClips()
	{
		List<ClipModel> result = new ArrayList<>();
		if (incident != null)
		{
			for (IncidentVideoClip c : incident.getClips())
			{
				result.add(new ClipModel(c));
			}
		}
		return result;
	}

	/** The exported video, null when none. */
	public VideoModel getVideo()
	{
		return videoFile == null ? null : new VideoModel(videoFile);
	}

	static String nameOf(PssUserOrGroup user)
	{
		return user == null ? null : user.getDisplayName();
	}

	static String text(Variant v)
	{
		if (v == null)
		{
			return null;
		}
		if (v.getText() != null)
		{
			return v.getText();
		}
		if (v.getDate() != null)
		{
			return v.getDate().toString();
		}
		if (v.getTimestamp() != null)
		{
			return v.getTimestamp().toInstant().toString();
		}
		return v.getBool() == null ? null : v.getBool().toString();
	}

	static Map<String, String> fields(Map<CustomField, Variant> properties)
	{
		Map<String, String> result = new LinkedHashMap<>();
		if (properties != null)
		{
			for (Map.Entry<CustomField, Variant> e : properties.entrySet())
			{
				result.put(e.getKey().getDisplayName(), text(e.getValue()));
			}
		}
		return result;
	}

	/** A clip as templates see it. */
	public static class ClipModel
	{
		private final IncidentVideoClip clip;

		ClipModel(IncidentVideoClip clip)
		{
			this.clip = clip;
		}

		public String getName()
		{
			return clip.getName();
		}

		public Date getStart()
		{
			return clip.getStartTimeStamp();
		}

		public Date getEnd()
		{
			return clip.getEndTimeStamp();
		}

		public double getDuration()
		{
			return clip.getDurationInSeconds();
		}

		public String getNotes()
		{
			return clip.getNotes();
		}

		public String getDevice()
		{
			return clip.getDevice() == null ? null : clip.getDevice().getDisplayId();
		}

		public String getOwner()
		{
			return nameOf(clip.getOwner());
		}

		public Map<String, String> getFields()
		{
			return fields(clip.getProperties());
		}

		public List<VideoModel> getVideos()
		{
			List<VideoModel> result = new ArrayList<>();
			for (VideoFile v : clip.getVideoFiles())
			{
				result.add(new VideoModel(v));
			}
			return result;
		}
	}

	/** A video file as templates see it. */
	public static class VideoModel
	{
		private final VideoFile video;

		public VideoModel(VideoFile video)
		{
			this.video = video;
		}

		public String getName()
		{
			return video.getName();
		}

		public String getOriginalName()
		{
			return video.getOriginalName();
		}

		public String getUrn()
		{
			return video.getUrn();
		}

		public Date getStart()
		{
			return video.getStartTimeStamp();
		}

		public Date getEnd()
		{
			return video.getEndTimeStamp();
		}

		public double getDuration()
		{
			return video.getDurationInSeconds();
		}

		public String getDevice()
		{
			return video.getDevice() == null ? null : video.getDevice().getDisplayId();
		}

		public String getOperator()
		{
			return nameOf(video.getOperator());
		}
	}
}
