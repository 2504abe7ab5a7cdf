/*
 * Serves the USB transfer settings over REST: reading them, updating them, and downloading the
 * generated ECMS and transfer-agent configuration files. Reads and writes go through
 * SettingsResource helpers, and file downloads go through createFileDownloadResponse with an audit
 * template for each file type. Generation failures arrive as exceptions carrying a reason enum,
 * which is mapped to a string error code and rethrown as a PssWebApplicationException. The
 * class-level permission covers viewing, and editing and exporting need their own permissions.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettings;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigFormatter;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfiguration;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManager;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.webserver.api.dto.UsbTransferConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.spring.ProvidersConfiguration;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Provides the settings related to USB transfer
 */
@Controller
@PssPermissionRequired(PssPermission.USB_TRANSFER_SETTINGS_VIEW)
public class UsbTransferSettingsResource extends PssSubResource {

	/**
	 * These collaborators are injected only by the autowired constructor; the transfer-agent
	 * download and isUsbTransferConfigured rely on them.
	 */
	private SettingsController settingsController;
	private InitSettings initSettings;
	private TransferAgentManager transferAgentManager;
	private TransferAgentConfigFormatter transferAgentConfigFormatter;
	private ProvidersConfiguration.UsernameProvider usernameProvider;

	
	@Autowired
	protected UsbTransferSettingsResource(SettingsController settingsController, InitSettings initSettings, 
			TransferAgentManager transferAgentManager, TransferAgentConfigFormatter transferAgentConfigFormatter,
			ProvidersConfiguration.UsernameProvider usernameProvider, PssResourceContext resourceContext) {
		super(resourceContext);
		this.settingsController = settingsController;
		this.initSettings = initSettings;
		this.transferAgentManager = transferAgentManager;
		this.transferAgentConfigFormatter = transferAgentConfigFormatter;
		this.usernameProvider = usernameProvider;
	}

