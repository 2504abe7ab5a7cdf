/*
 * Command-line tool that parses options with Apache Commons CLI and runs exactly one platform
 * operation: create a key with capabilities, derive a public key from a private key, build a
 * signed or unsigned change request, sign an unsigned request file, or apply a request file.
 * managePlatform tests these modes in that fixed order and returns from the first one present, so
 * later mode options on the same command line are ignored. Signing keys are gathered in a shared
 * step before the request and sign modes need them. The instance methods write files through
 * PlatformKeyUtil or PlatformChangeUtil and return 0, printUsage returns 1, and main passes either
 * value to System.exit.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.platform.manager.ManagerChangeRequestGenerator;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;

/**
 * Holds no state of its own; an instance is created only so the action methods and the inner
 * OutputProcessor can be instance members.
 */
public class ManagePlatform {

	/**
	 * Exit status is managePlatform's return value, or 1 after a stack trace for any Throwable,
	 * including number-format errors from option values and IO failures while reading or writing
	 * keys and requests.
	 */
	public static void main(String[] args) {
		try {
			final int result = managePlatform(args);
			System.exit(result);
		} catch(Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static int managePlatform(String[] args) throws Exception {
		// Used below only to find the bootstrap private key file when --bootstrap-key is given.
		InitSettings settings = new InitSettings(false);
		PssOptionalFeature.initLicencedFeatures(Collections.emptySet());
		// Options
		Option createKey = Option.builder().longOpt("create-key").hasArg().argName("id").desc("Create a new platform key").get();
		// UNLIMITED_VALUES with a ',' separator turns "--caps a,b" into two values; each must
		// later match a PlatformCapability constant name exactly, because Enum.valueOf is
		// case-sensitive.
		Option caps = Option.builder().longOpt("caps").hasArg().argName("list").numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').desc("Comma separated key capabilities").get();
		Option createPublicKey = Option.builder().longOpt("create-public-key").desc("Create a platform public key from a private key").get();
		Option createRequest = Option.builder().longOpt("create-request").hasArg().argName("desc").desc("Create a new change request").get();
		Option issuer = Option.builder().longOpt("issuer").hasArg().argName("who").desc("Set the change request issuer").get();
		Option expiry = Option.builder().longOpt("expiry").hasArg().argName("hours").desc("Set the change request expiry time").get();
		Option serial = Option.builder().longOpt("serial").hasArg().argName("serialno").desc("Set the change request target device serial number").get();
		Option addKey = Option.builder().longOpt("add-key").desc("Add a key-add change").get();
		Option key = Option.builder().longOpt("key").hasArg().argName("file").desc("Platform key file").get();
		Option removeKey = Option.builder().longOpt("remove-key").desc("Add a key-remove change").get();
		Option keyId = Option.builder().longOpt("key-id").hasArg().argName("id").desc("Platform key ID").get();
		Option firmwareUpdate = Option.builder().longOpt("firmware-upgrade").desc("Add a firmware upgrade change").get();
		Option img = Option.builder().longOpt("img").hasArg().argName("file").desc("Firmware upgrade image").get();
		Option verifyimg = Option.builder().longOpt("verifyimg").hasArg().argName("file").desc("Firmware upgrade image verification executable").get();
		Option imgId = Option.builder().longOpt("img-id").hasArg().argName("uuid").desc("Firmware upgrade image UUID").get();
		Option siteSettings = Option.builder().longOpt("site-settings").desc("Add a site settings change").get();
		Option siteDisable = Option.builder().longOpt("site-disable").desc("Disable site").get();
		Option siteConfirmCreate = Option.builder().longOpt("confirm-site-creation").desc("Confirm new site creation").get();
		Option siteConfirmReset = Option.builder().longOpt("confirm-site-reset").desc("Confirm existing site password reset").get();
		Option webServerSettings = Option.builder().longOpt("web-server-settings").desc("Add a web server settings change").get();
		// numberOfArgs(3) with ',' splits "host,443,true" into three values read by index when the
		// web server change is built; Integer.valueOf throws on a non-numeric port and
		// Boolean.valueOf yields false for anything but "true" in any case.
		Option publicAddress = Option.builder().longOpt("public-address").argName("addr,port,ssl").numberOfArgs(3).valueSeparator(',').desc("Web server public address").get();
		Option listenAddress = Option.builder().longOpt("listen-address").argName("addr,port,ssl").numberOfArgs(3).valueSeparator(',').desc("Web server listen address").get();
		Option enableRecorderadmin = Option.builder().longOpt("enable-recorderadmin").desc("Add an enable recorderadmin change").get();
		Option runCommand = Option.builder().longOpt("run-command").desc("Run command").get();
		Option cmdLine = Option.builder().longOpt("cmd").hasArg().argName("cmd-line").desc("Command line").get();
		// Each comma-separated value names a local file that is embedded in a run-command change.
		Option files = Option.builder().longOpt("files").hasArg().argName("file list").numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').desc("Comma separated list of files").get();
		Option sudo = Option.builder().longOpt("sudo").desc("Run command with sudo").get();
		Option signRequest = Option.builder().longOpt("sign-request").hasArg().argName("file").desc("Sign an unsigned change request").get();
		// Each comma-separated value names a private key file; these are loaded before any
		// --bootstrap-key or --estate-key key.
		Option keys = Option.builder().longOpt("keys").hasArg().argName("file list").numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').desc("Comma separated request signing keys").get();
		Option bootstrapKey = Option.builder().longOpt("bootstrap-key").desc("Sign with bootstrap key").get();
		Option estateKey = Option.builder().longOpt("estate-key").desc("Sign with estate key").get();
		Option unsigned = Option.builder().longOpt("unsigned").desc("Leave request unsigned").get();
		Option startExpiryOnSigning = Option.builder().longOpt("start-expiry-on-signing").desc("Start expiry at signing time").get();
		Option outputDir = Option.builder().longOpt("output-dir").hasArg().argName("dir").desc("Output directory").get();
		Option apply = Option.builder().longOpt("apply").hasArg().argName("file").desc("Apply a change request").get();
		Option dryRun = Option.builder().longOpt("dry-run").desc("Do not actually perform requested changes").get();
		Option log = Option.builder().longOpt("log").hasArg().argName("file").desc("Log to file").get();

		// Combine
		Options options = new Options();
		options.addOption(createKey);
		options.addOption(caps);
		options.addOption(createPublicKey);
		options.addOption(createRequest);
		options.addOption(issuer);
		options.addOption(expiry);
		options.addOption(serial);
		options.addOption(addKey);
		options.addOption(key);
		options.addOption(removeKey);
		options.addOption(keyId);
		options.addOption(firmwareUpdate);
		options.addOption(img);
		options.addOption(verifyimg);
		options.addOption(imgId);
		options.addOption(siteSettings);
		options.addOption(siteDisable);
		options.addOption(siteConfirmCreate);
		options.addOption(siteConfirmReset);
		options.addOption(webServerSettings);
		options.addOption(publicAddress);
		options.addOption(listenAddress);
		options.addOption(enableRecorderadmin);
		options.addOption(runCommand);
		options.addOption(cmdLine);
		options.addOption(files);
		options.addOption(sudo);
		options.addOption(signRequest);
		options.addOption(keys);
		options.addOption(bootstrapKey);
		options.addOption(estateKey);
		options.addOption(unsigned);
		options.addOption(startExpiryOnSigning);
		options.addOption(outputDir);
		options.addOption(apply);
		options.addOption(dryRun);
		options.addOption(log);

		// Parse
		CommandLine cmd;
		// Parse failures, including the IllegalArgumentException Commons CLI may throw for
		// malformed options, print the reason and end with the usage status 1.
		try {
			CommandLineParser parser = new DefaultParser();
			cmd = parser.parse(options, args);
		} catch(IllegalArgumentException | ParseException e) {
			System.out.println("Invalid options: " + e.getMessage());
			return printUsage(options);
		}
		ManagePlatform manage = new ManagePlatform();

		// Process
		if(cmd.hasOption(createKey.getLongOpt())) {
			String id = cmd.getOptionValue(createKey.getLongOpt());
			if(!cmd.hasOption(caps.getLongOpt())) {
				System.out.println("Key caps required");
				return printUsage(options);
			}
			String[] capNames = cmd.getOptionValues(caps.getLongOpt());
			// A Set collapses repeated names, so "--caps a,a" gives a key with one capability.
			Set<PlatformCapability> keyCaps = new HashSet<>(capNames.length);
			for(String name : capNames) {
				try {
					// A single unknown or wrongly cased name aborts the whole command rather than
					// being skipped.
					keyCaps.add(PlatformCapability.valueOf(name));
				} catch(IllegalArgumentException e) {
					System.out.println("Unrecognised capability: " + name);
					return printUsage(options);
				}
			}
			return manage.createKey(id, keyCaps);
		}
		if(cmd.hasOption(createPublicKey.getLongOpt())) {
			if(!cmd.hasOption(key.getLongOpt())) {
				System.out.println("key file required");
				return printUsage(options);
			}
			File keyFile = new File(cmd.getOptionValue(key.getLongOpt()));
			PlatformKey k = PlatformKeyUtil.readKey(keyFile);
			// readKey signals an unreadable or invalid key file with null, which is turned into
			// the usage exit.
			if(k == null) {
				System.out.println("Failed to read key");
				return printUsage(options);
			}
			String outputDirPath = null;
			if(cmd.hasOption(outputDir.getLongOpt())) outputDirPath = cmd.getOptionValue(outputDir.getLongOpt());
			return manage.createPublicKey(k, outputDirPath);
		}

		// Keys are loaded only for a request that will be signed now or for --sign-request; for
		// --unsigned and the other modes privateKeys stays null, and createRequest is reached only
		// when it was filled.
		List<PlatformKey> privateKeys = null;
		if((cmd.hasOption(createRequest.getLongOpt()) && !cmd.hasOption(unsigned.getLongOpt()))
				|| cmd.hasOption(signRequest.getLongOpt())) {
			privateKeys = new ArrayList<>();
			List<String> keyFileNames = new ArrayList<>();
			if(cmd.hasOption(keys.getLongOpt())) keyFileNames.addAll(Arrays.asList(cmd.getOptionValues(keys.getLongOpt())));
			// The bootstrap key path comes from InitSettings, not from the command line, and is
			// appended after any --keys entries.
			if(cmd.hasOption(bootstrapKey.getLongOpt())) keyFileNames.add(settings.getEcBootstrapPrivateKeyFile());
			for(String name : keyFileNames) {
				PlatformKey k = PlatformKeyUtil.readKey(new File(name));
				if(k == null) {
					System.out.println("Could not read key from: " + name);
					return printUsage(options);
				}
				privateKeys.add(k);
			}
			if(cmd.hasOption(estateKey.getLongOpt())) {
				// The estate key comes from ManagerChangeRequestGenerator, which
				// try-with-resources closes straight after.
				try(ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
					privateKeys.add(mgr.getEstateKey());
				}
			}
			// At least one of --keys, --bootstrap-key or --estate-key must produce a key,
			// otherwise nothing would sign the request.
			if(privateKeys.isEmpty()) {
				System.out.println("Signing keys required");
				return printUsage(options);
			}
		}

		if(cmd.hasOption(createRequest.getLongOpt())) {
			String desc = cmd.getOptionValue(createRequest.getLongOpt());
			String requestIssuer;
			if(cmd.hasOption(issuer.getLongOpt())) requestIssuer = cmd.getOptionValue(issuer.getLongOpt());
			else requestIssuer = System.getProperty("user.name") + " on " + OsUtil.getMachineName();
			Duration expireAfter = null;
			// Expiry is given in whole hours, so "--expiry 24" becomes a 24-hour Duration; a
			// non-integer throws and exits with 1, and leaving it out passes null.
			if(cmd.hasOption(expiry.getLongOpt())) expireAfter = Duration.ofHours(Long.valueOf(cmd.getOptionValue(expiry.getLongOpt())));
			String targetDeviceSerialNumber = null;
			if(cmd.hasOption(serial.getLongOpt())) targetDeviceSerialNumber = cmd.getOptionValue(serial.getLongOpt());
			// The serial number is stored on the request and is also required later by the site
			// settings change.
			PlatformChangeRequest req = new PlatformChangeRequest(desc, requestIssuer, expireAfter, targetDeviceSerialNumber);

			// Change kinds are not exclusive: each flag present adds its change in this fixed
			// order, key add, key remove, firmware, command, site, web server, recorderadmin, so
			// one request can carry several.
			if(cmd.hasOption(addKey.getLongOpt())) {
				if(!cmd.hasOption(key.getLongOpt())) {
					System.out.println("key file required");
					return printUsage(options);
				}
				File keyFile = new File(cmd.getOptionValue(key.getLongOpt()));
				PlatformKey k = PlatformKeyUtil.readKey(keyFile);
				if(k == null) {
					System.out.println("Failed to read key");
					return printUsage(options);
				}
				// Only the public half of the read key is placed in the request.
				req.add(new KeyAdd(k.toPublicKey()));
			}

			if(cmd.hasOption(removeKey.getLongOpt())) {
				if(!cmd.hasOption(keyId.getLongOpt())) {
					System.out.println("key ID required");
					return printUsage(options);
				}
				String id = cmd.getOptionValue(keyId.getLongOpt());
				req.add(new KeyRemove(id));
			}

			if(cmd.hasOption(firmwareUpdate.getLongOpt())) {
				boolean hasImg = cmd.hasOption(img.getLongOpt());
				boolean hasVerifyimg = cmd.hasOption(verifyimg.getLongOpt());
				boolean hasId = cmd.hasOption(imgId.getLongOpt());
				// Two forms are accepted: image plus verifier files with no ID, where the ID is
				// read from the image, or an ID alone; any other mix, such as image without
				// verifier, is rejected below.
				if(hasImg && hasVerifyimg && !hasId) {
					File imgFile = new File(cmd.getOptionValue(img.getLongOpt()));
					File verifyimgFile = new File(cmd.getOptionValue(verifyimg.getLongOpt()));
					DeviceImageFile deviceImage = DeviceImageFile.create(imgFile);
					String id = deviceImage.getId();
					// The image must parse as an edge_controller image that carries an ID,
					// otherwise the change is refused.
					if(deviceImage.getFileType() != DeviceImage.DeviceImageType.edge_controller || id == null) {
						System.out.println("Unsuitable image");
						return printUsage(options);
					}
					String imgSha256 = DigestController.createSha256Digest(imgFile);
					String verifyimgSha256 = DigestController.createSha256Digest(verifyimgFile);
					// The change records only the bare file names and SHA-256 digests of image and
					// verifier, not their directories.
					req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, id, imgFile.getName(), imgSha256, verifyimgFile.getName(), verifyimgSha256));
				} else if(hasId && !hasImg && !hasVerifyimg) {
					String id = cmd.getOptionValue(imgId.getLongOpt());
					req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, id));
				} else {
					System.out.println("Must provide upgrade image and image verification tool options or upgrade image ID option");
					return printUsage(options);
				}
			}

