package com.albenex.pss.manager.model.download;

import java.io.IOException;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;

/**
 * A pipe stage that reads a device's event log (a downloaded log file, or the log element of a multi-file
 * recording) line by line into audit entries (DeviceLogFile), passing the bytes on unchanged; the entries are
 * logged at the end of the file.
 */
public class AuditProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor {

	private final DeviceLogFile logFile;

	public AuditProcessor(Logic logic, Device device) {
		this(logic, device, "recording audit log");
	}

	public AuditProcessor(Logic logic, Device device, String logFileName) {
		this.logFile = new DeviceLogFile(logic, device, logFileName);
	}

	@Override
	protected void processLine(String line) {
		if (!line.isBlank()) {
			logFile.decodeLine(line);
		}
	}

	@Override
	protected String getFileDescription() {
		return logFile.getLogFileName() + " of " + logFile.getDevice();
	}

	@Override
	public void endOfChunks() throws IOException {
		super.endOfChunks();
		logFile.flush();
	}
}
