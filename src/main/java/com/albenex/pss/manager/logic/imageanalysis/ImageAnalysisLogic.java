/*
 * Controls the image analysis service: it decides whether scanning is enabled from the licence and
 * saved settings, starts or stops the NewImageScanHandler accordingly, and restarts it whenever
 * the image analysis settings change. An instance connected to a VDS server registers no config
 * listener and, through create, never starts the handler. It also tests a proposed upload
 * configuration by logging in over FTP or SFTP with the proposed host, user and password.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.ImageAnalysisSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.uploader.FtpUploader;
import com.albenex.pss.manager.util.uploader.SftpUploader;
import com.albenex.pss.manager.util.uploader.Uploader;
import com.albenex.pss.manager.webserver.api.dto.ImageAnalysisSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.function.Supplier;

/**
 * "Facade" logic that holds properties and services needed for image analysis.  The processing of new images is
 * delegated to the {@link NewImageScanHandler}.
 */
public class ImageAnalysisLogic extends BaseLogic {


    private static final Log LOG = Log.makeLog();
    /**
     * Read once from init settings; when false, debugLog writes nothing.
     */
    private final boolean debug;

    private final NewImageScanHandler newImageScanHandler;

    private PssServerListener.ConfigChangeListener configChangeListener;

    ImageAnalysisLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        this.debug = logic.getInitSettings().getImageAnalysisInitSettings().isDebugLogging();

        // The handler is built once and reused; refreshConfiguration only shuts it down and starts
        // it again.
        this.newImageScanHandler = NewImageScanHandlerBuilder.fromLogic(logic).withDebug(debug).build();
    }

    /**
     * Use this factory rather than the constructor: it registers the config listener and, when not
     * connected to a VDS server, applies the current settings immediately, matching initialise's
     * own check.
     */
    public static ImageAnalysisLogic create(Logic proxy, PssServerListenerSet listeners) {
        ImageAnalysisLogic imageLogic = new ImageAnalysisLogic(proxy, listeners);

        imageLogic.initialise();
        if (!proxy.getSettings().getVdsConnectToServer()) {
            imageLogic.refreshConfiguration();
        }

        return imageLogic;
    }

    public boolean isEnabled() {
        // Both the optional feature licence and the enabled flag in saved settings must be true.
        return PssOptionalFeature.hasImageAnalysis() && logic.getSettings().getImageAnalysisSettings().enabled;
    }

    void initialise() {
        if (logic.getSettings().getVdsConnectToServer()) {
            debugLog("Not starting image analysis logic - current instance is a site");
            return;
        }

        debugLog("Initializing image analysis logic...");
        // Only a change to image analysis settings triggers a refresh; other config changes are
        // ignored.
        configChangeListener = changes -> {
            if (changes.imageAnalysisSettingsChanged) {
                LOG.info("Image Analysis configuration changed, refreshing service");
                refreshConfiguration();
            }
        };

        listeners.addServerListener(configChangeListener);

        debugLog("...initialized image analysis logic");
    }


    /**
     * Sets up the necessary processing based on the given {@link ImageAnalysisSettings} configuration.
     */
    void refreshConfiguration() {
        debugLog("Refreshing config");
        // The previous handler is always stopped before any restart, whether or not the service
        // stays enabled.
        resetConfiguration();

        if (isEnabled()) {
            // startup returns the listener that is registered with the server listeners.
            listeners.addServerListener(newImageScanHandler.startup(getSettings().getImageAnalysisSettings()));
            LOG.info("Image Analysis service enabled and handler started");
        } else {
            LOG.info("Image Analysis service is disabled%s",
                (PssOptionalFeature.hasImageAnalysis() ? "" : " (licence restriction)"));
        }
        debugLog("Refreshed config");
    }


    /**
     * Removes and shuts down the image scan handler so that the current configuration can be changed.
     */
    void resetConfiguration() {
        if (newImageScanHandler != null) {
            LOG.info("Shutting down Image Analysis service");
            listeners.removeServerListener(newImageScanHandler);
            newImageScanHandler.shutdown();
        }
    }

    /**
     * Shut down the Image Analysis Logic, including shutting down the image scan handler and removing the config
     * change listener
     */
    public void shutdown() {
        debugLog("Shutting down");

        if (newImageScanHandler != null) {
            listeners.removeServerListener(newImageScanHandler);
            newImageScanHandler.shutdown();
        }
        resetConfiguration();

        // Nulling the field lets a second shutdown skip this removal.
        if (configChangeListener != null) {
            listeners.removeServerListener(configChangeListener);
            configChangeListener = null;
        }
        debugLog("Shutdown complete");
    }

    private void debugLog(String msg, Object... obj) {
        if (debug) {
            LOG.info(msg, obj);
        }
    }


    /**
     * Returns a failure response for an unusable host or port, or an empty password, before trying
     * a connection. A password equal to the -(noChange)- sentinel means the stored encrypted
     * password is decrypted and used instead.
     */
    public TestResponseAdto testNewConfiguration(ImageAnalysisSettingsAdto adto) {

        ImageScanHandlerType type = logic.getInitSettings().getImageAnalysisInitSettings().getHandlerType();
        ImageAnalysisSettings latest = ImageAnalysisSettings.of(adto.enabled, adto.host, adto.username, adto.password);
        ImageAnalysisSettings.HostAndPort hostAndPort = latest.getHostAndPort(type, logic.getServerBundle());
        // A non-empty message from getHostAndPort becomes the failure text.
        if (!StringUtil.isEmpty(hostAndPort.message())) {
            return new TestResponseAdto(false, hostAndPort.message());
        }

        if (StringUtil.isEmpty(adto.password)) {
            return new TestResponseAdto(false, "errorImageAnalysisPasswordEncrypt");
        }

        Supplier<String> password = () -> adto.password;
        if (adto.password.equals("-(noChange)-")) {
            String currentPassword = (logic.getSettings().getImageAnalysisSettings().password);
            KeyEncryptor encryptor = logic.getKeyEncryptor();
            // Decryption is deferred until the uploader asks for the password; a decrypt failure
            // is logged and yields null.
            password = () -> {
                try {
                    return encryptor.decrypt(currentPassword);
                } catch (Exception e) {
                    LOG.error(e, "Password decrypt failed");
                    return null;
                }
            };
        }

        return doTestAndReturn(type, latest, password, hostAndPort);
    }

    private TestResponseAdto doTestAndReturn(ImageScanHandlerType type, ImageAnalysisSettings latest,
        Supplier<String> password, ImageAnalysisSettings.HostAndPort hostAndPort) {
        // Any handler type other than ftp uses SFTP.
        Uploader uploader = type.equals(ImageScanHandlerType.ftp)
            ? FtpUploader.withUsernamePassword(latest.username, password, hostAndPort.host(), hostAndPort.port())
            : SftpUploader.withUsernamePasswordOnly(latest.username, password, hostAndPort.host(),
                hostAndPort.port());
        // The uploader is shut down after the login test, and the test outcome alone sets the
        // response.
        TestResponseAdto result = result(uploader.testConnectionByLogin());
        uploader.shutdown();
        return result;
    }

    private TestResponseAdto result(boolean testPassed) {
        // Success uses a fixed English message, failure a localized one from the server bundle.
        return testPassed ? new TestResponseAdto(true, "Connection successful")
            : new TestResponseAdto(false,
            logic.getServerBundle().formatString(UiBundle.Key.ImageAnalysisErrorFailedToConnect));
    }
}
