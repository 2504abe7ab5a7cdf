package com.albenex.pss.manager.logic;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permission a visit holds for one action on one object only (for example to play one video
 * through an anonymous access link), as opposed to a role permission.
 */
public final class SpecificActionPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of object the permission is for. */
    public enum ObjectType {
        ACCESS_URL,
        DEVICE,
        EXPORT,
        INCIDENT,
        SELF_SERVICE_PROFILE,
        VIDEO
    }

    /** The action the permission allows. */
    public enum ActionType {
        VIEW,
        VISIBLE,
        PLAY,
        DOWNLOAD,
        LIVE_VIEW,
        CREATE_USER,
        PASSWORD_RESET
    }

    private final ObjectType objectType;

    private final long id;

    private final ActionType action;

    public SpecificActionPermission(ObjectType objectType, long id, ActionType action) {
        this.objectType = objectType;
        this.id = id;
        this.action = action;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public long getId() {
        return id;
    }

    public ActionType getAction() {
        return action;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecificActionPermission p && p.objectType == objectType && p.id == id && p.action == action;
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectType, id, action);
    }

    @Override
    public String toString() {
        return action + " " + objectType + " " + id;
    }
}
