package com.albenex.pss.manager.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the EEPROM image of a camera in production by running the mkpss2eeprom tool (found by
 * {@link OsUtil#productionMode_getMkPss2EepromExe()}): the tool writes the image to the file named
 * by -o and prints the device id (DID) it made on its standard output.
 */
public class MkPss2Eeprom {

	public static class MkPss2EepromException extends Exception {
		private static final long serialVersionUID = 1L;

		MkPss2EepromException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final File exe;
	private String stdErr = "";
	private String did;
	private byte[] eeprom;

	public MkPss2Eeprom() throws FileNotFoundException {
		exe = OsUtil.productionMode_getMkPss2EepromExe();
		if (!exe.isFile()) {
			throw new FileNotFoundException(exe.getPath());
		}
	}

	/** An image of the first layout, for a serial number. */
	public void mkEepromV1(String serialNumber) throws MkPss2EepromException {
		run(List.of(serialNumber));
	}

	/** An image of the second layout, for a serial number and the highest version the device takes. */
	public void mkEepromV2(String serialNumber, int versionMax) throws MkPss2EepromException {
		run(List.of("-2", "-m", Integer.toString(versionMax), serialNumber));
	}

	private void run(List<String> args) throws MkPss2EepromException {
		File out = null;
		try {
			out = File.createTempFile("eeprom", ".bin");
			List<String> cmd = new ArrayList<>(List.of(exe.getPath(), "-o", out.getPath()));
			cmd.addAll(args);
			Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.PIPE).start();
			process.getOutputStream().close();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread errPump = new Thread(() -> copy(process.getErrorStream(), err), "mkpss2eeprom-stderr");
			errPump.start();
			String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			int status = process.waitFor();
			errPump.join();
			stdErr = err.toString(StandardCharsets.UTF_8);
			if (status != 0) {
				throw new MkPss2EepromException("mkpss2eeprom exited with " + status, null);
			}
			String[] lines = stdout.split("\\R");
			did = lines[lines.length - 1].trim();
			eeprom = Files.readAllBytes(out.toPath());
			if (did.isEmpty() || eeprom.length == 0) {
				throw new MkPss2EepromException("mkpss2eeprom made no device id or image", null);
			}
		} catch (IOException e) {
			throw new MkPss2EepromException("Cannot run " + exe, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MkPss2EepromException("Interrupted running " + exe, e);
		} finally {
			if (out != null) {
				out.delete();
			}
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream to) {
		try {
			in.transferTo(to);
		} catch (IOException e) {
			// the process ended; what was read is kept
		}
	}

	public String getStdErr() {
		return stdErr;
	}

	public String getDid() {
		return did;
	}

	public byte[] getEeprom() {
		return eeprom;
	}
}
