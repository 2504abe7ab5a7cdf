/*
 * Checks stored video files against their recorded length and SHA-256 digest, and optionally a
 * trusted timestamp, as a background task on the deletion thread. verifyVideoFile marks the file
 * IN_PROGRESS and queues a VideoFileVerifier. Its purge call gathers VerifiableFile entries from
 * getFiles, then locks and checks each one in turn. The final state goes into per-id concurrent
 * maps, out to listeners, and into the audit log. setDeletionThread must be called first, or every
 * request ends at once as unavailable.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FileVerificationLogic extends BaseLogic {

	private static final Log LOG = Log.makeLog();
		
	/**
	 * Stays null until setDeletionThread is called; verifyVideoFile checks it before queuing any
	 * work.
	 */
	private DeletionThread deletionThread;
	// the verification state of each file, keyed by file id
	private ConcurrentHashMap<Long, FileVerificationState> verificationState = new ConcurrentHashMap<>();
	/**
	 * Written only while trusted timestamping is enabled, so getTimestampState returns null when
	 * it is off.
	 */
	private ConcurrentHashMap<Long, TimestampVerificationState> timestampVerificationState = new ConcurrentHashMap<>();

	public FileVerificationLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	public void setDeletionThread(DeletionThread deletionThread) {
		this.deletionThread = deletionThread;
	}	
	
	/**
	 * Returns null for any id never queued for verification.
	 */
	public FileVerificationState getVerificationState(long id) {
		return verificationState.get(id);
	}
	
	public TimestampVerificationState getTimestampState(long id) {
		return timestampVerificationState.get(id);
	}
	
	/**
	 * Returns at once; the outcome arrives later through the listeners and getVerificationState.
	 */
	public void verifyVideoFile(VideoFile vf, AuditSession as) {
		if (deletionThread == null) {
			// no thread; not yet initialised
			setState(vf.getId(), FileVerificationState.unavailable("No verification thread available"), 
					TimestampVerificationState.unavailable("No verification thread available"));
			return;
		}
		
		// double check we are not already updating this file
		FileVerificationState state = verificationState.get(vf.getId());
		// A request for a file whose check is still running is dropped; files in a finished or
		// unavailable state are checked again.
		if (state != null && state.state == FileVerificationState.VerificationState.IN_PROGRESS) {
			return;
		}
		
		// The state is set before the task is queued, so observers see IN_PROGRESS and repeat
		// requests are ignored while the task waits.
		setState(vf.getId(), FileVerificationState.inProgress(), TimestampVerificationState.inProgress());
		deletionThread.addBackgroundTask(new VideoFileVerifier(vf, as));
	}
	
	/**
	 * Listeners always receive the timestamp state, even when timestamping is disabled and it is
	 * not stored.
	 */
	private void setState(Long id, FileVerificationState state, TimestampVerificationState timestampState) {
		verificationState.put(id, state);
		if (logic.getInitSettings().getTrustedTimestamping()) {
			timestampVerificationState.put(id, timestampState);
		}
		listeners.fireFileVerificationUpdated(id, state, timestampState);
	}

	/**
	 * Holds the checking loop; subclasses supply the files, any change to the final result, and
	 * the audit entries.
	 */
	private abstract class FileVerifier implements DeletionThread.BackgroundPurgeTask {
		
		private long id;
		private String name;
		protected AuditSession auditSession;

		public FileVerifier(long id, String name, AuditSession auditSession) {
			this.id = id;
			this.name = name;
			this.auditSession = auditSession;
		}
		
		/**
		 * @return true if verification complete
		 */
		@Override
		public boolean purge(long timeLimit) throws InterruptedException {
			// Each file's result overwrites the last unless it is SUCCESS after a file that did not
			// succeed, and only FAILED stops the loop. For example, a video file with no digest
			// (unavailable) followed by an original file whose digest matches ends as unavailable.
			FileVerificationState result = null;
			TimestampVerificationState timestampResult = null;
			for (VerifiableFile verifiableFile : getFiles()) {
				FileVerificationState previous = result;
				try (LockedFileStoreFile f = verifiableFile.getFile()) {
					try {
						if (!f.exists()) {
							result = FileVerificationState.failed("File " + f + " is missing");
						} else {
							// A null from the length check means the sizes match or no size is
							// recorded; only then is the whole file read to compute a digest.
							result = verifiableFile.verifyLength(f);
							if (result == null) {
								result = verifiableFile.verifyDigest(f);
							}
							// The timestamp is checked even when the length or digest check did
							// not succeed.
							if (logic.getInitSettings().getTrustedTimestamping()) {
								timestampResult = verifiableFile.verifyTimestamp(f, logic);
							}
						}							
					} catch (FileNotFoundException e) {
						LOG.error(e, "Failed to verify %s - file %s not found", name, f);
						result = FileVerificationState.failed("File " + f + " not found");
					} catch (FileStoreUnavailableException e) {
						LOG.error(e, "Failed to verify %s - file storage is unavailable", name);
						result = FileVerificationState.unavailable("File system unavailable");
					} catch (IOException e) {
						LOG.error(e, "Failed to verify %s - could not read file %s", name, f);
						result = FileVerificationState.failed("Error reading file " + f);
					}
				} catch (FileStoreLockException e) {
					result = FileVerificationState.unavailable("Cannot access file; file is in use");
					LOG.error(e, "Failed to verify %s - cannot lock file", name);
				} catch (Throwable e) {
					result = FileVerificationState.unavailable("Unexpected error validating file");
					LOG.error(e, "Failed to verify %s - unexpected error", name);
				}
				
				if (previous != null && previous.state != FileVerificationState.VerificationState.SUCCESS
						&& result.state == FileVerificationState.VerificationState.SUCCESS) {
					result = previous;
				}
				// if failed, don't bother with additional files
				if (result.state == FileVerificationState.VerificationState.FAILED) {
					break;
				}
			}
			// result is null only when getFiles returned no files; the state is then set to
			// unavailable so later requests are not dropped.
			if (result != null) {
				result = updateFinishedResult(result);
				verificationEnded(result, timestampResult);
			} else {
				verificationEnded(FileVerificationState.unavailable("No files to verify"),
						TimestampVerificationState.unavailable("No files to verify"));
			}
			// Always reports the task complete, so each queued verifier runs once.
			return true;
		}

		/**
		 * The state is published before the audit entries are written.
		 */
		private void verificationEnded(FileVerificationState result, TimestampVerificationState timestampResult) {
			setState(id, result, timestampResult);
			auditResult(result, timestampResult);
		}
		
		protected abstract FileVerificationState updateFinishedResult(FileVerificationState endState);

		protected abstract List<VerifiableFile> getFiles();

		protected abstract void auditResult(FileVerificationState result, TimestampVerificationState timestampResult);
	}
	
	/**
	 * getFiles fills of and assetCount, and updateFinishedResult reads assetCount afterwards;
	 * purge keeps this order.
	 */
	private class VideoFileVerifier extends FileVerifier {
		
		private VideoFile vf;
		private OriginalFile of;
		private Integer assetCount;

		public VideoFileVerifier(VideoFile vf, AuditSession auditSession) {
			super(vf.getId(), "video file " + vf + " " + vf.getDevice(), auditSession);
			this.vf = vf;
		}

		@Override
		protected FileVerificationState updateFinishedResult(FileVerificationState endState) {
			// A multi-file success is replaced by a count of its assets. For example, three assets
			// give successMultiFile(3), and the last asset's own success message is dropped.
			if (endState.state == FileVerificationState.VerificationState.SUCCESS && vf.isMultiFile()) {
				assert assetCount != null;
				return FileVerificationState.successMultiFile(assetCount);
			} else {
				return endState;
			}
		}

		/**
		 * Results are sorted oldest first, and the spec asks for one entry, so this returns the
		 * earliest matching digest, or null if there is none.
		 */
		private Digest findVideoFileDigest(AuditEntryFilter filter, PagedSearchSpec spec) {
			AuditRepositoryFactory factory = getAuditRepositoryFactory();
			try (AuditReadRepository repo = factory.createReadRepository()) {
				PagedSearchResults<AuditEntry> entries = repo.find(filter, AuditEntryDao.AuditOrder.TIME_ASC, spec);
				return entries.getResults().isEmpty() ? null : entries.getResults().getFirst().getDigest();
			}
		}

		@Override
		protected List<VerifiableFile> getFiles() {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				// Re-reads the record inside a read-only context, so the digests and assets in use
				// are current rather than those captured when the task was queued.
				VideoFile v = ctxt.db.videoFiles.get(vf);
				ArrayList<VerifiableFile> files = new ArrayList<>();
				if (!v.isMultiFile()) {
					// The expected digest is chosen in this order: the download digest, then the
					// locally recorded digest, then the audit log.
					Digest videoFileDigest = v.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
					VideoFileTrustedTimestamp trustedTimestamp = v.findTrustedTimestamp(VideoFileTrustedTimestamp.WhenCreated.DOWNLOAD);
					if (videoFileDigest == null) {
						videoFileDigest = v.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.WHEN_RECORDED_LOCAL);
					}
					if (videoFileDigest == null) {
						// no digest stored against the file; look for one in the audit log
						AuditEntryFilter filter = new AuditEntryFilter.Builder(null)
							.setVideoFileUrn(vf.getUrn())
							.setIncludeEventTypes(new AuditEntry.EventType[] {AuditEntry.EventType.DOWNLOAD_FILE_DIGEST,
									AuditEntry.EventType.IVR_RECORDED_FILE_DIGEST, AuditEntry.EventType.ASSET_IMPORTED})
							.setHasDigest().build();
						PagedSearchSpec spec = new PagedSearchSpec(0, 1);
						videoFileDigest = findVideoFileDigest(filter, spec);
					}						
					files.add(new VerifiableDeviceFile(vf, "video file", videoFileDigest, trustedTimestamp));				
					// The original file shares the video file's id and timestamp. Its own
					// DOWNLOAD_ORIGINAL digest may be null, which makes that file unavailable.
					of = ctxt.db.originalFiles.get(vf.getId().longValue());
					if (of != null) {
						Digest originalFileDigest = v.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);
						files.add(new VerifiableDeviceFile(of, "original file", originalFileDigest, trustedTimestamp));
					}
				} else {
					// Each asset is checked against its own download digest and the timestamp of
					// the video file it belongs to.
					assetCount = v.getFiles().size();
					for (AssetFile af : v.getFiles()) {
						Digest assetDigest = af.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
						VideoFileTrustedTimestamp trustedTimestamp = af.getVideoFile().findTrustedTimestamp(VideoFileTrustedTimestamp.WhenCreated.DOWNLOAD);
						files.add(new VerifiableAssetFile(vf, af, assetDigest, trustedTimestamp));
					}
				}
				return files;
			}
		}

		@Override
		protected void auditResult(FileVerificationState result, TimestampVerificationState timestampResult) {
			// Both audit entries reuse this builder. States other than FAILED or SUCCESS, such as
			// unavailable, write no entry.
			AuditEntryBuilder entryBuilder = AuditEntryBuilder.create(auditSession).withAffectedVideo(vf);
			switch (result.state) {
			case FAILED:
				getLogic().auditLogic().logAudit(entryBuilder, AuditTemplateType.FOOTAGE_VERIFICATION_FAILED,
						result.message);
				break;
			case SUCCESS:
				getLogic().auditLogic().logAudit(entryBuilder, AuditTemplateType.FOOTAGE_VERIFIED,
						result.message);
				break;
			default:
				break;
			}
			// Null when timestamping is disabled or when no file reached the timestamp check.
			if (timestampResult != null) {
				switch (timestampResult.verificationState) {
				case FAILED:
					getLogic().auditLogic().logAudit(entryBuilder, AuditTemplateType.FOOTAGE_TRUSTED_TIMESTAMP_FAILED,
							timestampResult.code);
					break;
				case SUCCESS:
					getLogic().auditLogic().logAudit(entryBuilder, AuditTemplateType.FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED,
							timestampResult.code);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Pairs the expected digest and trusted timestamp with subclass hooks that name, size and lock
	 * the file on disk.
	 */
	abstract static class VerifiableFile {

		private final String description;
		private final Digest digest;
		private final VideoFileTrustedTimestamp trustedTimestamp;

		public VerifiableFile(String description, Digest digest, VideoFileTrustedTimestamp trustedTimestamp) {
			this.description = description;
			this.digest = digest;
			this.trustedTimestamp = trustedTimestamp;
		}
		
		public abstract String getName();
		public abstract Long getSize();
		public abstract LockedFileStoreFile getFile()  throws FileStoreLockException;

		public FileVerificationState verifyLength(LockedFileStoreFile f) throws FileNotFoundException, FileStoreUnavailableException {
			Long size = getSize();
			if (size != null) {
				long actualLength = f.getLength();
				// The boxed size is unboxed and compared with the actual length. A recorded 1000
				// against 998 on disk fails, and the digest is then not computed.
				if (size != actualLength) {
					String message = String.format("expected %s length is %s, actual length is %s", description, size, actualLength);
					LOG.info("Digest verification failed for %s: %s", getName(), message);
					return FileVerificationState.failed(message);
				}
			}
			return null;
		}

		public FileVerificationState verifyDigest(LockedFileStoreFile f) throws IOException {
			String name = getName();
			// A missing digest is unavailable rather than failed, so purge still checks the
			// remaining files.
			if (digest == null) {
				LOG.info("Failed to verify %s: no recorded digest available", name);
				return FileVerificationState.unavailable("No digest recorded for " + description);
			}
			try (InputStream is = f.read()) {
				// Recomputes the digest with the recorded algorithm, takes the first entry of the
				// result, and compares the raw bytes.
				Digest computedDigest = DigestController.createDigestData(is, digest.type).get(0);
				if (Arrays.equals(digest.digest, computedDigest.digest)) {
					LOG.info("Verified %s digest %s", name, computedDigest);
					return FileVerificationState.success(computedDigest);
				} else {
					String message = String.format("expected %s digest is %s, computed is %s", 
							description, digest, computedDigest);
					LOG.info("Digest verification failed for %s: %s", name, message);
					return FileVerificationState.failed(message);
				}
			}
		}
		
		/**
		 * Passes the expected digest, which may be null, together with the locked file to the
		 * timestamp certificate logic.
		 */
		public TimestampVerificationState verifyTimestamp(LockedFileStoreFile f, Logic logic) {
			return logic.certificateLogic().trustedTimestampCertLogic()
				.verifyTimestamp(f, trustedTimestamp, digest);
		}
		
		
	}
	
	/**
	 * Inner rather than static, so getFile can reach the enclosing logic.
	 */
	class VerifiableDeviceFile extends VerifiableFile {
		
		private final DeviceFile file;

		public VerifiableDeviceFile(DeviceFile file, String description, Digest digest, 
				VideoFileTrustedTimestamp trustedTimestamp) {
			super(description, digest, trustedTimestamp);
			this.file = file;
		}
		@Override
		public LockedFileStoreFile getFile() throws FileStoreLockException {
			// A lock failure propagates to purge, where it is reported as unavailable because the
			// file is in use.
			return logic.getLockedFileStoreFile(file);
		}
		@Override
		public String getName() {
			return file.getName();
		}
		@Override
		public Long getSize() {
			return file.getSize();
		}
	}
	
	class VerifiableAssetFile extends VerifiableFile {

		private final VideoFile vf;
		private final AssetFile af;
		private final String name;

		public VerifiableAssetFile(VideoFile vf, AssetFile af, Digest digest, 
				VideoFileTrustedTimestamp trustedTimestamp) {
			super("asset file", digest, trustedTimestamp);
			this.vf = vf;
			this.af = af;
			// Combines the video and asset names so log lines identify both.
			name = vf.getName() + ": " + af.getName();
		}

		@Override
		public LockedFileStoreFile getFile() throws FileStoreLockException {
			// The directory is locked only while the asset is resolved by name, and it is closed
			// before the file is returned.
			try (LockedFileStoreDir dir = logic.getLockedFileStoreDir(vf)) {
				return dir.file(af.getName());
			}
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Long getSize() {
			// A null size skips the length check and goes straight to the digest comparison.
			return af.getSize();
		}

	}

}
