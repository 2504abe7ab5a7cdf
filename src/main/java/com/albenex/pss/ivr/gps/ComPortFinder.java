/*
 * Runs the Windows wmic serial-port query once, in the constructor, and reads its Key=Value output
 * line by line. It maps the GPS and ACC features to COM port names by matching each device's
 * PNPDeviceID against the given regexes. The constructor blocks until the query process exits.
 * Afterwards getComPortForIvrFeature only reads the map and returns null for a feature that was
 * not matched or when the query failed.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class ComPortFinder {

    private static final Log LOG = Log.makeLog();
    private static final String COMMAND_NAME = "wmic";
    private static final String[] ARGS = new String[]{"path", "Win32_SerialPort", "GET", "/VALUE"};
    private static final String DEVICE_ID_KEY = "DeviceID";
    private static final String PNP_DEVICE_ID_KEY = "PNPDeviceID";

    private HashMap<IvrComFeature, String> featureToName = new HashMap<>();
    /**
     * DeviceID of the record being read, which a following PNPDeviceID line attaches to a feature;
     * a blank line between records resets it.
     */
    private String nextComPort;
    private Pattern gpsComport = null;
    private Pattern accComport = null;

    public ComPortFinder(String gpsComportRegex, String accComportRegex) {
        // A null regex leaves that feature's pattern unset, so that feature is never found.
        if (gpsComportRegex != null) {
            gpsComport = Pattern.compile(gpsComportRegex);
        }
        if (accComportRegex != null) {
            accComport = Pattern.compile(accComportRegex);
        }

        try {
            ProcessUtils.BackgroundProcess process = ComPortIdentifierProcess.launch(COMMAND_NAME, ARGS, this::readLine);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                LOG.warn("wmi command process did not exit correctly, exit code %s", exitCode);
            }
        } catch (IOException e) {
            LOG.error(e, "Failed to read COM port devices");
        } catch (InterruptedException e) {
            LOG.error(e, "");
        }
    }

    public enum IvrComFeature {
        GPS,
        ACC
    }

    public String getComPortForIvrFeature(IvrComFeature ivrFeature) {
        return featureToName.get(ivrFeature);
    }

    private void readLine(String s) {
        String[] bits = s.split("=");

        // A blank line splits into one empty element and ends the current device record.
        if (StringUtil.isEmpty(bits[0])) {
            nextComPort = null;
        } else if (bits.length == 2) {
            switch (bits[0]) {
                case DEVICE_ID_KEY:
                    nextComPort = bits[1];
                    break;
                case PNP_DEVICE_ID_KEY:
                    // matches() needs the whole PNPDeviceID to fit the regex. GPS is tested first,
                    // so a device matching both goes to GPS only, and a later matching device
                    // replaces an earlier one. Example: "DeviceID=COM4" followed by a matching
                    // PNPDeviceID line maps GPS to "COM4".
                    if (gpsComport != null && gpsComport.matcher(bits[1]).matches()) {
                        LOG.info("Found COM for gps: %s", nextComPort);
                        featureToName.put(IvrComFeature.GPS, nextComPort);
                    } else if (accComport != null && accComport.matcher(bits[1]).matches()) {
                        featureToName.put(IvrComFeature.ACC, nextComPort);
                    }
                    break;
            }
        }
    }

    private static class ComPortIdentifierProcess {
        public static ProcessUtils.BackgroundProcess launch(
                String processPath,
                String[] args,
                Consumer<String> output) throws IOException {

            ProcessCommand command = ProcessCommand.withArgs(processPath, args);
            // Each line the process prints is passed to the consumer, which here is readLine.
            ProcessUtils.FilterFactory[] lineParserFactory = new ProcessUtils.FilterFactory[] {os -> new LineParser(os) {
                @Override
                protected void parseLine(String line) {
                    output.accept(line);
                }
            }};

            return ProcessUtils.execBackground(command, lineParserFactory, null, false);

        }
    }
}
