/*
 * Holds a transcript job's source IDs and its audio stream index.
 */
package com.albenex.pss.manager.webserver.api;

public class TranscriptJobCreateAdto {

	public Long videoId;
	public Long incidentClipId;
	public int audioStreamIndex;
	
}
