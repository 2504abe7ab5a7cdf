package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToMany;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A worker node of the grid and the services it runs for the cores: media (codec servers),
 * downloads from devices, exports, uploads to the cloud, and imports. Each service has an
 * address users or devices reach it at where that applies, and a number of runners.
 */
@Entity
public class GridWorker extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/** The download bandwidth limit given to new workers, in bits per second. */
	public static final long DEFAULT_DOWNLOAD_LIMIT = 1000000000L;

	@AuditIdentifier
	private String name;
	private String gridWebUri;
	private boolean enabled = true;
	private boolean media;
	private String mediaAddress;
	private int codecServers;
	private boolean download;
	private String downloadAddress;
	private long downloadLimit = DEFAULT_DOWNLOAD_LIMIT;
	private boolean export;
	private int exportRunners;
	private GridWorkerHardwareAccelerationConfig exportHardwareAcceleration = GridWorkerHardwareAccelerationConfig.DISABLED;
	private boolean ccUpload;
	private int ccUploadRunners;
	private boolean importer;
	private int importProbeRunners;
	private int importPipeRunners;
	private boolean useAffinity;
	private Set<GridCore> cores = new HashSet<>();
	private Instant firstConnectionTimestamp;
	private Instant lastConnectionTimestamp;

	public GridWorker() {
	}

	public GridWorker(String name, String gridWebUri) {
		this.name = name;
		this.gridWebUri = gridWebUri;
		Instant now = DateUtil.getInstantMs();
		this.firstConnectionTimestamp = now;
		this.lastConnectionTimestamp = now;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The address the cores reach the worker's grid web server at. */
	@JdbcTypeCode(Types.CLOB)
	public String getGridWebUri() {
		return gridWebUri;
	}

	public void setGridWebUri(String gridWebUri) {
		this.gridWebUri = gridWebUri;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** True if the worker serves media (playback and transcoding). */
	public boolean isMedia() {
		return media;
	}

	public void setMedia(boolean media) {
		this.media = media;
	}

	/** The address browsers reach the media service at. */
	@JdbcTypeCode(Types.CLOB)
	public String getMediaAddress() {
		return mediaAddress;
	}

	public void setMediaAddress(String mediaAddress) {
		this.mediaAddress = mediaAddress;
	}

	public int getCodecServers() {
		return codecServers;
	}

	public void setCodecServers(int codecServers) {
		this.codecServers = codecServers;
	}

	/** True if devices download footage to the worker. */
	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	/** The address devices reach the download service at. */
	@JdbcTypeCode(Types.CLOB)
	public String getDownloadAddress() {
		return downloadAddress;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	/** The bandwidth the worker may use for downloads, in bits per second. */
	public long getDownloadLimit() {
		return downloadLimit;
	}

	public void setDownloadLimit(long downloadLimit) {
		this.downloadLimit = downloadLimit;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public int getExportRunners() {
		return exportRunners;
	}

	public void setExportRunners(int exportRunners) {
		this.exportRunners = exportRunners;
	}

	@Enumerated(EnumType.ORDINAL)
	public GridWorkerHardwareAccelerationConfig getExportHardwareAcceleration() {
		return exportHardwareAcceleration;
	}

	public void setExportHardwareAcceleration(GridWorkerHardwareAccelerationConfig exportHardwareAcceleration) {
		this.exportHardwareAcceleration = exportHardwareAcceleration;
	}

	/** True if the worker uploads to the cloud. */
	public boolean isCcUpload() {
		return ccUpload;
	}

	public void setCcUpload(boolean ccUpload) {
		this.ccUpload = ccUpload;
	}

	public int getCcUploadRunners() {
		return ccUploadRunners;
	}

	public void setCcUploadRunners(int ccUploadRunners) {
		this.ccUploadRunners = ccUploadRunners;
	}

	/** True if the worker imports media. */
	public boolean isImporter() {
		return importer;
	}

	public void setImporter(boolean importer) {
		this.importer = importer;
	}

	public int getImportProbeRunners() {
		return importProbeRunners;
	}

	public void setImportProbeRunners(int importProbeRunners) {
		this.importProbeRunners = importProbeRunners;
	}

	public int getImportPipeRunners() {
		return importPipeRunners;
	}

	public void setImportPipeRunners(int importPipeRunners) {
		this.importPipeRunners = importPipeRunners;
	}

	/** True if the worker only serves the masters it has affinity with. */
	public boolean isUseAffinity() {
		return useAffinity;
	}

	public void setUseAffinity(boolean useAffinity) {
		this.useAffinity = useAffinity;
	}

	/** The cores the worker works for. */
	@ManyToMany(fetch = FetchType.EAGER)
	public Set<GridCore> getCores() {
		return cores;
	}

	public void setCores(Set<GridCore> cores) {
		this.cores = cores;
	}

	public Instant getFirstConnectionTimestamp() {
		return firstConnectionTimestamp;
	}

	public void setFirstConnectionTimestamp(Instant firstConnectionTimestamp) {
		this.firstConnectionTimestamp = firstConnectionTimestamp;
	}

	public Instant getLastConnectionTimestamp() {
		return lastConnectionTimestamp;
	}

	public void setLastConnectionTimestamp(Instant lastConnectionTimestamp) {
		this.lastConnectionTimestamp = lastConnectionTimestamp;
	}

	@Override
	public String toString() {
		return "GridWorker[" + name + " " + gridWebUri + (enabled ? "" : " disabled") + "]";
	}
}
