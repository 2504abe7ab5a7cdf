/*
 * Reads and updates the VM security configuration. GET combines the stored settings with flags for
 * the UI: whether the caller may edit, whether the caller may view the VMA CA, whether the VMCA is
 * ready for certificate authentication, and whether client strict mode preview is enabled. PUT
 * checks the requested modes against those same conditions, applies them through the VMA
 * configuration updater with the caller's audit session, and returns the result of getConfig().
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.vma.VmSecurityConfigurationUpdater;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.webserver.api.dto.VmaSecurityConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * VM Security configuration
 *
 */
@PssPermissionRequired(PssPermission.VMA_CONFIGURATION_VIEW)
public class VmSecurityConfigurationResource extends PssSubResource {

	/** VMCA Status Checker */
	private final VmcaStatusChecker vmcaStatusChecker;

	/**
	 * Constructor.
	 *
	 * @param resourceContext Resource Context
	 * @param vmcaStatusChecker VMCA Status
	 */
	protected VmSecurityConfigurationResource(PssResourceContext resourceContext, VmcaStatusChecker vmcaStatusChecker) {
		super(resourceContext);
		this.vmcaStatusChecker = vmcaStatusChecker;
	}

	/**
	 * Get Config
	 *
	 * @return VMA Security Config Adto
	 */
	@GET
	public VmaSecurityConfigAdto getConfig() {
		Logic logic = getLogic();
		Settings settings = logic.getSettings().get();

		// readOnly is true whenever the caller lacks edit permission, even though the class only
		// demands view permission.
		boolean readOnly = !hasPermission(PssPermission.VMA_CONFIGURATION_EDIT);
		boolean canViewSystemVmaCA = hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW);
		// Certificate authentication can be offered for enabling only while the VMCA status
		// checker reports a ready authority.
		boolean canEnableClientServerCertAuth = vmcaStatusChecker.isVmcaReady();
		boolean canConfigureClientStrictMode = logic.getInitSettings().isVmSecurityDeviceStrictModePreview();

		return new VmaSecurityConfigAdto(settings, readOnly, canEnableClientServerCertAuth, canViewSystemVmaCA,
				canConfigureClientStrictMode);
	}

	/**
	 * Update configuration
	 * 
	 * @param adto  VMA Security Config Adto
	 * @return VMA Security Config Adto
	 */
	@PUT
	@PssPermissionRequired(PssPermission.VMA_CONFIGURATION_EDIT)
	public VmaSecurityConfigAdto updateConfig(VmaSecurityConfigAdto adto) {
		// Checks run in order and stop at the first failure: missing body, missing server mode,
		// STRICT server mode, missing client mode, then STRICT client mode without the preview
		// init setting.
		if (adto == null) {
			throw badRequest("No data");
		}
		if (adto.serverStrictness == null) {
			throw badRequest("Missing server strictness");
		}
		// Server STRICT is rejected in every case, while client STRICT is allowed only when the
		// strict mode preview setting is on.
		if (adto.serverStrictness == VmSecurityConfig.VmSecurityMode.STRICT) {
			throw badRequest("Unsupported server strictness option");
		}
		if (adto.clientStrictness == null) {
			throw badRequest("Missing client strictness");
		}
		if (adto.clientStrictness == VmSecurityConfig.VmSecurityMode.STRICT
				&& !getLogic().getInitSettings().isVmSecurityDeviceStrictModePreview()) {
			throw badRequest("Unsupported client strictness option");
		}

		// Enabling requires a ready VMCA, but disabling or leaving verification off is accepted
		// with no VMCA.
		if (adto.enabled && !vmcaStatusChecker.isVmcaReady()) {
			throw badRequest(
					"A valid VideoManager certificate authority is required to enable certificate verification");
		}

		var vmaConfigurationUpdater = getLogic().vmaLogic()
				.getConfigurationUpdater(getAuditSession());
		vmaConfigurationUpdater.update(adto.enabled, adto.serverStrictness, adto.clientStrictness);
		// The response is rebuilt by getConfig(), so it shows the saved settings and the caller's
		// current permission flags, not the submitted DTO.
		return getConfig();
	}

}
