/*
 * Builds lock keys from an incident or a video file by pairing a type tag with the object's id, so
 * INCIDENT:5 and VIDEO_FILE:5 are different keys even though the ids match. Keys are immutable and
 * hash by the same two fields equals uses, so they work as map and set keys.
 */
package com.albenex.pss.manager.model.lock;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * The key of a lock: the kind of object locked and its database id. Two keys are equal when both
 * match.
 */
public final class Lockable {

    /**
     * The kinds of object that can be locked.
     */
    public enum LockableType {
        INCIDENT,
        VIDEO_FILE
    }

    private final LockableType type;
    private final Long id;

    public Lockable(LockableType type, Long id) {
        this.type = type;
        this.id = id;
    }

    public static Lockable of(Incident incident) {
        return new Lockable(LockableType.INCIDENT, incident.getId());
    }

    public static Lockable of(VideoFile videoFile) {
        return new Lockable(LockableType.VIDEO_FILE, videoFile.getId());
    }

    /**
     * Two files with the same id give equal keys, so the set can hold fewer keys than there are
     * files.
     */
    public static HashSet<Lockable> createSet(Collection<VideoFile> videoFiles) {
        HashSet<Lockable> ret = new HashSet<>();
        for (VideoFile vf : videoFiles) {
            ret.add(of(vf));
        }
        return ret;
    }

    public LockableType getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // The id is compared with Objects.equals, so two keys of one type with null ids are equal.
        return obj instanceof Lockable that && type == that.type && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
