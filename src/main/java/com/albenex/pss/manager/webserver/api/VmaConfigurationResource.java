/*
 * Reads and updates the VMA security configuration, which covers whether certificate verification
 * is enabled and how strict the server and the client are. GET builds the DTO from the current
 * settings, the caller's permissions and whether a live VMA CA chain exists. PUT checks the
 * request against those same conditions, hands the change to a VmaConfigurationUpdater tied to the
 * audit session, and returns a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.vma.VmaConfigurationUpdater;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.dto.VmaSecurityConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.VMA_CONFIGURATION_VIEW)
public class VmaConfigurationResource extends PssSubResource {
    
        
    protected VmaConfigurationResource(PssResourceContext resourceContext){
        super(resourceContext);
    }

    @GET
    public VmaSecurityConfigAdto getConfig(){
        // Settings are read once per call and passed to the DTO with four flags.
        Logic logic = getLogic();
        Settings settings = logic.getSettings().get();

        final boolean readOnly = !hasPermission(PssPermission.VMA_CONFIGURATION_EDIT);
        final boolean canViewSystemVmaCA = hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW);
        // Client and server certificate authentication can only be offered while the live
        // certificate cache holds a chain.
        final boolean canEnableClientServerCertAuth = logic.certificateLogic().vmaCertLogic().getLiveCertificate().get() != null;
        // Client strict mode can only be set up when the strict-mode preview init setting is on.
        final boolean canConfigureClientStrictMode = logic.getInitSettings().isVmaDeviceStrictModePreview();
        
        return new VmaSecurityConfigAdto(settings, readOnly, canEnableClientServerCertAuth, canViewSystemVmaCA, canConfigureClientStrictMode);
    }

    
    
    @PUT
    @PssPermissionRequired(PssPermission.VMA_CONFIGURATION_EDIT)
    public VmaSecurityConfigAdto updateConfig(final VmaSecurityConfigAdto adto){
        // The checks run in order, and the first one that fails gives a 400 with its message. For
        // example, a request with serverStrictness present but clientStrictness null reaches the
        // client check and gets "Missing client strictness".
        if( adto == null){
            throw badRequest("No data");
        }else if( adto.serverStrictness == null){
            throw badRequest("Missing server strictness");
        }else if( VmaSecurityConfig.VmaSecurityMode.from(adto.serverStrictness) == VmaSecurityConfig.VmaSecurityMode.STRICT){
            // We don't support strict here.
            throw badRequest("Unsupported server strictness option");
        }else if( adto.clientStrictness == null){
            throw badRequest("Missing client strictness");
        }else if( VmaSecurityConfig.VmaSecurityMode.from(adto.clientStrictness) == VmaSecurityConfig.VmaSecurityMode.STRICT && !getLogic().getInitSettings().isVmaDeviceStrictModePreview() ){
            // Strict client mode is only supported with the preview setting.
            throw badRequest("Unsupported client strictness option");
        // Enabling verification requires a live certificate authority.
        }else if( adto.enabled && getLogic().certificateLogic().vmaCertLogic().getLiveCertificate().get() == null){
            throw badRequest("A valid VideoManager certificate authority is required to enable certificate verification");
        }else{
            // The updater is given the audit session, and the three values are passed on as the
            // caller sent them.
            VmaConfigurationUpdater vmaConfigurationUpdater = getLogic().vmaLogic().getConfigurationUpdater(getAuditSession());
            vmaConfigurationUpdater.update(adto.enabled, adto.serverStrictness, adto.clientStrictness);
            
            // The reply is rebuilt by getConfig, so it reflects the stored settings and the
            // caller's current flags.
            return getConfig();
        }
    }
}
