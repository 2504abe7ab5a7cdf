/*
 * Manages one connected dock controller agent. It keeps the current session, the security
 * evaluation, the reported certificates and dock error, and the firmware image being served during
 * an upgrade. Public request methods usually copy the session, check that it is present and that
 * the needed capability is registered, and then queue a command through the inherited sendCommand.
 * Each command's finished callback turns the SUCCESS, ABANDONED or FAILED result into a listener
 * call, a future completion or a log line. Package-private update methods return whether state
 * changed, so callers can decide when to call kickStateMachine.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.ExternalAgentCommand;
import com.albenex.pss.manager.logic.device.ExternalAgentCommandListener;
import com.albenex.pss.manager.logic.device.ExternalAgentCommandProcessor;
import com.albenex.pss.manager.logic.device.ExternalAgentController;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.device.ExternalAgentSystemConfigChange;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityExemptionChecker;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.DockTestConnectionException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityAdto;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.util.concurrent.CompletableFuture;

/**
 * Serves as the command processor that the nested state machine sends through, and as the
 * controller it reports security and certificates to.
 */
public class DockControllerExternalAgentController extends ExternalAgentCommandProcessor implements ExternalAgentController {

    /**
     * A null errMessage means the request succeeded; any other value is a readable reason for
     * failure.
     */
    public interface DockControllerConfigListener {
        void configComplete(String errMessage);
    }

    private static final Log LOG = Log.makeLog();

    /**
     * The did and serial are fixed at construction, while the session can be replaced or cleared
     * later.
     */
    private final String did;
    private final String serial;

    private final ExternalAgentDockStateMachine stateMachine;

    /**
     * This is null after clearAgentSession. Methods read it into a local first, so the null check,
     * the capability check and the send all use the same reference.
     */
    private ExternalAgentSession session;

    /**
     * This is set only while a firmware upgrade command is outstanding, and it is cleared when the
     * command completes, the session is set or cleared, or another image replaces it.
     */
    private DeviceImageFile upgradeImage;

    /**
     * The evaluator reads the session through a supplier, so it always sees the current field
     * value, not the session passed to the constructor.
     */
    private final ExternalAgentSecurityEvaluator securityEvaluator = new ExternalAgentSecurityEvaluator(
            () -> session,
            new ExternalAgentSecurityExemptionChecker(false, false)
    );
    private CertificatesAdto certificates;
    private ClientSecurityInfo clientSecurityInfo;
    /**
     * This holds the last error the dock reported. A TLS_FAILED code here is what makes
     * isDockLocked return true.
     */
    private ErrorAdto dockStatusError;

    public DockControllerExternalAgentController(
        Logic logic,
        String did,
        String serial,
        ExternalAgentSession session,
        TracingExecutorWithContext executor,
        TracingExecutorWithContext slowExecutor
    ) {
        super("DockController", did, LOG, executor, slowExecutor);
        this.did = did;
        this.serial = serial;
        this.session = session;
        // The state machine keeps a reference to this controller, and all of its commands are
        // queued through this controller's sendCommand.
        this.stateMachine = new ExternalAgentDockStateMachine(logic, this);
    }

    @Override
    public String getDid() {
        return did;
    }

    @Override
    public String getSerialNumber() {
        return serial;
    }

    @Override
    public CertificatesAdto getCertificates() {
        return certificates;
    }

    @Override
    public ClientCertificateValidateResult getClientCertificateValidateResult() {
        // This returns null until updateServerToClientState has stored information that carries a
        // validate result.
        return clientSecurityInfo == null ? null : clientSecurityInfo.certificateValidateResult();
    }

    @Override
    public boolean isCapableOfGeneratingClientCertificate() {
        // All three capabilities must be registered. If any one is missing, the result is false.
        return
            (isCapabilityAllowed(ExternalAgentCapability.generate_certificate) &&
            (isCapabilityAllowed(ExternalAgentCapability.client_certificate)  &&
            (isCapabilityAllowed(ExternalAgentCapability.vma_enroll))));
    }