			if(cmd.hasOption(runCommand.getLongOpt())) {
				String cmdName = null;
				String[] cmdArgs = null;
				if(cmd.hasOption(cmdLine.getLongOpt())) {
					String cmdLineValue = cmd.getOptionValue(cmdLine.getLongOpt());
					// The first part becomes the command name and the rest its arguments; when
					// splitting gives one part or none, the whole value is the name and cmdArgs
					// stays null.
					String[] parts = StringUtil.split(cmdLineValue);
					if(parts.length > 1) {
						cmdName = parts[0];
						cmdArgs = Arrays.copyOfRange(parts, 1, parts.length);
					} else cmdName = cmdLineValue;
				}
				Command.File[] cmdFiles = null;
				if(cmd.hasOption(files.getLongOpt())) {
					String[] fileNames = cmd.getOptionValues(files.getLongOpt());
					cmdFiles = new Command.File[fileNames.length];
					for(int i=0; i<fileNames.length; i++) {
						File f = new File(fileNames[i]);
						String name = f.getName();
						// File content travels Base64-encoded under its bare name, with the
						// executable flag taken from the local file's permissions.
						String content = Base64.getEncoder().encodeToString(IoUtil.readFile(f));
						boolean executable = Files.isExecutable(f.toPath());
						cmdFiles[i] = new Command.File(name, content, executable);
					}
				}
				// A request needs something to run: either --cmd, or a first file that is locally
				// executable; an executable file alone leaves cmdName null so that file is what
				// runs.
				if(cmdName == null && (cmdFiles == null || cmdFiles.length <= 0 || !cmdFiles[0].executable)) {
					System.out.println("Command line or executable file required");
					return printUsage(options);
				}
				// When the command name equals the first file's name it is treated as running that
				// file: the name is cleared but any arguments are kept, and a non-executable first
				// file is rejected.
				if(cmdName != null && cmdFiles != null && cmdFiles.length > 0 && cmdName.equals(cmdFiles[0].name)) {
					if(!cmdFiles[0].executable) {
						System.out.println("Command line matches first file name, but it's not executable.");
						return printUsage(options);
					}
					System.out.println("Assuming command executes first file. Try again with renamed file if incorrect.");
					cmdName = null;
				}
				// --sudo only sets a flag on the change; how it is honoured depends on the Command
				// handling when applied.
				boolean sudoEnabled = cmd.hasOption(sudo.getLongOpt());
				req.add(new Command(cmdName, cmdArgs, cmdFiles, sudoEnabled));
			}

