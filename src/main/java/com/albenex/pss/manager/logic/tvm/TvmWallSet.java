package com.albenex.pss.manager.logic.tvm;

import java.util.HashMap;

/**
 * A set of TV walls looked up by identifier: the shared walls, or the walls of one HTTP session.
 * Not synchronized; TvmLogic guards every access with its lock.
 */
public class TvmWallSet extends HashMap<String, TvmWall> {
    private static final long serialVersionUID = 1L;

    public TvmWallSet() {
    }

    /** Adds the wall under its identifier, replacing any wall with the same identifier. */
    public void add(TvmWall wall) {
        put(wall.getIdentifier(), wall);
    }
}
