/*
 * Keeps the latest security report an external agent gave for each direction and turns them into
 * an ExternalAgentSecurityEvaluation on demand. updateClientToServer and updateServerToClient
 * store new reports and tell the caller whether the change should kick the agent session.
 * getEvaluation then fetches the current session from the supplier and derives one status per
 * direction. An exempt session is SUCCESS both ways, and a stored report maps to SUCCESS or
 * FAILED. Without a report, the session's registered capabilities choose between UNSUPPORTED and
 * MISSING. The privateConnection flag, set only by updateServerToClient, feeds the exemption
 * check.
 */
package com.albenex.pss.manager.logic.device.security;

import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityError;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateError;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

import java.util.function.Supplier;

public class ExternalAgentSecurityEvaluator {

    /**
     * Queried on every getEvaluation call, so each evaluation reflects whichever session is
     * current; a null session yields DISCONNECTED both ways.
     */
    private final Supplier<ExternalAgentSession> agentSessionSupplier;
    private final ExternalAgentSecurityExemptionChecker agentSecurityExemptionChecker;
    /**
     * Report state replaced by the update methods and read during evaluation; it stays null until
     * the first report arrives.
     */
    private ExternalAgentSecurityAdto clientToServerSecurity;
    private ClientCertificateValidateResult serverToClientSecurity;
    private boolean privateConnection;

    public ExternalAgentSecurityEvaluator(
            Supplier<ExternalAgentSession> agentSessionSupplier,
            ExternalAgentSecurityExemptionChecker agentSecurityExemptionChecker
    ) {
        this.agentSessionSupplier = agentSessionSupplier;
        this.agentSecurityExemptionChecker = agentSecurityExemptionChecker;
    }

    /**
     * Returns true if the update should kick the agent session.
     */
    public boolean updateClientToServer(ExternalAgentSecurityAdto newClientToServerSecurity) {
        // The first report always kicks. Later reports kick only when trust flips: true then true
        // returns false, and true then false returns true. A change only in mode or error does not
        // kick.
        boolean kick = clientToServerSecurity == null || newClientToServerSecurity.trust != clientToServerSecurity.trust;
        clientToServerSecurity = newClientToServerSecurity;
        return kick;
    }

    /**
     * Returns true if the update should kick the agent session.
     */
    public boolean updateServerToClient(ClientCertificateValidateResult clientCertificateValidateResult, boolean privateConnection) {
        // The flag is stored before the null check below. A change carried by a call with a null
        // result therefore does not count as a change on the next call.
        boolean privateConnectionChanged = privateConnection != this.privateConnection;
        this.privateConnection = privateConnection;
        if (clientCertificateValidateResult == null) {
            return false;
        }

        // Kicks on the first stored result, on a change in verified, or on a change in the private
        // flag. For example, stored verified true, new verified true and privateConnection going
        // from false to true returns true.
        boolean kick = serverToClientSecurity == null ||
                serverToClientSecurity.verified() != clientCertificateValidateResult.verified() ||
                privateConnectionChanged;
        serverToClientSecurity = clientCertificateValidateResult;
        return kick;
    }

    /**
     * Afterwards, the next non-null result from updateServerToClient always kicks. Until then this
     * direction evaluates to MISSING or UNSUPPORTED.
     */
    public void resetServerToClientVerificationState() {
        serverToClientSecurity = null;
    }

    public ExternalAgentSecurityEvaluation getEvaluation() {
        ExternalAgentSession agentSession = agentSessionSupplier.get();
        if (agentSession == null) {
            return new ExternalAgentSecurityEvaluation(
                    new ExternalAgentClientToServerEvaluation(AgentSecurityReportStatus.DISCONNECTED, null),
                    new ExternalAgentServerToClientEvaluation(AgentSecurityReportStatus.DISCONNECTED, null)
            );
        }

        ExternalAgentClientToServerEvaluation clientToServerEvaluation = getClientToServerEvaluation(agentSession);

        ExternalAgentServerToClientEvaluation serverToClientEvaluation = getServerToClientEvaluation(agentSession);
        return new ExternalAgentSecurityEvaluation(clientToServerEvaluation, serverToClientEvaluation);
    }