			if(cmd.hasOption(siteSettings.getLongOpt())) {
				// Site settings are tied to one device, so --serial is mandatory here.
				if(targetDeviceSerialNumber == null) {
					System.out.println("Serial number required");
					return printUsage(options);
				}
				// Sites are enabled by default; --site-disable flips this, and the two confirm
				// flags are passed through unchanged.
				boolean enable = !cmd.hasOption(siteDisable.getLongOpt());
				boolean confirmCreate = cmd.hasOption(siteConfirmCreate.getLongOpt());
				boolean confirmReset = cmd.hasOption(siteConfirmReset.getLongOpt());
				try(ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
					SiteSettings site = mgr.createSiteSettings(targetDeviceSerialNumber, enable, confirmCreate, confirmReset);
					// A null result ends with usage and status 1 without a message of its own
					// here.
					if(site == null) return printUsage(options);
					req.add(site);
				}
			}

			if(cmd.hasOption(webServerSettings.getLongOpt())) {
				if(!cmd.hasOption(publicAddress.getLongOpt())) {
					System.out.println("Public address required");
					return printUsage(options);
				}
				String[] addrArgs = cmd.getOptionValues(publicAddress.getLongOpt());
				// The public address is parsed before the listen address is checked, so a
				// malformed port fails even when the listen address is also missing.
				ServerAddress publicAddr = new ServerAddress(addrArgs[0], Integer.valueOf(addrArgs[1]), Boolean.valueOf(addrArgs[2]));
				if(!cmd.hasOption(listenAddress.getLongOpt())) {
					System.out.println("Listen address required");
					return printUsage(options);
				}
				addrArgs = cmd.getOptionValues(listenAddress.getLongOpt());
				ServerAddress listenAddr = new ServerAddress(addrArgs[0], Integer.valueOf(addrArgs[1]), Boolean.valueOf(addrArgs[2]));
				try(ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
					WebServerSettings wss = mgr.createWebServerSettings(publicAddr, listenAddr);
					req.add(wss);
				}
			}

