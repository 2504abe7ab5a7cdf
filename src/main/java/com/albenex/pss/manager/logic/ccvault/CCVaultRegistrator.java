/*
 * Registers a vault device in two remote steps and stores the result. generateVaultConfig fetches
 * the device configuration from the QR config's URL. It then makes a TLS key pair and a signing
 * key pair, builds one CSR for each from the configuration's name attributes and the helper's
 * device id, and sends both in one signing request. The signed certificates go, with the key
 * pairs, to the helper to save. getDeviceConfiguration and signingRequest wrap each network
 * attempt in connect/disconnect logging and retry failures, and every outcome reaches the caller
 * only through the ResultHandler.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.device.conf.Cert;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.csr.CsrRequest;
import com.albenex.pss.manager.logic.ccvault.device.csr.CsrResponse;
import com.albenex.pss.manager.logic.ccvault.device.csr.DeviceInfo;
import com.albenex.pss.manager.logic.ccvault.device.csr.SignedCert;
import com.albenex.pss.manager.logic.ccvault.device.qr.QrConfig;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.security.KeyPair;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Will download Certificates and other configuration information for a vault
 */
public class CCVaultRegistrator {
    private final Log LOG = Log.makeLog();

    /**
     * The helper supplies the device id, the logging hooks and the saving of the final config; the
     * executor is handed to the device service on each request.
     */
    private final CCVaultHelper vaulthelper;
    private final CCVaultLogic.CryptoHandler cryptoHandler;
    private final ScheduledExecutorService refreshExecutor;

    public CCVaultRegistrator(
        CCVaultHelper vaultHelper,
        CCVaultLogic.CryptoHandler cryptoHandler,
        ScheduledExecutorService refreshExecutor
    ) {
        this.vaulthelper = vaultHelper;
        this.cryptoHandler = cryptoHandler;
        this.refreshExecutor = refreshExecutor;
    }

    /**
     * Reports the saved DeviceConfig, or the first failure from fetching, key or CSR generation,
     * signing, a missing certificate or saving; each later step runs inside the previous callback,
     * so nothing after a failure is attempted.
     */
    public void generateVaultConfig(QrConfig qrConfig, CCVaultDeviceService deviceService, ResultHandler<DeviceConfig> result) {
        try {
            // First get the device configuration
            LOG.info("Getting device configuration");
            getDeviceConfiguration(qrConfig.getUrl(), 0, deviceService, cfgResult -> {
                if (cfgResult.failed()) {
                    result.handle(AsyncResult.failedResult(cfgResult.cause()));
                    return;
                }

                // Great we have the device config, now we need to create some keys, sign a certificate and send off a 'signing' request to sign the cert.

                DeviceConfig deviceConfig = cfgResult.result();
                // If either lookup yields null, generateCSR dereferences its name attributes, and
                // the exception is caught by the catch around key generation and reported as a
                // failure.
                Cert tlsCert = deviceConfig.getCert("tls");
                Cert signingCert = deviceConfig.getCert("signing");

                try {
                    // The key pairs stay in this scope so the signing callback can pass them to
                    // saveVaultConfig with the signed certificates.
                    KeyPair tlsKeyPair = cryptoHandler.generateRSAKeyPair();
                    KeyPair signingKeyPair = cryptoHandler.generateRSAKeyPair();

                    String tlsCsr = cryptoHandler.generateCSR(tlsCert, vaulthelper.getDeviceId(), tlsKeyPair);
                    String signingCsr = cryptoHandler.generateCSR(signingCert, vaulthelper.getDeviceId(), signingKeyPair);

                    DeviceInfo deviceInfo = new DeviceInfo("1.0", "Example Manufacturer", "SV350");
                    CsrRequest csrRequest = new CsrRequest(tlsCsr, signingCsr, deviceInfo);

                    LOG.info("Signing certificates");
                    signingRequest(deviceConfig.getCsrUrl(), csrRequest, 0, deviceService, signingResult -> {

                        if (signingResult.failed()) {
                            result.handle(AsyncResult.failedResult(signingResult.cause()));
                            return;
                        }

                        // Alright, certificates have been signed by the Vault.

                        SignedCert signedTlsCert = signingResult.result().getCert("tls");
                        SignedCert signedSigningCert = signingResult.result().getCert("signing");

                        // Both certificates are needed for the saved config, so a response lacking
                        // either fails the registration instead of saving half of it.
                        if ((signedSigningCert == null) || (signedTlsCert == null)) {
                            result.handle(AsyncResult.failedResult(new IllegalArgumentException("Missing cert in response.")));
                            return;
                        }

                        try {
                            // Save the config now we have the certificates and keys!
                            LOG.info("Saving vault config");
                            // The V1 helper persists this through CCVaultLogic; the V2 helper's
                            // implementation does nothing.
                            vaulthelper.saveVaultConfig(deviceConfig, tlsKeyPair, signingKeyPair, signedTlsCert, signedSigningCert);

                        } catch (Exception e) {
                            result.handle(AsyncResult.failedResult(e));
                            return;
                        }

                        result.handle(AsyncResult.succeededResult(deviceConfig));
                    });

                } catch (Exception e) {
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while starting the fetch, such as from
            // qrConfig.getUrl().
            result.handle(AsyncResult.failedResult(e));
        }
    }


    /**
     * Each attempt is bracketed by logConnect and logDisconnect. A failure that is not a
     * TerminalException is retried with retryCount one higher while retryCount is below 30.
     * Starting at 0 this gives at most 31 attempts, and the 31st result is passed on whatever it
     * is. Success or a TerminalException is passed on at once.
     */
    void getDeviceConfiguration(String uri, final int retryCount, CCVaultDeviceService deviceService, ResultHandler<DeviceConfig> result) {
        vaulthelper.logConnect();
        deviceService.getDeviceConfigurationService(refreshExecutor).getDeviceConfiguration(uri, res -> {
            vaulthelper.logDisconnect();
            if (res.failed() && !(res.cause() instanceof TerminalException) && (retryCount < 30))
                getDeviceConfiguration(uri, retryCount + 1, deviceService, result); // retry; but not forever
            else
                result.handle(res);
        });
    }

    /**
     * Same retry rule as getDeviceConfiguration; the same CsrRequest is resent each time, so the
     * CSRs and key pairs remain those the caller generated once.
     */
    void signingRequest(String csrUri, CsrRequest csrRequest, final int retryCount, CCVaultDeviceService deviceService, ResultHandler<CsrResponse> result) {
        vaulthelper.logConnect();
        deviceService.getDeviceConfigurationService(refreshExecutor).signingRequest(csrUri, csrRequest, res -> {
            vaulthelper.logDisconnect();
            if (res.failed() && !(res.cause() instanceof TerminalException) && (retryCount < 30))
                signingRequest(csrUri, csrRequest, retryCount + 1, deviceService, result); // retry; but not forever
            else
                result.handle(res);
        });
    }
}
