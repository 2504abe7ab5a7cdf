/*
 * Carries out one change request file from start to finish: apply reads the envelope, checks it
 * against this machine's PlatformInfo, then sends each change through applyChange to a helper for
 * its kind. Every check in apply, including the capability check for all changes, runs before the
 * first change is touched. Commands and firmware verification both go through run, which executes
 * a process in a scratch directory whose output file is passed to the output processor. Status
 * goes through report, which logs each line and forwards it when an output processor is set.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.ManagerChange;
import com.albenex.pss.platform.changes.PlatformChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.platform.manager.ManagerSettingsUpdater;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Applies a change request file on this platform. The request must carry a valid signature by an
 * installed platform key (PlatformInfo), those signers together must hold the capability of every
 * change, it must not have expired, and a request for another serial number is refused. Changes are
 * applied in order; the first failure stops the run with an IOException. In a dry run everything is
 * checked and each change is only reported.
 * <p>
 * A firmware upgrade is checked (digests, the verification tool run on the image must exit 0) and
 * the image is left in the platform folder's "upgrade" folder for the platform to install. An
 * upgrade naming only an image ID takes the image from the running manager's device images, which
 * fetches its file from the central manager when it has not arrived yet; it comes with no
 * verification tool. Manager changes need the running manager
 * (the logic given, else the one the PlatformMonitor knows).
 */
public class PlatformChangeDispatcher {
	/**
	 * Bounds both the wait for a launched process and the wait for the manager to deliver a
	 * firmware image file.
	 */
	private static final long COMMAND_TIMEOUT_MINUTES = 30;

	/**
	 * Only skips applyChange; reading, verification, expiry, serial and capability checks still
	 * run in a dry run.
	 */
	private final boolean dryRun;
	/**
	 * May be null; when set, log appends each line to it, opening and closing the file every time.
	 */
	private final File logFile;
	private final PlatformResourceAccessor resources;
	private final PlatformOutputProcessor output;
	/**
	 * May be null; applyManagerChange and managerImage then look up the running manager at the
	 * moment each change needs it.
	 */
	private final Logic logic;
	private final AuditSession auditSession;
	private final ContextLogger logger = new ContextLogger("platform change");

	public PlatformChangeDispatcher(boolean dryRun, File logFile, PlatformResourceAccessor resources, PlatformOutputProcessor output,
			Logic logic, AuditSession auditSession) {
		this.dryRun = dryRun;
		this.logFile = logFile;
		this.resources = resources;
		this.output = output;
		this.logic = logic;
		this.auditSession = auditSession;
	}

	public void apply(File changeRequestFile) throws IOException {
		try {
			// The file is parsed before the platform check, so an unreadable file fails even on an
			// unmanaged machine.
			PlatformChangeRequestEnvelope env = PlatformChangeUtil.read(changeRequestFile);
			PlatformInfo info = PlatformInfo.get();
			if (info == null) {
				throw new IOException("Not a managed platform: no platform keys installed");
			}
			PlatformChangeUtil.Verified verified;
			try {
				// Only keys installed here count, and signers holds only those whose signature
				// checked out.
				verified = PlatformChangeUtil.verify(env, info.keys);
			} catch (GeneralSecurityException e) {
				throw new IOException("Change request refused: " + e.getMessage(), e);
			}
			PlatformChangeRequest req = verified.request();
			report(PlatformChangeStatus.Type.started, "Request \"" + req.description + "\" from " + req.issuer
					+ " signed by " + verified.signers().stream().map(PlatformKey::getId).toList() + (dryRun ? " (dry run)" : ""));
			// A request built with a signing-time expiry but signed without signUnsigned still has
			// expires null, so it would otherwise never expire.
			if (req.expires == null && req.signingTimeExpirySeconds != null) {
				throw new IOException("Change request refused: its expiry was never set");
			}
			// With both expires and signingTimeExpirySeconds null the request has no expiry.
			if (req.expires != null && new Date().after(req.expires)) {
				throw new IOException("Change request refused: expired at " + req.expires);
			}
			// A null target suits any device; if this machine has no serial file its serialNumber
			// is null, so any request naming a serial is refused.
			if (req.targetDeviceSerialNumber != null && !req.targetDeviceSerialNumber.equals(info.serialNumber)) {
				throw new IOException("Change request refused: it is for serial number " + req.targetDeviceSerialNumber);
			}
			// Each change needs just one signer holding its capability, so different changes may
			// be covered by different signers, and one uncovered change refuses the whole request
			// before anything is applied.
			for (PlatformChange change : req.changes) {
				PlatformCapability needed = PlatformCapability.requiredFor(change);
				if (verified.signers().stream().noneMatch(k -> k.hasCapability(needed))) {
					throw new IOException("Change request refused: no signing key may make a " + needed + " change");
				}
			}
			for (PlatformChange change : req.changes) {
				String what = describe(change);
				if (dryRun) {
					report(PlatformChangeStatus.Type.progress, "Would apply " + what);
					continue;
				}
				report(PlatformChangeStatus.Type.progress, "Applying " + what);
				applyChange(change, info);
			}
			report(PlatformChangeStatus.Type.complete, dryRun ? "Dry run complete" : "All changes applied");
		} catch (IOException | RuntimeException | Error e) {
			report(PlatformChangeStatus.Type.failed, e.getMessage());
			throw e;
		}
	}