	/**
	 * Sets only the resource context and leaves every collaborator field unset.
	 */
	protected UsbTransferSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}
	
	@GET
	public UsbTransferConfigAdto getConfig() {
		// Permissions are evaluated for the current caller, so the same stored settings can come
		// back editable or read-only and with or without export.
		boolean readOnly = !hasPermission(PssPermission.USB_TRANSFER_SETTINGS_EDIT);
		boolean canExport = hasPermission(PssPermission.USB_TRANSFER_SETTINGS_EXPORT);
		return SettingsResource.withLocked(this, settings -> new UsbTransferConfigAdto(settings, readOnly,canExport));
	}
	
	 @PUT
	 @PssPermissionRequired(PssPermission.USB_TRANSFER_SETTINGS_EDIT)
	 public UsbTransferConfigAdto updateSettings(UsbTransferConfigAdto data) {
		 // Rejects a missing body, and an enabled request without an ECMS URL, before any settings
		 // are touched.
		 validateRequest(data);
		 
		 // When enabling, the new config replaces the stored one wholesale, so fields not copied
		 // in updateConfigEnabled return to UsbTransferConfig defaults.
		 UsbTransferConfig config = new UsbTransferConfig();
		 if (data.enabled) {
			 updateConfigEnabled(config, data);
		 } else {
			 // Disabling something already disabled writes nothing and returns the current view
			 // unchanged.
			 UsbTransferConfigAdto existingConfig = getConfig();
			 if (!existingConfig.enabled) {
				 return existingConfig;
			 }
		 }
		 updateSettingsInResource(data, config);
		 // Re-reads after the write so the response reflects what was stored, with the caller's
		 // current permission flags.
		 return getConfig();
	 }

	 private void updateConfigEnabled(UsbTransferConfig config, UsbTransferConfigAdto data) {
		 config.enabled = true;
		 config.ecmsUrl = data.ecmsUrl;
		 config.ecmsInternalUrl = data.ecmsInternalUrl;
		 config.ecmsConnectionString = data.ecmsConnectionString;
	 }
	 
	 private void validateRequest(UsbTransferConfigAdto data) {
		 if (data == null) {
			 throw noData();
		 } else if (data.enabled && StringUtil.isEmpty(data.ecmsUrl)) {
			 throw badRequest("No ECMS URL provided");
		 }
	 }
	 
	 private void updateSettingsInResource(UsbTransferConfigAdto data, UsbTransferConfig newConfig) {
		 SettingsResource.updateSettings(this, data, (settings) -> {
			 if (data.enabled) {
				 settings.setUsbTransferConfig(newConfig);
			 } else {
				 // Disabling keeps the stored URLs and connection string and only clears the flag,
				 // so re-enabling starts from a full request body anyway.
				 settings.getUsbTransferConfig().enabled = false;
			 }
		 });
	 }
	
	/**
	 * Generates the ECMS configuration file for download
	 */
	@GET
	@Path("ecms-config-download")
	@PssPermissionRequired(PssPermission.USB_TRANSFER_SETTINGS_EXPORT)
	public Response getEcmsConfigFile() {
		Logic logic = getLogic();
		
		try {
			EcmsAppSettings config = getLogic().usbTransferLogic().getEcmsAppSettings();
			// Serialises the ECMS settings as pretty-printed JSON, which becomes the body of the
			// downloaded file.
			String jsonString = MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(config);
			return createFileDownloadResponse(jsonString, logic.getInitSettings().getUsbTransferEcmsConfigFileName(),
				 AuditTemplateType.USB_TRANSFER_ECMS_CONFIG_DOWNLOAD);
			
		} catch(EcmsConfigGenerationException e) {
			
			// A switch expression over an enum with no default must cover every constant, so
			// adding a reason constant means adding an error code here.
			String errorCode = switch(e.getReason()) {
			case NO_EMAPI_URL: 				yield "errorEcmsConfigNoEmapiUri";
			case USB_TRANSFER_DISABLED: 	yield "errorEcmsConfigUsbTransferDisabled";
			case ROOT_CERTIFICATE_FAILURE: 	yield "errorEcmsRootCertificateFailure";
			case CLIENT_CERTIFICATE_FAILURE:yield "errorEcmsClientCertificateFailure";
			};

			throw new PssWebApplicationException(errorCode);
		}
	}
	
	/**
	 * Generates the transfer agent configuration file for download
	 */
	@GET
	@Path("transfer-agent-config-download")
	@PssPermissionRequired(PssPermission.USB_TRANSFER_SETTINGS_EXPORT)
	public Response getTransferAgentConfigFile() {
		try {
			// Throws inside the try so a disabled transfer goes through the same
			// reason-to-error-code mapping as failures from the manager.
			if (!isUsbTransferConfigured()) {
				throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationException.TransferAgentConfigGenerationExceptionReason.USB_TRANSFER_DISABLED);
			}
			
			// The agent config is generated for the current username supplied by the injected
			// provider.
			TransferAgentConfiguration config = transferAgentManager.createAgentConfig(usernameProvider.get());
			String content = transferAgentConfigFormatter.format(config);
			
			return createFileDownloadResponse(content, initSettings.getUsbTransferAgentConfigFileName(),
				AuditTemplateType.USB_TRANSFER_AGENT_CONFIG_DOWNLOAD);
				
		} catch(TransferAgentConfigGenerationException e) {
		
			// Same exhaustive mapping as the ECMS download, with a separate set of error codes for
			// the transfer-agent reasons.
			String errorCode = switch(e.getReason()) {
			case NO_ECMS_URL: 				yield "errorTransferAgentConfigNoEcmsUrl";
			case MALFORMED_ECMS_URL:		yield "errorTransferAgentConfigMalformedEcmsUrl";
			case NO_BASE_URI: 				yield "errorTransferAgentConfigNoBaseUri";
			case MALFORMED_BASE_URI: 		yield "errorTransferAgentConfigMalformedBaseUri";
			case NO_CSR_TEMPLATE: 			yield "errorTransferAgentConfigNoCsrTemplate";
			case NO_REGISTRATION_CODE: 		yield "errorTransferAgentConfigNoRegistrationCode";
			case USB_TRANSFER_DISABLED: 	yield "errorTransferAgentConfigUsbTransferDisabled";
			};
		
			throw new PssWebApplicationException(errorCode);
		}
	}

	private boolean isUsbTransferConfigured() {
		UsbTransferConfig usbTransferConfig = settingsController.getUsbTransferConfig();
		// A missing config counts as not configured rather than causing an error.
		return usbTransferConfig != null && usbTransferConfig.enabled;
	}

}
