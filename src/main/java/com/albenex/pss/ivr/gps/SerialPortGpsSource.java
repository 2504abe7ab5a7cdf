/*
 * GPS source that finds the GPS COM port with ComPortFinder, runs the external gps_reader program
 * on it and feeds each printed line to receivedLine. The reader thread retries every five seconds
 * while no port is found and restarts the program after an unexpected exit. shutdown kills the
 * program, and the thread returns when it next checks stopping.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SerialPortGpsSource extends BaseGpsSource {

    private static final String GPS_PROCESS_NAME = "gps_reader";

    private static final Log LOG = Log.makeLog();

    private ProcessUtils.BackgroundProcess process;
    protected OutputStream out;

    /**
     * Static, so one lock and its waits are shared by every instance. It is separate from the base
     * class's mutex and guards process, out and stopping.
     */
    private static final Object mutex = new Object();
    private boolean stopping;
    private String gpsComPortRegex;

    public SerialPortGpsSource(String gpsComPortRegex, String blockStartEntry, String blockEndEntry) {
        super(blockStartEntry, blockEndEntry, true);
        this.gpsComPortRegex = gpsComPortRegex;
    }

    @Override
    protected void readerThread() {
        boolean logNotFound = true;
        while (true) {
            // The port search is rerun on every pass, so a device plugged in later is picked up.
            ComPortFinder comPortFinder = new ComPortFinder(gpsComPortRegex, null);
            String comPort = comPortFinder.getComPortForIvrFeature(ComPortFinder.IvrComFeature.GPS);
            try {
                synchronized (mutex) {
                    if (stopping) {
                        return;
                    }
                    if (comPort == null) {
                        // The warning is logged once per spell without a port, and finding a port
                        // re-arms it.
                        if (logNotFound) {
                            LOG.warn("No GPS Serial Port was detected");
                            logNotFound = false;
                        }
                        // wait releases the lock, so shutdown can get in during these five
                        // seconds.
                        mutex.wait(5000);
                        continue;
                    }
                    logNotFound = true;
                    process = ComReaderProcess.launch(OsUtil.getExternalAppPath(GPS_PROCESS_NAME), comPort, this::receivedLine);

                    out = process.getOutputStream();
                }

                // Waiting outside the lock lets shutdown take it and kill the process, which ends
                // this wait.
                int exitCode = process.waitFor();

                synchronized (mutex) {
                    if (!stopping) {
                        LOG.warn("%s exited unexpectedly, exit code %s. Trying to restart in 5 seconds", GPS_PROCESS_NAME, exitCode);
                        mutex.wait(5000);
                    }
                }
            } catch (IOException e) {
                LOG.error(e, "Could not launch %s process", GPS_PROCESS_NAME);
            } catch (InterruptedException e) {
                break; //stop
            }
        }
    }

    @Override
    public void shutdown() {
        LOG.info("attempting to stop %s", GPS_PROCESS_NAME);
        synchronized (mutex) {
            stopping = true;
            if (process == null) {
                return;
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                LOG.error(e, "Failed to close output stream");
            } finally {
                process.destroyForcibly();
            }
        }
    }
}
