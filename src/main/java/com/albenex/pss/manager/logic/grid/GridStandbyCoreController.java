/*
 * Represents one standby core, connected through a GridCoreWebSocket, as seen from the active
 * master. The constructor sets state STANDBY only when the hello's version equals the local
 * reported version, and WRONG_VERSION otherwise. accept() acts only in STANDBY: it loads or
 * creates the GridCore entity, checks the grid licence and sends STANDBY_ACCEPT. The getters
 * prefer the entity and fall back to hello-message values until it exists. release() moves the
 * state to OFFLINE once and closes the socket, and the remaining methods push notifications over
 * that same socket.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.MasterPropertiesUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

public class GridStandbyCoreController {

    private final Logic logic;

    private final GridLogic gridLogic;

    private final GridCoreWebSocket socket;

    private final StandbyHelloMsg helloMsg;

    /**
     * Only release() locks this, to guard the released flag and the OFFLINE transition.
     */
    private final Object stateMutex = new Object();

    private GridCore entity;
    private GridMasterState state;
    /**
     * Makes release() idempotent.
     */
    private boolean released;

    public GridStandbyCoreController(Logic logic, GridLogic gridLogic, GridCoreWebSocket socket, StandbyHelloMsg hello) {
        super();
        this.logic = logic;
        this.gridLogic = gridLogic;
        this.socket = socket;
        this.helloMsg = hello;

        if (StringUtil.areEqual(helloMsg.version, Version.getVdsReportedVersion())) {
            this.state = GridMasterState.STANDBY;
        } else {
            this.state = GridMasterState.WRONG_VERSION;
        }
    }

    public void release(String reason) {
        synchronized (stateMutex) {
            // A repeat release returns before closing the socket a second time.
            if (released) {
                return;
            }
            released = true;
            state = GridMasterState.OFFLINE;
        }
        // The socket is closed after the lock is left, so the lock is not held during the close.
        socket.close(reason);
    }

    public GridMasterState getState() {
        return state;
    }

    public void accept() {
        // WRONG_VERSION, NOT_LICENSED and OFFLINE cores get no accept message.
        if (state == GridMasterState.STANDBY) {
            // A hello carrying this master's own id, or no id, skips the database lookup and falls
            // through to creating a new entity.
            if (helloMsg.coreId != null && !helloMsg.coreId.equals(gridLogic.getMasterId())) {
                try (PssHibernateThreadContext ctxt = logic.getContext()) {
                    // An id missing from the database leaves entity null, and the transaction is
                    // committed anyway.
                    entity = ctxt.db.gridCore.find(helloMsg.coreId.longValue());
                    if (entity != null) {
                        entity.setLastConnectionTimestamp(DateUtil.getInstant());
                        ctxt.db.gridCore.update(entity);
                    }
                    ctxt.commit();
                }
            }
            if (entity == null) {
                entity = gridLogic.createNewMasterEntity(helloMsg.name, helloMsg.primary);
            }
            final boolean licensed = PssOptionalFeature.hasGrid();
            // An unlicensed core still gets an accept message with licensed false and a valid
            // entity id, and its state becomes NOT_LICENSED.
            if (!licensed) {
                state = GridMasterState.NOT_LICENSED;
            }
            final StandbyAcceptMsg acceptMsg = new StandbyAcceptMsg();
            acceptMsg.licensed = licensed;
            acceptMsg.id = entity.getId();
            acceptMsg.primary = entity.isPrimaryNode();
            acceptMsg.activeAuthHeader = gridLogic.getGridAuthHeader();
            socket.sendJson(GridMessageType.STANDBY_ACCEPT, acceptMsg);
        }
    }

    /**
     * Before accept(), this returns the id the standby claimed in its hello, which may not match
     * any stored core.
     */
    public Long getId() {
        if (entity != null) {
            return entity.getId();
        }
        return helloMsg.coreId;
    }

    public String getName() {
        if (entity != null) {
            return entity.getName();
        }
        return helloMsg.name;
    }

    private boolean isPrimary() {
        if (entity != null) {
            return entity.isPrimaryNode();
        }
        return helloMsg.primary;
    }

    /**
     * The id and addresses are filled only once an entity exists; name and primary fall back to
     * the hello values.
     */
    public GridCoreStatusAdto getStatus(boolean canViewConfig) {
        final GridCoreStatusAdto status = new GridCoreStatusAdto();
        if (entity != null) {
            status.id = entity.getId();
            status.wsAddress = entity.getWsAddress();
            status.webAddress = entity.getWebAddress();
        }
        status.name = getName();
        status.state = state;
        status.primary = isPrimary();
        status.canViewConfig = canViewConfig;
        return status;
    }

    public GridCore getCore() {
        return entity;
    }

    public void notifyRestart() {
        // The restart notice carries a null body.
        socket.sendJson(GridMessageType.ACTIVE_EXPECTED_RESTART, null);
    }

    public void propertiesUpdated(boolean primary) {
        MasterPropertiesUpdateMsg msg = new MasterPropertiesUpdateMsg();
        msg.primary = primary;
        socket.sendJson(GridMessageType.CORE_PROPERTIES_UPDATE, msg);
    }

    public String getWebAddress() {
        return entity != null ? entity.getWebAddress() : null;
    }

}
