/*
 * Walks an incident and all of its descendants, and for every incident that is a copy it finds the
 * incident it was copied from and pairs up their identical clips. An incident counts as a copy
 * when it has a copy-of signature but no signature of its own; its source is fetched through the
 * injected finder from the copy-of basestation and signature. Each clip of the copy is paired with
 * the first source clip whose start and end timestamps match and whose video files carry the same
 * URNs in the same order, and the pairing is appended to a list owned by the caller.
 * matchClipsAndAddToCloned and visitChildIncidents call each other recursively, so children are
 * visited whether or not their parent was a copy.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.function.BiFunction;

import org.hibernate.LazyInitializationException;

public class CopiedIncidentClonedClipMatcher {
    private static final Log LOG = Log.makeLog();

    /**
     * Given the copy-of basestation and signature it returns the source incident, or null when
     * none is found, which only produces a warning.
     */
    private final BiFunction<Basestation,String,Incident> incidentFinder;

    public CopiedIncidentClonedClipMatcher(BiFunction<Basestation,String,Incident> incidentFinder) {
        this.incidentFinder = incidentFinder;
    }

    /**
     * Results accumulate in clonedClips, which the caller supplies and must keep mutable across
     * the whole recursive walk.
     */
    void matchClipsAndAddToCloned(Incident incident, List<LogicImpl.ClonedClipIdMapping> clonedClips) {
        if (isClonedIncident(incident)) {
            Incident original = incidentFinder.apply(incident.getCopyOfBasestation(), incident.getCopyOfSignature());
            if (original != null) {
                matchClips(incident, original, clonedClips);
            } else {
                LOG.warn("During incident cloning, could not find original incident for copied incident with signature %s and basestation %s",
                        incident.getCopyOfSignature(), incident.getCopyOfBasestation());
            }
        }

        visitChildIncidents(incident, clonedClips);
    }

    void visitChildIncidents(Incident incident, List<LogicImpl.ClonedClipIdMapping> clonedClips) {
        try {
            // Recursion depth follows the depth of the child-incident tree, one frame pair per
            // level.
            for (Incident chilIncident : incident.getChildIncidents()) {
                matchClipsAndAddToCloned(chilIncident, clonedClips);
            }
        } catch (LazyInitializationException e) {
            //No hibernate session was available, so it is assumed there are no child incidents.
        }
    }

    boolean isClonedIncident(Incident incident) {
        // For example, copy-of signature set and signature empty gives true; once the incident has
        // its own signature it is no longer treated as a copy.
        return !StringUtil.isEmpty(incident.getCopyOfSignature()) && StringUtil.isEmpty(incident.getSignature());
    }

    void matchClips(Incident incident, Incident original, List<LogicImpl.ClonedClipIdMapping> clonedClips) {
        for (IncidentVideoClip availableClip : incident.getClips()) {
            for (IncidentVideoClip originalClip : original.getClips()) {
                if (matchAndRecordClip(availableClip, originalClip, clonedClips)) {
                    // Stopping at the first match means each clip of the copy is recorded at most
                    // once, though one source clip may be matched by several copy clips.
                    break;
                }
            }
        }
    }

    boolean matchAndRecordClip(IncidentVideoClip availableClip, IncidentVideoClip originalClip, List<LogicImpl.ClonedClipIdMapping> clonedClips) {

        if(ObjectUtil.areEqual(availableClip.getStartTimeStamp(), originalClip.getStartTimeStamp()) &&
                ObjectUtil.areEqual(availableClip.getEndTimeStamp(), originalClip.getEndTimeStamp())) {

            List<VideoFile> availableClipVideos = availableClip.getVideoFiles();
            List<VideoFile> originalClipVideos = originalClip.getVideoFiles();

            // Differing file counts can never match, and this check also prevents get(i) from
            // running past the shorter list in the loop below.
            if(availableClipVideos.size() != originalClipVideos.size()) {
                return false;
            }

            // Comparison is positional, so the same URNs in a different order do not match.
            for(int i = 0; i < availableClipVideos.size(); i++) {
                if(!ObjectUtil.areEqual(availableClipVideos.get(i).getUrn(), originalClipVideos.get(i).getUrn())) {
                    return false;
                }
            }

            // The mapping pairs the source clip's id with the copy's clip object itself, not its
            // id.
            clonedClips.add(new LogicImpl.ClonedClipIdMapping(originalClip.getId(), availableClip));
            return true;
        } else {
            return false;
        }

    }

}
