/*
 * Carries the OS user, machine name and OS name a console reports when it connects, as a
 * serialisable value whose three fields are set once by the constructor and only read afterwards.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.DomainUser;

import java.io.Serializable;

/**
 * What an admin console tells the service about the machine and OS user it connects from.
 */
public class ClientConnectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DomainUser clientOsUser;
    private final String clientMachineName;
    private final String clientOsName;

    /**
     * Stores each argument as given, with no null check, so any of the three getters can return
     * null.
     */
    public ClientConnectInfo(DomainUser clientOsUser, String clientMachineName, String clientOsName) {
        this.clientOsUser = clientOsUser;
        this.clientMachineName = clientMachineName;
        this.clientOsName = clientOsName;
    }

    public DomainUser getClientOsUser() {
        return clientOsUser;
    }

    public String getClientMachineName() {
        return clientMachineName;
    }

    public String getClientOsName() {
        return clientOsName;
    }
}