	private void applyChange(PlatformChange change, PlatformInfo info) throws IOException {
		if (change instanceof KeyAdd add) {
			if (add.key == null || add.key.getId() == null) throw new IOException("Key add without a key");
			// installKey drops any installed key with the same ID first, so re-adding a key
			// updates its capabilities.
			PlatformInfo.installKey(add.key);
		} else if (change instanceof KeyRemove remove) {
			// Counts installed keys with another ID: with A and B installed, removing A leaves B,
			// so it goes ahead; with only A installed it is refused. Unreadable key files are not
			// read, so they do not count.
			boolean others = PlatformInfo.readInstalledKeys().stream().anyMatch(k -> !remove.keyId.equals(k.getId()));
			// the last key is kept: without one no later request could be accepted
			if (!others) throw new IOException("Refusing to remove the last platform key " + remove.keyId);
			// Removing an ID that is not installed still passes the check above when other keys
			// exist, and then only warns.
			if (!PlatformInfo.removeKey(remove.keyId)) {
				report(PlatformChangeStatus.Type.warning, "Key " + remove.keyId + " was not installed");
			}
		} else if (change instanceof Command command) {
			runCommand(command);
		} else if (change instanceof FirmwareUpgrade upgrade) {
			upgrade(upgrade);
		} else if (change instanceof ManagerChange managerChange) {
			applyManagerChange(managerChange);
		} else {
			throw new IOException("Unsupported change " + change.getClass().getSimpleName());
		}
	}

	private void applyManagerChange(ManagerChange change) throws IOException {
		Logic l = logic != null ? logic : PlatformMonitor.getLogic();
		if (l == null) throw new IOException("The manager is not running, cannot apply " + describe(change));
		// A new updater is made for every manager change.
		ManagerSettingsUpdater updater = new ManagerSettingsUpdater(l, logger, auditSession);
		if (change instanceof SiteSettings s) updater.update(s);
		else if (change instanceof WebServerSettings w) updater.update(w);
		else if (change instanceof EnableRecorderadmin e) updater.update(e);
		else throw new IOException("Unsupported manager change " + change.getClass().getSimpleName());
	}

	private void runCommand(Command command) throws IOException {
		// Each command gets its own scratch directory, used as its working directory and deleted
		// in the finally block whatever happens.
		Path dir = Files.createTempDirectory("platform-cmd");
		try {
			List<String> cmdLine = new ArrayList<>();
			if (command.sudo) {
				cmdLine.add("sudo");
				// -n makes sudo fail rather than wait for a password.
				cmdLine.add("-n");
			}
			if (command.files != null) {
				for (Command.File f : command.files) {
					// Names must be plain, not hidden, file names so every file lands directly in
					// the scratch directory; this also rules out "." and "..".
					if (f.name == null || f.name.contains("/") || f.name.contains("\\") || f.name.startsWith(".")) {
						throw new IOException("Invalid command file name " + f.name);
					}
					Path p = dir.resolve(f.name);
					// A null content gives an empty file.
					Files.write(p, Base64.getDecoder().decode(f.content == null ? "" : f.content));
					// Executable for the owner only.
					if (f.executable) p.toFile().setExecutable(true, true);
				}
			}
			// An explicit cmd wins; otherwise the first file is run, e.g. files [run.sh,
			// executable] and no cmd runs the full path of run.sh in the scratch directory.
			if (command.cmd != null) {
				cmdLine.add(command.cmd);
			} else if (command.files != null && command.files.length > 0 && command.files[0].executable) {
				cmdLine.add(dir.resolve(command.files[0].name).toString());
			} else {
				throw new IOException("Command without a command line or executable file");
			}
			if (command.args != null) cmdLine.addAll(List.of(command.args));
			Path out = dir.resolve("command-output.txt");
			int exit = run(cmdLine, dir, out);
			// The output is handed on before the exit code is checked, so a failing command still
			// shows what it printed.
			output.processOutputFile(out);
			if (exit != 0) throw new IOException("Command exited with " + exit);
		} finally {
			IoUtil.deleteDir(dir.toFile());
		}
	}

