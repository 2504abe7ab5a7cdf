package com.albenex.pss.manager.logic.grid;

/**
 * The role of this server in a data grid, read from the "grid.nodeType" init setting. An ISLAND is a
 * server on its own: it holds the database itself and has no workers. MASTER is the older name of
 * CORE and is still written by the master logic.
 */
public enum GridNodeType {
    ISLAND,
    CORE,
    WORKER,
    MASTER
}
