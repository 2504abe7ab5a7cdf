package com.albenex.pss.platform;

import java.nio.file.Path;

/**
 * Receives what applying a change request produces: status reports as it goes, and output files
 * (such as a command's output) to keep.
 */
public interface PlatformOutputProcessor {
	void reportStatus(PlatformChangeStatus status);

	void processOutputFile(Path path);
}
