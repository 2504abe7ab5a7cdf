/*
 * Converts a downloaded media file by running an external command-line tool on it. The base class
 * gets the temp directory, "bin" and the target extension from the conversion info. convertFile
 * picks the heif-dec tool for a HEIC still image when settings enable the HEIC library, and ffmpeg
 * otherwise. A nonzero exit marks the conversion failed and clears the recorded original codec,
 * size and aspect data. Whenever conversion is flagged failed, a stub output file is written.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.FfmpegConverter;
import com.albenex.pss.manager.logic.download.HeifDecConverter;
import com.albenex.pss.manager.logic.download.MediaConverter;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaConverterProcessor
	extends FileConverterProcessor
{
	private InitSettings initSettings;
	private MediaFileConversionInfo conversionInfo;

	public MediaConverterProcessor(InitSettings initSettings,
								   File tempDir,
								   MediaFileConversionInfo conversionInfo)
		throws FileNotFoundException
	{
		super(tempDir, "bin", conversionInfo.newFileExtension);

		this.initSettings = initSettings;
		this.conversionInfo = conversionInfo;
	}

	@Override
	protected void convertFile(File inFile,
							   File outFile)
		throws InterruptedException, IOException
	{
		// The tool's environment gets PSS_CREDENTIALS built from the JVM's user.name, as
		// "os_user:" followed by that name.
		Map<String, String> envMap = new HashMap<>();
		String userId = System.getProperty("user.name");
		String creds = "os_user:" + userId;
		envMap.put("PSS_CREDENTIALS", creds);
		final int result;
		final String command;
		MediaConverter converter;
		if (conversionInfo.heicStillImage && initSettings.enableHeicLib())
		{
			command = initSettings.getHeifTool();
			// An unconfigured tool path fails with IOException before any converter is created.
			if (command == null || command.isEmpty())
			{
				throw new IOException("heif-dec tool path is not configured");
			}
			converter = new HeifDecConverter();
		}
		else
		{
			command = initSettings.getFfmpegTool();
			if (command == null || command.isEmpty())
			{
				throw new IOException("ffmpeg tool path is not configured");
			}
			converter = new FfmpegConverter();
		}
		// The ffmpeg hang timeout applies to both tools.
		result = converter.convert(conversionInfo, command,
				inFile.toString(), outFile, initSettings.getFfmpegHangTimeoutSecs(), envMap,
				null);

		if (result != 0)
		{
			conversionInfo.conversionFailed = true;
			conversionInfo.originalAudioCodec = null;
			conversionInfo.originalVideoCodec = null;
			conversionInfo.originalVideoSize = null;
			conversionInfo.originalDar = null;
		}
		// This tests the flag, not just the result, so a flag already set in the conversion info
		// also produces a stub.
		if (conversionInfo.conversionFailed)
			FileUtil.createStubFile(outFile);
	}
}