    private ExternalAgentClientToServerEvaluation getClientToServerEvaluation(ExternalAgentSession agentSession) {
        // Exemption comes before any stored report, so an exempt session shows SUCCESS even when
        // the stored report is untrusted.
        if (agentSecurityExemptionChecker.isExempt(agentSession, privateConnection)) {
            return new ExternalAgentClientToServerEvaluation(AgentSecurityReportStatus.SUCCESS, null);
        }

        ExternalAgentClientToServerEvaluation clientToServerEvaluation;
        // Reads the field once, so the null check and the reads below use the same report object.
        ExternalAgentSecurityAdto localClientToServerSecurity = clientToServerSecurity;
        if (localClientToServerSecurity != null) {
            clientToServerEvaluation = new ExternalAgentClientToServerEvaluation(
                    localClientToServerSecurity.trust ? AgentSecurityReportStatus.SUCCESS : AgentSecurityReportStatus.FAILED,
                    localClientToServerSecurity.error
            );
        } else if (!agentSession.isCapabilityRegistered(ExternalAgentCapability.vma_enroll)) {
            // No report and no registered vma_enroll capability give UNSUPPORTED; with the
            // capability registered but no report yet, the result is MISSING.
            clientToServerEvaluation = new ExternalAgentClientToServerEvaluation(AgentSecurityReportStatus.UNSUPPORTED, null);
        } else {
            clientToServerEvaluation = new ExternalAgentClientToServerEvaluation(AgentSecurityReportStatus.MISSING, null);
        }
        return clientToServerEvaluation;
    }

    private ExternalAgentServerToClientEvaluation getServerToClientEvaluation(ExternalAgentSession agentSession) {
        if (agentSecurityExemptionChecker.isExempt(agentSession, privateConnection)) {
            return new ExternalAgentServerToClientEvaluation(AgentSecurityReportStatus.SUCCESS, null);
        }

        ExternalAgentServerToClientEvaluation serverToClientEvaluation;
        ClientCertificateValidateResult localServerToClientSecurity = serverToClientSecurity;
        if (localServerToClientSecurity != null) {
            ExternalAgentSecurityError error = null;
            // Only a present error is converted, so a result without an error keeps a null error
            // even when it is not verified.
            if (localServerToClientSecurity.error() != null) {
                error = convertClientErrorToSecurityError(localServerToClientSecurity.error());
            }
            serverToClientEvaluation = new ExternalAgentServerToClientEvaluation(
                    localServerToClientSecurity.verified() ? AgentSecurityReportStatus.SUCCESS : AgentSecurityReportStatus.FAILED,
                    error
            );
        } else if (!agentSession.isCapabilityRegistered(ExternalAgentCapability.client_certificate)) {
            // Same rule as the other direction, keyed on the client_certificate capability.
            serverToClientEvaluation = new ExternalAgentServerToClientEvaluation(AgentSecurityReportStatus.UNSUPPORTED, null);
        } else {
            serverToClientEvaluation = new ExternalAgentServerToClientEvaluation(AgentSecurityReportStatus.MISSING, null);
        }
        return serverToClientEvaluation;
    }

    private static ExternalAgentSecurityError convertClientErrorToSecurityError(ClientCertificateValidateError error) {
        // The switch names all four validation errors, so a new constant breaks compilation here
        // until it is mapped.
        return switch (error) {
            case CERTIFICATE_EXPIRED -> ExternalAgentSecurityError.EXPIRED_CLIENT;
            case CERTIFICATE_INVALID -> ExternalAgentSecurityError.INVALID_CLIENT_CERT;
            case CERTIFICATE_CHAIN_INVALID -> ExternalAgentSecurityError.INVALID_CLIENT_CERT_CHAIN;
            case CERTIFICATE_NOT_YET_VALID -> ExternalAgentSecurityError.CLIENT_NOT_YET_VALID;
        };
    }

    /**
     * Null until a client-to-server report arrives. Read straight from the stored report, whatever
     * the session or exemption state.
     */
    public VmaSecurityConfig.VmaSecurityMode getSecurityMode() {
        if (clientToServerSecurity == null) {
            return null;
        }
        return clientToServerSecurity.mode;
    }

    /**
     * Within this evaluator, DISCONNECTED arises only when the supplier returns no session.
     */
    public enum AgentSecurityReportStatus {
        DISCONNECTED,
        UNSUPPORTED,
        MISSING,
        FAILED,
        SUCCESS
    }

    public record ExternalAgentSecurityEvaluation(
            ExternalAgentClientToServerEvaluation clientToServerEvaluation,
            ExternalAgentServerToClientEvaluation serverToClientEvaluation
    ) {
        /**
         * Factory that pairs each status with its error in the matching direction record.
         */
        public static ExternalAgentSecurityEvaluation create(
                AgentSecurityReportStatus clientServerStatus,
                ExternalAgentSecurityError clientServerError,
                AgentSecurityReportStatus serverClientStatus,
                ExternalAgentSecurityError serverClientError
        ) {
            return new ExternalAgentSecurityEvaluation(
                    new ExternalAgentClientToServerEvaluation(clientServerStatus, clientServerError),
                    new ExternalAgentServerToClientEvaluation(serverClientStatus, serverClientError)
            );
        }
    }

    public record ExternalAgentClientToServerEvaluation(
            AgentSecurityReportStatus status,
            ExternalAgentSecurityError error) {
    }

    public record ExternalAgentServerToClientEvaluation(
            AgentSecurityReportStatus status,
            ExternalAgentSecurityError error) {
    }
}
