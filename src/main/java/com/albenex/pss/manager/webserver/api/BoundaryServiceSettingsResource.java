/*
 * Serves the boundary service settings over GET and PUT. A read builds the DTO inside
 * SettingsResource.withLocked and marks it read-only when the caller lacks edit permission. A
 * write validates the address and port, stores them through SettingsResource.updateSettings,
 * restarts the grid's boundary services and returns a fresh read. The class needs view permission,
 * and PUT also needs edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.webserver.api.dto.BoundaryServiceSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.BOUNDARY_SERVICE_SETTINGS_VIEW)
public class BoundaryServiceSettingsResource extends PssSubResource {
    
    
    protected BoundaryServiceSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }
    
    @GET
    public BoundaryServiceSettingsAdto getBoundaryServiceSettings() {
        return SettingsResource.withLocked(this,settings ->
                new BoundaryServiceSettingsAdto(settings,
                        !hasPermission(PssPermission.BOUNDARY_SERVICE_SETTINGS_EDIT))
        );
    }
    
    @PUT
    @PssPermissionRequired(PssPermission.BOUNDARY_SERVICE_SETTINGS_EDIT)
    public BoundaryServiceSettingsAdto setBoundaryServiceSettings(BoundaryServiceSettingsAdto adto) {
        
        // Both checks run before the update, so a rejected value leaves the settings unchanged and
        // triggers no restart.
        if (!isValidListenAddress(adto.listenAddress))
            throw badRequest("boundaryServiceListenAddress");
        if (!isValidListenPort(adto.listenAddressPort))
            throw badRequest("boundaryServiceListenAddressPort");
  
        SettingsResource.updateSettings(this, adto,
                settings -> settings.updateBoundaryServiceSettings(adto.listenAddress, adto.listenAddressPort)
        );
        
        getLogic().gridLogic().restartBoundaryServices("restarting for new boundary service settings");
        return getBoundaryServiceSettings();
    }
    
    /**
     * An empty address passes without the IPv4 check; any other value must satisfy
     * Ipv4Util.isIPv4Address.
     */
    public static boolean isValidListenAddress(String listenAddress) {
        return (StringUtil.isEmpty(listenAddress))
                || (Ipv4Util.isIPv4Address(listenAddress));
    }
    
    /**
     * A null port is accepted; any other value must pass NumberUtil.isValidPort.
     */
    public static boolean isValidListenPort(Integer port) {
        return (port == null) || (NumberUtil.isValidPort(port));
    }
}