			if(cmd.hasOption(enableRecorderadmin.getLongOpt())) {
				try(ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
					EnableRecorderadmin enableChange = mgr.createEnableRecorderadmin();
					req.add(enableChange);
				}
			}

			// A request with none of the change flags is refused rather than written empty.
			if(req.changes.isEmpty()) {
				System.out.println("No changes specified");
				return printUsage(options);
			}

			String outputDirPath = null;
			if(cmd.hasOption(outputDir.getLongOpt())) outputDirPath = cmd.getOptionValue(outputDir.getLongOpt());

			// --unsigned writes the request without signatures; --start-expiry-on-signing then
			// also requires --expiry and records that duration on the request through
			// setSigningTimeExpiry.
			if(cmd.hasOption(unsigned.getLongOpt())) {
				boolean startExpiryOnSigningSet = cmd.hasOption(startExpiryOnSigning.getLongOpt());
				if(startExpiryOnSigningSet) {
					if(expireAfter == null) {
						System.out.println("Expiry time not set");
						return printUsage(options);
					}
					req.setSigningTimeExpiry(expireAfter);
				}
				return manage.createUnsignedRequest(req, outputDirPath);
			} else {
				return manage.createRequest(req, privateKeys, outputDirPath);
			}
		}

		// Reached only when no request was created; privateKeys was filled above because
		// --sign-request is present.
		if(cmd.hasOption(signRequest.getLongOpt())) {
			String fileName = cmd.getOptionValue(signRequest.getLongOpt());
			Duration expireAfter = null;
			// Same whole-hour parsing as for new requests; null is passed on when --expiry is
			// absent.
			if(cmd.hasOption(expiry.getLongOpt())) expireAfter = Duration.ofHours(Long.valueOf(cmd.getOptionValue(expiry.getLongOpt())));
			String outputDirPath = null;
			if(cmd.hasOption(outputDir.getLongOpt())) outputDirPath = cmd.getOptionValue(outputDir.getLongOpt());
			return manage.signRequest(fileName, expireAfter, privateKeys, outputDirPath);
		}

		// Applying needs no signing keys, so none were loaded for this mode.
		if(cmd.hasOption(apply.getLongOpt())) {
			String fileName = cmd.getOptionValue(apply.getLongOpt());
			boolean dryRunEnabled = cmd.hasOption(dryRun.getLongOpt());
			String logFileName = null;
			if(cmd.hasOption(log.getLongOpt())) logFileName = cmd.getOptionValue(log.getLongOpt());
			String outputDirName = null;
			if(cmd.hasOption(outputDir.getLongOpt())) outputDirName = cmd.getOptionValue(outputDir.getLongOpt());
			return manage.apply(fileName, dryRunEnabled, logFileName, outputDirName);
		}

		// No mode option was given, so the usage text is the result.
		return printUsage(options);
	}

	private int createKey(String id, Set<PlatformCapability> capabilities) throws IOException {
		// Both the file name suffix and the directory are null here, leaving the output location
		// to PlatformKeyUtil.
		File file = PlatformKeyUtil.writeKey(PlatformKeyUtil.createKey(id, capabilities), null, null);
		System.out.println("New key written to: " + file);
		return 0;
	}

	private int createPublicKey(PlatformKey privateKey, String outputDir) throws IOException {
		// The "-pub" suffix is passed to PlatformKeyUtil for naming, and a null directory when
		// --output-dir was not given.
		File file = PlatformKeyUtil.writeKey(privateKey.toPublicKey(), "-pub", outputDir == null ? null : new File(outputDir));
		System.out.println("Public key written to: " + file);
		return 0;
	}

	private int createRequest(PlatformChangeRequest req, List<PlatformKey> privateKeys, String outputDir) throws IOException {
		// Signs with every loaded key, then writes the result to the chosen directory, or null
		// when none was given.
		File file = PlatformChangeUtil.write(PlatformChangeUtil.sign(req, privateKeys), outputDir == null ? null : new File(outputDir));
		System.out.println("New request written to: " + file);
		return 0;
	}

	private int createUnsignedRequest(PlatformChangeRequest req, String outputDir) throws IOException {
		File file = PlatformChangeUtil.write(PlatformChangeUtil.serializeUnsigned(req), outputDir == null ? null : new File(outputDir));
		System.out.println("New unsigned request written to: " + file);
		return 0;
	}

	private int signRequest(String fileName, TemporalAmount expireAfter, List<PlatformKey> privateKeys, String outputDir) throws IOException {
		File unsignedFile = new File(fileName);
		PlatformChangeRequestEnvelope unsignedReq = PlatformChangeUtil.read(unsignedFile);
		// Reads the unsigned envelope, signs it with the loaded keys and optional expiry, and
		// writes it as a new file to the chosen directory.
		File signedFile = PlatformChangeUtil.write(PlatformChangeUtil.signUnsigned(unsignedReq, expireAfter, privateKeys), outputDir == null ? null : new File(outputDir));
		System.out.println("Signed request written to: " + signedFile);
		return 0;
	}

	private int apply(String fileName, boolean dryRun, String logFileName, String outputDirName) throws IOException {
		File changeRequestFile = new File(fileName);
		File logFile = logFileName == null ? null : new File(logFileName);
		// Resources named by the request are resolved in the directory holding the request file,
		// and outputs land there too unless --output-dir is set.
		File resourceDir = changeRequestFile.getParentFile();
		File outputDir = outputDirName == null ? resourceDir : new File(outputDirName);
		PlatformResourceAccessor resourceAccessor = new DirectoryPlatformResourceAccessor(resourceDir);
		PlatformOutputProcessor outputProcessor = new OutputProcessor(outputDir);
		// Dry run and log file are passed straight to the dispatcher along with two null
		// arguments; a failure surfaces as an exception to main, otherwise the result is 0.
		new PlatformChangeDispatcher(dryRun, logFile, resourceAccessor, outputProcessor, null, null).apply(changeRequestFile);
		return 0;
	}

	/**
	 * Non-static so it can call the enclosing instance's copyOutputFile with its own target
	 * directory.
	 */
	private class OutputProcessor implements PlatformOutputProcessor {
		private File outputDir;
		private OutputProcessor(File outputDir) {
			this.outputDir = outputDir;
		}
		@Override
		public void reportStatus(PlatformChangeStatus status) {
			// Status lines go to standard output as "type: desc".
			System.out.println(status.type + ": " + status.desc);
		}
		@Override
		public void processOutputFile(Path path) {
			copyOutputFile(path, outputDir);
		}
	}

	private void copyOutputFile(Path path, File dir) {
		try {
			// The copy keeps the source file name inside the target directory; any failure is
			// printed to standard error and swallowed, so one failed copy does not abort the
			// dispatcher.
			IoUtil.copyFile(path.toFile(), new File(dir, path.getFileName().toString()));
		} catch(Throwable e) {
			System.err.println("Failed to copy output file " + path + " to " + dir + ": " + e.getMessage());
		}
	}

	private static int printUsage(Options options) {
		TextHelpAppendable style = new TextHelpAppendable(System.out);
		// Wraps help text at 100 characters.
		style.setMaxWidth(100);
		HelpFormatter usage = HelpFormatter.builder().setHelpAppendable(style).get();
		try {
			usage.printHelp("manage-platform", null, options, null, false);
		} catch (IOException e) {
			System.out.println("Failed to print Manage Platform Help");
			e.printStackTrace();
		}
		System.out.println("caps:");
		for(PlatformCapability cap : PlatformCapability.values()) {
			// The valid capability names for --caps are listed after the help text, leaving out
			// unrecognised.
			if(cap != PlatformCapability.unrecognised) System.out.println("    " + cap.name());
		}
		// Every usage path, including deliberate --help-like calls with no mode, therefore exits
		// with status 1.
		return 1;
	}

}