    @Override
    public boolean isCapabilityAllowed(ExternalAgentCapability capability) {
        return session.isCapabilityRegistered(capability);
    }

    @Override
    public ExternalAgentSession getAgentSession() {
        return session;
    }

    @Override
    public boolean isDocked() {
        // This always returns true, because a dock controller agent is treated as docked.
        return true;
    }

    /**
     * Security verification state, client security info and the dock error are reset only when a
     * different session reference arrives. The upgrade image is released even when the same
     * session is set again.
     */
    public void setAgentSession(ExternalAgentSession session) {
        if (this.session != session) {
            securityEvaluator.resetServerToClientVerificationState();
            clientSecurityInfo = null;
            dockStatusError = null;
            this.session = session;
        }
        releaseUpgradeImage("session-set");
    }

    public void clearAgentSession() {
        if(session != null) {
            // The old session is torn down before the field is nulled. setAgentSession then
            // releases the image, so the later release call finds nothing and logs nothing.
            session.tearDown();
        }
        setAgentSession(null);
        releaseUpgradeImage("session-clear");
    }

    @Override
    public VmaSecurityConfig.VmaSecurityMode getSecurityMode() {
        return securityEvaluator.getSecurityMode();
    }

    public ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation getSecurityEvaluation() {
        return securityEvaluator.getEvaluation();
    }