	private void upgrade(FirmwareUpgrade upgrade) throws IOException {
		if (upgrade.imageFileName == null) {
			// An image taken from the manager has no digest or verification tool to check; it is
			// staged from its own scratch directory, deleted once staged.
			Path fetchDir = Files.createTempDirectory("platform-upgrade");
			try {
				stage(managerImage(upgrade, fetchDir), upgrade);
			} finally {
				IoUtil.deleteDir(fetchDir.toFile());
			}
			return;
		}
		// A supplied image always needs its verification tool.
		if (upgrade.verifyImageFileName == null) {
			throw new IOException("Firmware image " + upgrade.imageId + " was supplied without its verification tool");
		}
		Path image = resources.getResource(upgrade.imageFileName);
		Path verify = resources.getResource(upgrade.verifyImageFileName);
		// Digests compare case-insensitively; a missing expected digest never matches, so the
		// upgrade stops.
		if (!DigestController.createSha256Digest(image.toFile()).equalsIgnoreCase(upgrade.imageSha256)) {
			throw new IOException("Firmware image digest does not match");
		}
		if (!DigestController.createSha256Digest(verify.toFile()).equalsIgnoreCase(upgrade.verifyImageSha256)) {
			throw new IOException("Image verification tool digest does not match");
		}
		// The tool is copied into a fresh directory and marked executable, then run with the image
		// path as its only argument.
		Path work = Files.createTempDirectory("platform-upgrade");
		try {
			Path tool = work.resolve(verify.getFileName().toString());
			Files.copy(verify, tool);
			tool.toFile().setExecutable(true, true);
			Path out = work.resolve("verify-output.txt");
			int exit = run(List.of(tool.toString(), image.toString()), work, out);
			output.processOutputFile(out);
			if (exit != 0) throw new IOException("Firmware image verification failed (" + exit + ")");
		} finally {
			IoUtil.deleteDir(work.toFile());
		}
		// Reached only after both digests matched and the tool exited 0.
		stage(image, upgrade);
	}

	/** The image of the ID from the manager's device images, copied into the directory; fetched from the central manager when it is not here yet. */
	private Path managerImage(FirmwareUpgrade upgrade, Path dir) throws IOException {
		Logic l = logic != null ? logic : PlatformMonitor.getLogic();
		if (l == null) throw new IOException("Firmware image " + upgrade.imageId + " was not supplied with the request and the manager is not running");
		report(PlatformChangeStatus.Type.progress, "Getting firmware image " + upgrade.imageId);
		// The staged file keeps this name, the image ID plus ".img".
		Path image = dir.resolve(upgrade.imageId + ".img");
		try {
			// A false return means the manager cannot supply the image within the timeout.
			if (!l.deviceLogic().images().copyImageFile(upgrade.imageId, image, Duration.ofMinutes(COMMAND_TIMEOUT_MINUTES))) {
				throw new IOException("Firmware image " + upgrade.imageId + " is not available");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
		return image;
	}

	private void stage(Path image, FirmwareUpgrade upgrade) throws IOException {
		Path upgradeDir = new File(PlatformInfo.getPlatformDir(), "upgrade").toPath();
		Files.createDirectories(upgradeDir);
		// Replaces an earlier staged file of the same name.
		Files.copy(image, upgradeDir.resolve(image.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
		report(PlatformChangeStatus.Type.progress, "Firmware image " + upgrade.imageId + " staged for installation");
	}

	private int run(List<String> cmdLine, Path dir, Path out) throws IOException {
		log("Running " + cmdLine);
		// stderr is merged into the same output file as stdout.
		Process p = new ProcessBuilder(cmdLine).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		try {
			if (!p.waitFor(COMMAND_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
				// On timeout or interrupt the process is killed before the IOException is thrown,
				// so it does not outlive the change.
				p.destroyForcibly();
				throw new IOException("Command timed out");
			}
			return p.exitValue();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
	}

	/**
	 * Manager changes have no case here and are described by their class name.
	 */
	private static String describe(PlatformChange change) {
		if (change instanceof KeyAdd a) return "key add " + (a.key == null ? "?" : a.key.getId());
		if (change instanceof KeyRemove r) return "key remove " + r.keyId;
		if (change instanceof FirmwareUpgrade f) return "firmware upgrade " + f.imageId;
		if (change instanceof Command c) return "command " + (c.cmd != null ? c.cmd : "(first file)") + (c.sudo ? " with sudo" : "");
		return change.getClass().getSimpleName();
	}

	private void report(PlatformChangeStatus.Type type, String desc) {
		log(type + ": " + desc);
		if (output != null) output.reportStatus(new PlatformChangeStatus(type, desc));
	}

	private void log(String line) {
		logger.info("%s", line);
		if (logFile != null) {
			// Opened in append mode per line; a write failure is only logged and never fails the
			// change.
			try (PrintWriter w = new PrintWriter(new FileWriter(logFile, true))) {
				w.println(new Date() + " " + line);
			} catch (IOException e) {
				logger.info("Cannot write log file %s: %s", logFile, e.getMessage());
			}
		}
	}

}
