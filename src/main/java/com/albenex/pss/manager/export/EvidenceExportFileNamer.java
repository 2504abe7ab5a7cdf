/*
 * Derives the relative names under which an incident's converted clips, per-video files,
 * originals, transcriptions and metadata are written in an export, and the folder names of child
 * incidents. Converted and transcription names come from a clip's position in the clip list
 * captured at construction, plus a video's position within that clip; originals use the video's
 * URN. Names passed through the add methods are recorded in a set that the has methods query, so a
 * name counts as present only after it was added. Converted names take their extension from a
 * per-clip map that must be filled first.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.FileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class EvidenceExportFileNamer 
{
    protected Incident incident;
    protected List<IncidentVideoClip> incidentClips;
    /**
     * Names registered through addFile; only membership is ever checked, so adding the same name
     * twice has no extra effect.
     */
    private HashSet<String> files = new HashSet<String>();
    /**
     * Extension appended to every converted name for a clip; fill it through
     * setIncidentClipExtension before asking for those names.
     */
    protected HashMap<IncidentVideoClip, String> clipExtensions = new HashMap<IncidentVideoClip, String>();
    /**
     * Child incident to its own namer; left empty here and filled by the templated subclass, which
     * consults it for child folder names.
     */
    protected Map<Incident, EvidenceExportFileNamer> namerMap = new HashMap<>();

    public EvidenceExportFileNamer(Incident incident)     
    {
        this(incident, Incident::getClips);
    }
    
    /**
     * The supplier fixes which clips are numbered: every clip index below is a position in this
     * list, so leaving a clip out shifts the numbers of the clips after it.
     */
    public EvidenceExportFileNamer(Incident incident, Function<Incident, List<IncidentVideoClip>> clipSupplier)     
    {
        this.incident = incident;
        incidentClips = clipSupplier.apply(incident);
    }

    public void setIncidentClipExtension(IncidentVideoClip clip, String extension)
    {
        clipExtensions.put(clip, extension);
    }

    public boolean hasOriginal(VideoFile vf, OriginalFile of) throws IOException
    {        
        return files.contains(getExportOriginalFileName(vf, of));
    }    
    
    public boolean hasConvertedFile(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {        
        // A null clip reports false without building a name.
        return jobSeg != null ? files.contains(getExportConvertedFileName(jobSeg, vf)) : false;
    } 
    
    public boolean hasConvertedFile(IncidentVideoClip jobSeg) throws IOException
    {        
        return files.contains(getExportConvertedClipName(jobSeg));
    } 
    
    public String getExportConvertedFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {
        // Example: a clip at position 2 of the clip list, a video at position 0 within it and
        // extension .mp4 give clip-2-0.mp4; a video not in the clip yields index -1, giving
        // clip-2--1.mp4.
        int vidIndex = jobSeg.getVideoFiles().indexOf(vf);
        return getSegmentClipBaseFileName(jobSeg) + "-" + vidIndex + clipExtensions.get(jobSeg);
    }   
    
    public String addExportConvertedFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {        
        return addFile(getExportConvertedFileName(jobSeg, vf));
    }         
    
    public String addExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException
    {        
        return addFile(getExportConvertedClipName(jobSeg));
    }        
    
    public String getExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException
    {        
        return getExportConvertedClipName(jobSeg, null);    
    }          
    
    public String getExportConvertedClipName(IncidentVideoClip jobSeg, String withExtension) throws IOException
    {        
        // An explicit extension replaces the stored one; with null, the extension set for this
        // clip is used.
        return getSegmentClipBaseFileName(jobSeg) + (withExtension != null ? withExtension : clipExtensions.get(jobSeg));
    }

    protected String getSegmentClipBaseFileName(IncidentVideoClip jobSegment)
    {
        // indexOf matches with equals, so a clip missing from the list is numbered -1.
        int segmentIndex = incidentClips.indexOf(jobSegment);
        return getSegmentClipBaseFileName(segmentIndex, null);
    }

    protected String getSegmentClipBaseFileName(int segmentIndex, Integer vidIndex)
    {
        // Example: (3, null) gives clip-3 and (3, 1) gives clip-3-1.
        String name = "clip-" + segmentIndex;
        if (vidIndex != null)
            name += "-" + vidIndex;
        return name;
    }

    protected String addExportOriginalFileName(VideoFile vf, OriginalFile of, IncidentVideoClip clip) throws IOException
    {        
        return addFile(getExportOriginalFileName(vf, of, null, clip));        
    }
    
    public String getExportOriginalFileName(VideoFile vf, OriginalFile of) throws IOException
    {
        return getExportOriginalFileName(vf, of, null);
    }

    public String getExportOriginalFileName(VideoFile vf, OriginalFile of, String withExtension) throws IOException
    {
        return getExportOriginalFileName(vf, of, withExtension, null);
    }

    public String getExportOriginalFileName(VideoFile vf, OriginalFile of, String withExtension, IncidentVideoClip jobSeg) throws IOException
    {
        // The name is the video's URN plus -original, followed by either the given extension or a
        // dot and the suffix FileUtil extracts from the video's original name.
        return getExportedOriginalBaseName(vf) + (withExtension != null ? withExtension : "." + FileUtil.getSuffix(vf.getOriginalName(), '.'));
    }

    protected String getExportedOriginalBaseName(VideoFile vf)
    {
        return vf.getUrn()+"-original";
    }

    public String getChildIncidentFolderName(Incident child) throws IOException
    {
        // Child folders are numbered from 1, so the first child is incident1; a child not in the
        // list gets index -1 and thus incident0.
        int index = incident.getChildIncidents().indexOf(child);
        return "incident"+(index+1);
    }
    private String addFile(String file)
    {
        files.add(file);
        return file;
    }

    public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg) throws IOException
    {
        return getExportConvertedClipName(jobSeg);
    }

    public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {
        return getExportConvertedFileName(jobSeg, vf);
    }

    public String getExportOriginalMetadataFileName(VideoFile vf, OriginalFile of) throws IOException
    {
        return getExportOriginalFileName(vf, of);
    }

    public String getExportMetadataFilename() throws IOException {
        return "metadata.json";
    }

    public String getExportTranscriptionFilename(IncidentVideoClip jobSeg) throws IOException {
        return getSegmentClipBaseFileName(jobSeg) + ".pdf";
    }

    public String getExportTranscriptionFilename(IncidentVideoClip jobSeg, VideoFile vf) throws IOException
    {
        int vidIndex = jobSeg.getVideoFiles().indexOf(vf);
        return getSegmentClipBaseFileName(jobSeg) + "-" + vidIndex + ".pdf";
    }

    /**
     * Returns the path unchanged; the templated subclass rewrites it relative to the metadata
     * folder.
     */
    public String getRelativePathToExportMetadata(String path) throws IOException {
        return path;
    }

    public String getIncidentFolderName() throws IOException {
        // Only a child incident gets a folder, named by its 1-based position among its parent's
        // children and ending in a slash; a top-level incident returns the empty string.
        if (incident.getParentIncident() != null)
        {
            int index = incident.getParentIncident().getChildIncidents().indexOf(incident);
            return "incident" + (index + 1) + "/";
        }
        return "";
    }
}