    /**
     * The image is stored before the command is queued, so it is available to the dock as soon as
     * the command is sent and the completion release always finds it.
     */
    public void requestFirmwareUpdate(String did, DeviceImageFile image, DockControllerUpgradeCompletionListener onComplete) {
        // The id is captured up front, so log lines still name the image after releaseUpgradeImage
        // has nulled the field.
        String imageId = image.getId();
        setUpgradeImage(image);
        sendCommand(new ExternalAgentCommand(this, ExternalAgentCommandAdto.UpgradeFirmware(did, imageId)) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // SUCCESS reports a null error. ABANDONED only logs and does not call onComplete
                // at all. FAILED maps the dock's error to an upgrade error.
                switch (result) {
                    case SUCCESS:
                        LOG.info("Agent upgrade command SUCCESS: did=%s imageId=%s", did, imageId);
                        onComplete.dockControllerUpgradeComplete(did, null);
                        break;
                    case ABANDONED:
                        LOG.info("Agent upgrade command ABANDONED (expected): did=%s imageId=%s", did, imageId);
                        break;
                    case FAILED:
                        handleFailedUpgrade(response.error);
                        break;
                }
                // The image is released after every result, so the dock can no longer fetch it
                // once the command has ended.
                releaseUpgradeImage("cmd-complete");
            }

            private void handleFailedUpgrade(ErrorAdto error) {
                LOG.info("Agent upgrade command FAILED: did=%s imageId=%s%s", did, imageId, error == null ? "" : errorString(error));
                // Only that exact errorKey maps to AnotherUpgradeInProgress. A null error or any
                // other key gives DeviceIOError.
                boolean isAlreadyInProgress = error != null && "firmwareUpgradeFailedAlreadyInProgress".equals(error.errorKey);
                onComplete.dockControllerUpgradeComplete(did, isAlreadyInProgress ? DockControllerUpgradeError.AnotherUpgradeInProgress : DockControllerUpgradeError.DeviceIOError);
            }

            private String errorString(ErrorAdto error) {
                // For example, code X with args ["a","b"] gives "; error code [X], args [a,b]".
                // Null args give "args [N/A]".
                return String.format("; error code [%s], args [%s]", error.errorCode, error.errorArgs != null ? String.join(",", error.errorArgs) : "N/A");
            }
        });
    }

    public void requestConfiguration(String serial, DockControllerConfiguration config, DockControllerConfigListener onComplete) {
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            onComplete.configComplete("DockController disconnected");
            return;
        }
        // A dock without the configure_dc capability is answered at once with a message and
        // receives no command.
        if (!localSession.isCapabilityRegistered(ExternalAgentCapability.configure_dc)) {
            onComplete.configComplete("DockController upgrade required");
            return;
        }
        sendCommand(new ExternalAgentCommand(
                this,
                ExternalAgentCommandAdto.ConfigureDockController(serial, config)) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // Every result ends in exactly one configComplete call: null on success, and a
                // different message for ABANDONED and FAILED.
                switch (result) {
                    case SUCCESS:
                        LOG.info("Configure DC command SUCCESS: did=%s", serial);
                        onComplete.configComplete(null);
                        break;
                    case ABANDONED:
                        LOG.info("Configure DC command ABANDONED: did=%s", serial);
                        onComplete.configComplete("Connection lost to dock controller");
                        break;
                    case FAILED:
                        LOG.info("Configure DC command FAILED: did=%s", serial);
                        onComplete.configComplete("DockController failed to apply configuration");
                        break;
                }
            }
        });
    }

    public void sendBasBootstrapConfig(String serial, DockControllerBasConfiguration config, DockControllerConfigListener onComplete) {
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            onComplete.configComplete("DockController disconnected");
            return;
        }
        // This follows the same pattern as requestConfiguration, but it is gated on the bas_dc
        // capability instead.
        if (!localSession.isCapabilityRegistered(ExternalAgentCapability.bas_dc)) {
            onComplete.configComplete("DockController upgrade required");
            return;
        }
        sendCommand(new ExternalAgentCommand(
                this,
                ExternalAgentCommandAdto.ConfigureDockControllerBasConfig(serial, config)) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                switch (result) {
                    case SUCCESS:
                        LOG.info("Configure RTA DC command SUCCESS: did=%s", serial);
                        onComplete.configComplete(null);
                        break;
                    case ABANDONED:
                        LOG.info("Configure RTA DC command ABANDONED: did=%s", serial);
                        onComplete.configComplete("Connection lost to dock controller");
                        break;
                    case FAILED:
                        LOG.info("Configure RTA DC command FAILED: did=%s", serial);
                        onComplete.configComplete("DockController failed to apply RTA configuration");
                        break;
                }
            }
        });
    }


    /**
     * Integer.MAX_VALUE means unlimited. It is sent as a null limit, and any other value is
     * widened to long, so 500 is sent as 500L.
     */
    public void setRateLimit(int rateLimit) {
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            return;
        }
        // When there is no session, the request is dropped without a log line.
        if (localSession.isCapabilityRegistered(ExternalAgentCapability.rate_limit)) {
            sendCommand(new ExternalAgentCommand(
                    this,
                    ExternalAgentCommandAdto.RateLimit(rateLimit == Integer.MAX_VALUE ? null : (long) rateLimit)) {
                @Override
                public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                    if (result == Result.FAILED) {
                        LOG.info("Set %s rate limit to %s failed", did, rateLimit == Integer.MAX_VALUE ? "unlimited" : rateLimit);
                    }
                }
            });
        } else if (rateLimit != Integer.MAX_VALUE) {
            LOG.warn("Cannot set %s rate limit to %s: DC does not support rate limiting; upgrade required", did, rateLimit);
        }
    }

    public void setRfidConfig(RfidReaderConfigAdto rfidConfig) {
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            return;
        }
        if (localSession.isCapabilityRegistered(ExternalAgentCapability.set_rfid_config)) {
            sendCommand(new ExternalAgentCommand(
                    this,
                    ExternalAgentCommandAdto.SetRfidConfig(rfidConfig)) {
                @Override
                public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                    if (result == Result.FAILED) {
                        LOG.info("Set %s rfid config failed", did);
                    }
                }
            });
        } else if (rfidConfig.mode != 0) {
            LOG.warn("Cannot set %s rfid mode: DC does not support alternate RFID modes", did);
        }
    }

    public void disableBas() {
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            return;
        }
        // RTA disabling shares the bas_dc capability used by sendBasBootstrapConfig.
        if (localSession.isCapabilityRegistered(ExternalAgentCapability.bas_dc)) {
            sendCommand(new ExternalAgentCommand(
                    this,
                    ExternalAgentCommandAdto.DockControllerDisableBas(did)) {
                @Override
                public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                    if (result == Result.FAILED) {
                        LOG.info("%s RTA disable failed", did);
                    }
                }
            });
        } else LOG.warn("DC %s does not support RTA", did);
    }

    /**
     * The previous image is released first, so its release is logged with "set-image" before the
     * new image is stored.
     */
    private void setUpgradeImage(DeviceImageFile image) {
        releaseUpgradeImage("set-image");
        upgradeImage = image;
    }

    public DeviceImageFile.DeviceImageFileSlice getUpgradeImage(String imageId) {
        // The slice is returned only when an image is held and its id matches the request. A stale
        // or different id returns null.
        return upgradeImage != null && imageId.equals(upgradeImage.getId()) ? upgradeImage.getFile() : null;
    }

    public boolean hasUpgradeImage() {
        return upgradeImage != null;
    }

    /**
     * This is synchronized and idempotent. It logs only when an image is actually dropped.
     */
    private synchronized void releaseUpgradeImage(String when) {
        if (upgradeImage == null) return;
        String  imageId = upgradeImage.getId();
        LOG.info("Releasing upgrade image: did=%s, id=%s, when=%s", did, imageId, when);
        upgradeImage = null;
    }

    public void restart(String did, ExternalAgentCommandListener listener) {
        sendCommand(new ExternalAgentCommand(
                this,
                ExternalAgentCommandAdto.Restart(did)) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // The listener gets null on success and a short message for ABANDONED or FAILED.
                switch (result) {
                    case SUCCESS:
                        listener.complete(did, null);
                        break;
                    case ABANDONED:
                        listener.complete(did, "sending restart command abandoned");
                        break;
                    case FAILED:
                        listener.complete(did, "restart command failed");
                        break;
                }
            }
        });
    }

    public void uploadLogs(String did, String url, ExternalAgentCommandListener listener) {
        sendCommand(new ExternalAgentCommand(
                this,
                ExternalAgentCommandAdto.UploadLogs(did, url)) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // This maps results the same way as restart, with messages specific to log upload.
                switch (result) {
                    case SUCCESS:
                        listener.complete(did, null);
                        break;
                    case ABANDONED:
                        listener.complete(did, "sending upload logs command abandoned");
                        break;
                    case FAILED:
                        listener.complete(did, "upload logs command failed");
                        break;
                }
            }
        });
    }

    public void sendDockControllerSettings(DockControllerSettingsAdto settings) {
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            return;
        }
        // The settings command is sent only when dc_settings is registered. Otherwise it is only
        // logged.
        if (localSession.isCapabilityRegistered(ExternalAgentCapability.dc_settings)) {
            sendCommand(new ExternalAgentCommand(this, ExternalAgentCommandAdto.ConfigureDockControllerSettings(did, settings)) {
                @Override
                public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                    if (result == Result.FAILED) {
                        LOG.info("%s settings configure failed", did);
                    }
                }
            });
        } else {
            LOG.warn("DC %s does not support settings update", did);
        }
    }

    boolean updateSecurityState(ExternalAgentSecurityAdto security) {
        // The return value is the evaluator's changed flag for the client-to-server security
        // report.
        return securityEvaluator.updateClientToServer(security);
    }

    boolean updateDockStatusError(ErrorAdto error) {
        // This returns true only when the error differs from the stored one. Two nulls count as
        // equal, so the result is false.
        if (ObjectUtil.areEqual(error, dockStatusError)) {
            return false;
        }
        this.dockStatusError = error;
        return true;
    }

    boolean isDockLocked() {
        return dockStatusError != null && dockStatusError.errorCode == ErrorAdto.Code.TLS_FAILED;
    }

    boolean updateServerToClientState(ClientSecurityInfo newClientSecurityInfo) {
        // A null info, or one without a validate result, is ignored and the previously stored info
        // is kept.
        if (newClientSecurityInfo == null) return false;
        ClientCertificateValidateResult tlsResult = newClientSecurityInfo.certificateValidateResult();
        if (tlsResult == null) return false;
        this.clientSecurityInfo = newClientSecurityInfo;
        // The info is stored before the evaluator runs, so getClientCertificateValidateResult
        // reflects it even when the evaluator reports no change.
        return securityEvaluator.updateServerToClient(tlsResult, newClientSecurityInfo.priv());
    }

    // Missing certificates are always reported as a change
    boolean updateCertificatesState(CertificatesAdto certificates) {
        // For example, receiving null twice gives changed false, but the method still returns true
        // on the second call.
        boolean changed = !ObjectUtil.areEqual(certificates, this.certificates);
        this.certificates = certificates;
        return changed || certificates == null;
    }

    void kickStateMachine() {
        // The state machine tries enrollment first and updates the client certificate only if
        // enrollment did nothing.
        stateMachine.kick("updated security or certificates");
    }

    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        stateMachine.systemConfigChanged(changed);
    }

    void vdsCvmConnected() {
        // This forwards directly to the client certificate state machine and bypasses the kick
        // logic.
        stateMachine.vmaClientCert.vdsCvmConnected();
    }

    /**
     * When there is no session or test_connection is missing, the future returned is already
     * completed exceptionally. Otherwise it completes inside finished.
     */
    public CompletableFuture<Boolean> sendTestConnection(String apiHost, int apiPort, boolean apiSsl) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        ExternalAgentSession localSession = session;
        if (localSession == null) {
            future.completeExceptionally(new DockTestConnectionException("Dock disconnected"));
            return future;
        }
        if (!localSession.isCapabilityRegistered(ExternalAgentCapability.test_connection)) {
            future.completeExceptionally(new DockTestConnectionException("Dock is not capable of testing connection"));
            return future;
        }
        sendCommand(new ExternalAgentCommand(
                this,
                ExternalAgentCommandAdto.TestConnection(did, apiHost, apiPort, apiSsl)
        ) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                switch (result) {
                    case SUCCESS:
                        // The checks run in order: a non-success response, then missing results,
                        // then a failed test that has an error attached. Each of these ends in an
                        // exception.
                        if (!response.success) {
                            future.completeExceptionally(new DockTestConnectionException("Dock failed to test connection"));
                            break;
                        }
                        if (response.testConnectionResult == null) {
                            future.completeExceptionally(new DockTestConnectionException("Dock did not include test connection results"));
                            break;
                        }
                        if (!response.testConnectionResult.success && response.error != null) {
                            future.completeExceptionally(new DockTestConnectionException("Connection test failed: " + response.error.getDetailMessage()));
                            break;
                        }
                        // A failed test that has no error attached completes normally with false,
                        // not exceptionally.
                        future.complete(response.testConnectionResult.success);
                        break;
                    case ABANDONED:
                        future.completeExceptionally(new DockTestConnectionException("Dock disconnected while testing connection"));
                        break;
                    // This default branch covers FAILED.
                    default:
                        future.completeExceptionally(new DockTestConnectionException("Error while requesting test connection to dock"));
                        break;
                }
            }
        });
        return future;
    }

    public void clearConnectionInfo() {
        ExternalAgentSession localSession = session;
        // The update is sent only when vma_enroll is registered. Otherwise nothing is sent and
        // nothing is logged.
        if (localSession != null && localSession.isCapabilityRegistered(ExternalAgentCapability.vma_enroll)) {
            sendCommand(new ExternalAgentCommand(
                    this,
                    ExternalAgentCommandAdto.ConnectionInfoUpdate(did)
            ) {
                @Override
                public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                    if (result == Result.FAILED) {
                        LOG.info("%s connection info reload failed", did);
                    }
                }
            });
        }
    }
}
