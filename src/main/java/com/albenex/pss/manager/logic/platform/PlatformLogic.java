package com.albenex.pss.manager.logic.platform;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.platform.DirectoryPlatformResourceAccessor;
import com.albenex.pss.platform.PlatformChangeDispatcher;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.platform.PlatformChangeStatus;
import com.albenex.pss.platform.PlatformChangeUtil;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.platform.PlatformOutputProcessor;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Platform change requests of this manager: signs requests with the estate key (the stored
 * platform private key "estate") for the sites it manages, and applies requests submitted to this
 * machine. A submitted request is applied in the background, one at a time: it is written to a
 * work folder of its own, applied there by the platform change dispatcher, and the files the
 * changes put out are zipped for download. The report of the latest request is kept and sent to
 * the listeners each time it changes.
 */
public class PlatformLogic extends BaseLogic {
	private static final Log LOG = Log.makeLog();

	static final String ESTATE_KEY_ID = "estate";
	private static final String WORK_FOLDER = "platform-changes";

	private PlatformChangeReportAdto report;

	public PlatformLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	/** The issuer named in the requests this system makes itself. */
	public String getSystemIssuer() {
		return "system on " + OsUtil.getMachineName();
	}

	/** The estate private key; an Error when the database has none. */
	PlatformKey getEstateKey() {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			PlatformPrivateKey key = ctxt.db.platformPrivateKeys.find(ESTATE_KEY_ID);
			if (key == null) {
				throw new Error("Estate key not found in database");
			}
			return key.getKey();
		}
	}

	/** Whether the database holds the estate key (nothing in this server makes one). */
	public boolean hasEstateKey() {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.platformPrivateKeys.find(ESTATE_KEY_ID) != null;
		}
	}

	public PlatformKey getEstatePublicKey() {
		return getEstateKey().toPublicKey();
	}

	public PlatformChangeRequestEnvelope createSignedPlatformChangeRequest(PlatformChangeRequest req) {
		try {
			return PlatformChangeUtil.sign(req, List.of(getEstateKey()));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to sign platform change request: " + e.getMessage(), e);
		}
	}

	/** The signed request as the JSON text of a change request file, as the web API reads it. */
	public String createSignedPlatformChangeRequestString(PlatformChangeRequest req) {
		return toJson(createSignedPlatformChangeRequest(req));
	}

	static String toJson(PlatformChangeRequestEnvelope envelope) {
		return MetadataGsonBuilder.createWebApiGson(false).toJson(envelope);
	}

	public synchronized PlatformChangeReportAdto getPlatformChangeReport() {
		return report;
	}

	/**
	 * Starts applying the request on this machine. Returns null once it has started; a report
	 * when it could not be started (another request still running, or its files not written).
	 */
	public PlatformChangeReportAdto submitChangeRequest(PlatformChangeRequestEnvelope envelope, AuditSession auditSession) {
		File workDir;
		File requestFile;
		synchronized (this) {
			if (report != null && !report.complete) {
				return failedReport("Another platform change request is still running");
			}
			try {
				String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
				workDir = new File(new File(OsUtil.getAppDataDir(), WORK_FOLDER), stamp);
				Files.createDirectories(workDir.toPath());
				requestFile = new File(workDir, "request.plcr");
				Files.writeString(requestFile.toPath(), toJson(envelope), StandardCharsets.UTF_8);
			} catch (IOException e) {
				LOG.error(e, "Failed to store platform change request");
				return failedReport("Failed to store platform change request: " + e.getMessage());
			}
			report = new PlatformChangeReportAdto();
			report.resultMessage = "Running";
		}
		fireReport();
		Thread t = new Thread(() -> apply(workDir, requestFile, auditSession), "platform_change");
		t.setDaemon(true);
		t.start();
		return null;
	}

	private void apply(File workDir, File requestFile, AuditSession auditSession) {
		File outputDir = new File(workDir, "output");
		outputDir.mkdirs();
		List<Path> outputs = new ArrayList<>();
		PlatformOutputProcessor processor = new PlatformOutputProcessor() {
			@Override
			public void reportStatus(PlatformChangeStatus status) {
				LOG.info("Platform change %s: %s", status.type, status.desc);
				synchronized (PlatformLogic.this) {
					report.resultMessage = status.desc;
				}
				fireReport();
			}

			@Override
			public void processOutputFile(Path path) {
				try {
					synchronized (outputs) {
						String name = path.getFileName().toString();
						Path copy = outputDir.toPath().resolve(name);
						for (int i = 2; Files.exists(copy); i++) {
							copy = outputDir.toPath().resolve(i + "-" + name);
						}
						Files.copy(path, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
						outputs.add(copy);
					}
				} catch (IOException e) {
					LOG.error(e, "Failed to keep platform change output %s", path);
				}
			}
		};
		boolean success;
		String message;
		try {
			new PlatformChangeDispatcher(false, new File(workDir, "change.log"), new DirectoryPlatformResourceAccessor(workDir),
					processor, getLogic(), auditSession).apply(requestFile);
			success = true;
			message = null;
		} catch (Throwable e) {
			LOG.error(e, "Platform change request failed");
			success = false;
			message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		}
		Path zip = null;
		try {
			zip = zipOutputs(workDir, outputs);
		} catch (IOException e) {
			LOG.error(e, "Failed to zip platform change output");
		}
		synchronized (this) {
			report.complete = true;
			report.success = success;
			if (message != null || report.resultMessage == null || "Running".equals(report.resultMessage)) {
				report.resultMessage = message != null ? message : "Complete";
			}
			report.outputZip = zip;
			report.downloadFileName = zip == null ? null : "platform-change-results-" + workDir.getName() + ".zip";
		}
		fireReport();
	}

	/** A zip of the output files and the change log, or null when there is neither. */
	private static Path zipOutputs(File workDir, List<Path> outputs) throws IOException {
		List<Path> files = new ArrayList<>(outputs);
		Path log = new File(workDir, "change.log").toPath();
		if (Files.isRegularFile(log)) {
			files.add(log);
		}
		if (files.isEmpty()) {
			return null;
		}
		Path zip = new File(workDir, "results.zip").toPath();
		try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os)) {
			for (Path p : files) {
				zos.putNextEntry(new ZipEntry(p.getFileName().toString()));
				Files.copy(p, zos);
				zos.closeEntry();
			}
		}
		return zip;
	}

	private static PlatformChangeReportAdto failedReport(String message) {
		PlatformChangeReportAdto r = new PlatformChangeReportAdto();
		r.complete = true;
		r.success = false;
		r.resultMessage = message;
		return r;
	}

	private void fireReport() {
		PlatformChangeReportAdto current;
		synchronized (this) {
			current = report;
		}
		listeners.firePlatformChangeStatusUpdated(current);
	}
}
