/*
 * Defines a pipe processor that, after reading a media file, reports what it learned: start time,
 * location, CTS range, duration, codecs, frame size, transform, aspect ratio, bookmarks, PSS
 * header and extra values. The default methods report an identical file mapping, a zero prerecord
 * transition, no corrupt data and empty asset info, so an implementation overrides them only when
 * it knows more.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.Range;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MediaFileMetadataProcessor extends ByteProcessingPipe.PipeProcessor
{
	public Date getStartTime();
	public GeoLocation getLocation();

    public Range<Long> getCtsRange();

	public long getDuration();

	public Boolean getEndOfRecording();

	public int getVideoCodec();
	public int getAudioCodec();

	public int getFrameWidth();
	public int getFrameHeight();
	
	public SimpleTransformMatrix getTransform();
	public VideoDar getDar();
	public int getTicksPerFrame();
	public List<BookmarkInfo> getBookmarks();
	
	public QBoxPssHeader getPssHeader();

	public Map<String, Variant> getAdditionalInformation();

	public default DownloadedToStoredFileMapping getFileMapping()
	{
		return DownloadedToStoredFileMapping.IDENTICAL;
	}

	public default long getPrerecordTransition()
	{
		return 0L;
	}
	
	public default boolean hasCorruptData()
	{
		return false;
	}

	default String getAssetInfo() {
		return "";
	}
}
