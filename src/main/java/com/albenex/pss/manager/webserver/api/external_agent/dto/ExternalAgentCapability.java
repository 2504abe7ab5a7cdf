package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * A capability an external agent declares when it registers; the names are the wire values.
 */
public enum ExternalAgentCapability {
	assign,
	bas_dc,
	ble_pairing_db,
	client_certificate,
	configure_dc,
	dc_settings,
	delete_file,
	device_configuration,
	dock_security_mode,
	factory_reset,
	file_signing,
	fips,
	firmware_upgrade,
	generate_certificate,
	get_state_capture,
	rate_limit,
	ratf,
	rec_ctl,
	restart,
	rfid,
	save_object,
	set_rfid_config,
	test_connection,
	upload_absolute_url,
	upload_file,
	upload_file_push,
	upload_idle,
	upload_logs,
	vma_enroll,
	web_rtc,
	ws_stream
}
