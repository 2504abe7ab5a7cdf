/*
 * Turns an ExternalAgentSecurityEvaluation, which holds one status for each direction, into the
 * flags and error keys that the security status needs. Two flags fixed at construction decide
 * whether each direction's warnings are shown. The error getters ignore those flags. An error key
 * is a per-direction prefix plus a suffix: the error's name, DidNotReport or Unknown. One shared
 * key is used for unsupported agents.
 */
package com.albenex.pss.manager.logic.device.security;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityError;

/**
 * An interpretation of the external agent security evaluation for the purposes of the security status.
 */
public class DeviceSecurityStatusEvaluation {

    /**
     * Package-visible prefixes, e.g. ERROR_KEY_PREFIX_CLIENT_TO_SERVER + "DidNotReport" for a
     * missing client-to-server report.
     */
    static final String ERROR_KEY_PREFIX_CLIENT_TO_SERVER = "errorClientToServerCertificateVerify";
    static final String ERROR_KEY_PREFIX_SERVER_TO_CLIENT = "errorServerToClientCertificateVerify";

    private final ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation evaluation;
    private final boolean showClientToServerWarnings;
    private final boolean showServerToClientWarnings;

    public DeviceSecurityStatusEvaluation(
            ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation evaluation,
            boolean showClientToServerWarnings,
            boolean showServerToClientWarnings
    ) {
        this.evaluation = evaluation;
        this.showClientToServerWarnings = showClientToServerWarnings;
        this.showServerToClientWarnings = showServerToClientWarnings;
    }

    /**
     * @return true if we have any information relevant to the security status.
     */
    public boolean hasInformationForStatus() {
        // Both directions verified counts as information even with warnings hidden, but one
        // verified direction alone does not. For example, client SUCCESS with server DISCONNECTED
        // returns false.
        boolean allVerified = isClientVerified() && isServerVerified();
        return allVerified || shouldShowClientToServerWarning() || shouldShowServerToClientWarning();
    }

    public boolean isClientVerified() {
        return evaluation.clientToServerEvaluation().status() == ExternalAgentSecurityEvaluator.AgentSecurityReportStatus.SUCCESS;
    }

    public boolean isServerVerified() {
        return evaluation.serverToClientEvaluation().status() == ExternalAgentSecurityEvaluator.AgentSecurityReportStatus.SUCCESS;
    }

    public boolean shouldShowClientToServerWarning() {
        if (!showClientToServerWarnings) {
            return false;
        }

        // DISCONNECTED raises no warning. The switch names every status, so adding a status breaks
        // compilation here until it is handled.
        return switch (evaluation.clientToServerEvaluation().status()) {
            case FAILED, MISSING, UNSUPPORTED -> true;
            case SUCCESS, DISCONNECTED -> false;
        };
    }

    public boolean shouldShowServerToClientWarning() {
        if (!showServerToClientWarnings) {
            return false;
        }

        return switch (evaluation.serverToClientEvaluation().status()) {
            case FAILED, MISSING, UNSUPPORTED -> true;
            case SUCCESS, DISCONNECTED -> false;
        };
    }

    public ErrorAdto getClientToServerError() {
        // Not gated by showClientToServerWarnings, so callers get an error for any FAILED, MISSING
        // or UNSUPPORTED status.
        return switch (evaluation.clientToServerEvaluation().status()) {
            case SUCCESS, DISCONNECTED -> null;
            case FAILED -> failed(evaluation.clientToServerEvaluation().error(), ERROR_KEY_PREFIX_CLIENT_TO_SERVER);
            case MISSING -> missing(ERROR_KEY_PREFIX_CLIENT_TO_SERVER);
            // UNSUPPORTED maps to one shared key with no direction prefix.
            case UNSUPPORTED -> unsupported();
        };
    }

    public ErrorAdto getServerToClientError() {
        return switch (evaluation.serverToClientEvaluation().status()) {
            case SUCCESS, DISCONNECTED -> null;
            case FAILED -> failed(evaluation.serverToClientEvaluation().error(), ERROR_KEY_PREFIX_SERVER_TO_CLIENT);
            case MISSING -> missing(ERROR_KEY_PREFIX_SERVER_TO_CLIENT);
            case UNSUPPORTED -> unsupported();
        };
    }

    private static ErrorAdto unsupported() {
        return new ErrorAdto(null, "errorCertificateVerifyDoesNotSupport", null);
    }

    private static ErrorAdto missing(String errKeyPrefix) {
        return new ErrorAdto(null, errKeyPrefix + "DidNotReport", null);
    }

    /**
     * A FAILED report without a specific error ends in Unknown; otherwise the constant name is
     * appended, e.g. errorServerToClientCertificateVerifyEXPIRED_CLIENT.
     */
    private static ErrorAdto failed(ExternalAgentSecurityError error, String errKeyPrefix) {
        String key;
        if (error == null) {
            key = "Unknown";
        } else {
            key = error.name();
        }

        return new ErrorAdto(null, errKeyPrefix + key, null);
    }
}
