package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The incident and clip as an XMP sidecar template sees them: besides the incident model, the
 * Dublin Core / XMP basic values (title, description, creator, create date in XMP date form, GPS
 * coordinates in XMP form).
 */
public class XMPDataModel extends IncidentTemplateModel
{
	private final ExportTaskHelper helper;

	public XMPDataModel(ExportTaskHelper helper, Incident incident, IncidentVideoClip clip)
	{
		super(incident, clip, clip == null || clip.getVideoFiles().isEmpty() ? null : clip.getVideoFiles().get(0),
				clip == null || incident == null ? 0 : incident.getClips().indexOf(clip), null);
		this.helper = helper;
	}

	/** An XMP date (ISO 8601 with offset), null for null. */
	public static String xmpDate(Date date)
	{
		if (date == null)
		{
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		f.setTimeZone(TimeZone.getDefault());
		return f.format(date);
	}

	/** A GPS coordinate in XMP form ("DDD,MM.mmmmK"), null for null. */
	public static String xmpCoordinate(Double value, boolean latitude)
	{
		if (value == null)
		{
			return null;
		}
		double abs = Math.abs(value);
		int deg = (int) abs;
		char ref = latitude ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E');
		return String.format(java.util.Locale.ROOT, "%d,%.6f%c", deg, (abs - deg) * 60, ref);
	}

	public String getTitle()
	{
		return clip != null && clip.getName() != null ? clip.getName() : getName();
	}

	public String getDescription()
	{
		return clip != null && clip.getNotes() != null ? clip.getNotes() : getName();
	}

	/** Who made the export. */
	public String getCreator()
	{
		return helper == null ? null : helper.getJob().getCreatedBy();
	}

	public String getCreateDate()
	{
		return xmpDate(clip != null ? clip.getStartTimeStamp() : getCreated());
	}

	public String getModifyDate()
	{
		return xmpDate(clip != null ? clip.getEndTimeStamp() : getEdited());
	}

	public String getMetadataDate()
	{
		return xmpDate(new Date());
	}

	public String getGpsLatitude()
	{
		return xmpCoordinate(getLatitude(), true);
	}

	public String getGpsLongitude()
	{
		return xmpCoordinate(getLongitude(), false);
	}
}
