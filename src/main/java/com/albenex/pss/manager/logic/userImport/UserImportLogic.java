package com.albenex.pss.manager.logic.userImport;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto.UserImportResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs the user import tool (com.albenex.pss.user.importer.tool.UserImporterTool, shipped in the
 * server's own class path) as a child process against this server: the stored XML configuration
 * is completed with this server's API address, the tool's API key, the dry-run flag and the
 * settings' files and missing/excluded data handling, written to the user import data folder,
 * and the tool is started on it. Its output becomes the status log; the status is kept here and
 * sent to the listeners when a run starts and ends. One run at a time.
 */
public class UserImportLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    static final String TOOL_CLASS = "com.albenex.pss.user.importer.tool.UserImporterTool";
    private static final String USER_IMPORT_FOLDER = "user-import-data";
    private static final String CONFIG_FILE_NAME = "integrated-config.xml";
    /** Output kept in the status log, in characters; the start of longer output is dropped. */
    private static final int MAX_LOG_CHARS = 256 * 1024;

    private final UserImportStatusAdto status = new UserImportStatusAdto();
    private UserImportSettings settings;
    private Process process;
    private boolean stopRequested;

    public UserImportLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public synchronized void initialise(UserImportSettings settings) {
        this.settings = settings;
        LOG.info("User import tool %s", canIntegrateUserImportTool() ? "available" : "not available");
    }

    public synchronized UserImportSettings getUserImportSettings() {
        return settings;
    }

    /** True if the user import tool is in the server's class path, so it can be run from here. */
    public boolean canIntegrateUserImportTool() {
        try {
            Class.forName(TOOL_CLASS, false, UserImportLogic.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public UserImportStatusAdto getStatus() {
        return status;
    }

    public synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Starts a run in the background; a run already in progress is left alone. The XML is
     * completed before anything starts, so a bad configuration throws here.
     */
    public void run(UserImportSettings config, ApiKey apiKey, boolean dryRun, String... args)
            throws SAXException, TransformerException, ParserConfigurationException, IOException, UserImportUnsupportedFeature {
        Process started;
        File configFile;
        synchronized (this) {
            if (isRunning()) {
                LOG.warn("User import tool is already running");
                return;
            }
            if (!canIntegrateUserImportTool()) {
                throw new UserImportUnsupportedFeature("user import tool");
            }
            File dir = new File(OsUtil.getAppDataDir(), USER_IMPORT_FOLDER);
            dir.mkdirs();
            configFile = new File(dir, CONFIG_FILE_NAME);
            writeConfiguration(config, apiKey, dryRun, configFile);

            List<String> command = new ArrayList<>();
            command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(TOOL_CLASS);
            command.add(configFile.getAbsolutePath());
            for (String arg : args) {
                command.add(arg);
            }
            ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
            stopRequested = false;
            process = pb.start();
            started = process;
            status.execute(dryRun);
        }
        listeners.fireUserImportStatusUpdated(status);
        Thread t = new Thread(() -> waitForTool(started, dryRun, configFile), "user_import_tool");
        t.setDaemon(true);
        t.start();
    }

    /** Stops a running tool; its run ends as cancelled. */
    public synchronized void stop() {
        if (isRunning()) {
            LOG.info("Stopping user import tool");
            stopRequested = true;
            process.destroy();
        }
    }

    public void shutdown() {
        stop();
    }

    /** Waits for the run to end and records its result; the written configuration (it holds the key) is deleted. */
    private void waitForTool(Process p, boolean dryRun, File configFile) {
        StringBuilder out = new StringBuilder();
        boolean truncated = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                if (out.length() > MAX_LOG_CHARS) {
                    out.delete(0, out.length() - MAX_LOG_CHARS);
                    truncated = true;
                }
            }
            int exitCode = p.waitFor();
            UserImportResult result;
            synchronized (this) {
                result = stopRequested ? UserImportResult.CANCELLED
                        : exitCode == 0 ? UserImportResult.SUCCEEDED : UserImportResult.FAILED;
                process = null;
            }
            LOG.info("User import tool finished with exit code %s: %s", exitCode, result);
            status.completeExecution(result, out.toString(), dryRun, truncated);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroy();
            status.failedExecution("Interrupted");
        } catch (IOException e) {
            LOG.error(e, "Failed to read user import tool output");
            status.failedExecution(e.getMessage());
        } finally {
            synchronized (this) {
                if (process == p) {
                    process = null;
                }
            }
            if (!configFile.delete() && configFile.exists()) {
                LOG.warn("Could not delete %s", configFile);
            }
        }
        listeners.fireUserImportStatusUpdated(status);
    }

    /**
     * Writes the settings' XML with the values this server decides set on the root element:
     * apiUrl (kept if the configuration has one), digest auth with the tool's key, the dry-run
     * flag, no interactive prompt, the missing/excluded data handling and the file list.
     */
    void writeConfiguration(UserImportSettings config, ApiKey apiKey, boolean dryRun, File file)
            throws SAXException, TransformerException, ParserConfigurationException, IOException, UserImportUnsupportedFeature {
        DocumentBuilder builder = JaxbUtil.createSecureDocumentBuilderFactory().newDocumentBuilder();
        Document doc;
        if (config == null || StringUtil.isEmpty(config.configuration)) {
            doc = builder.newDocument();
            doc.appendChild(doc.createElement("appsettings"));
        } else {
            doc = builder.parse(new InputSource(new StringReader(config.configuration)));
        }
        Element root = doc.getDocumentElement();
        if (!"appsettings".equals(root.getNodeName())) {
            throw new SAXException("Not a user import configuration: " + root.getNodeName());
        }
        if (child(root, "localActiveDirectory") != null && !OsUtil.isWindows()) {
            throw new UserImportUnsupportedFeature("localActiveDirectory");
        }
        if (StringUtil.isEmpty(text(root, "apiUrl"))) {
            setText(doc, root, "apiUrl", getLogic().getWebServerController().getServerUri("/api"));
        }
        setText(doc, root, "digestAuthEnabled", "true");
        setText(doc, root, "apiKey", apiKey.getKey());
        setText(doc, root, "apiSecret", apiKey.getSecret());
        setText(doc, root, "dryRunMode", Boolean.toString(dryRun));
        setText(doc, root, "noDryRunApplyPrompt", "true");
        if (config != null) {
            if (config.handleMissingData != null) {
                setText(doc, root, "handleMissingData", config.handleMissingData);
            }
            if (config.excludeData != null) {
                setText(doc, root, "excludeData", config.excludeData);
            }
            if (config.files != null && !config.files.isEmpty()) {
                Element files = child(root, "files");
                if (files != null) {
                    root.removeChild(files);
                }
                files = doc.createElement("files");
                root.appendChild(files);
                for (var fileData : config.files) {
                    if (StringUtil.isEmpty(fileData.path)) {
                        continue;
                    }
                    Element fileElement = doc.createElement("file");
                    Element path = doc.createElement("path");
                    path.setTextContent(fileData.path);
                    fileElement.appendChild(path);
                    files.appendChild(fileElement);
                }
            }
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : StringUtil.trimToNull(e.getTextContent());
    }

    private static void setText(Document doc, Element parent, String name, String value) {
        Element e = child(parent, name);
        if (e == null) {
            e = doc.createElement(name);
            parent.appendChild(e);
        }
        e.setTextContent(value == null ? "" : value);
    }
}
