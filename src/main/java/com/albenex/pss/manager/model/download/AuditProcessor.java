package com.albenex.pss.manager.model.download;

import java.io.IOException;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;

/**
 * A pipe stage that reads the device's audit log carried in a downloaded recording (a multi-file recording's
 * log element) line by line into audit entries, as a device log file is read (DeviceLogFile), passing the bytes
 * on unchanged; the entries are logged at the end of the file.
 */
public class AuditProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor {

	private final DeviceLogFile logFile;

	public AuditProcessor(Logic logic, Device device) {
		this.logFile = new DeviceLogFile(logic, device, "recording audit log");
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
