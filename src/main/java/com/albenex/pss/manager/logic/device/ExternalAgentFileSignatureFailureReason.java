package com.albenex.pss.manager.logic.device;

/**
 * The error keys a device reports when it cannot sign a file; the names are the wire values.
 */
public enum ExternalAgentFileSignatureFailureReason {
	fileSigningEBUSY,
	fileSigningEOPNOTSUPP
}
