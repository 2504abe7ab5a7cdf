/*
 * Keeps one FileStoreController per file space in a concurrent map keyed by file space id, plus a
 * volatile snapshot list of the file spaces that category lookups read without locking;
 * updateSettings builds and refreshes both, so initialiseFileSpaces must run before any lookup
 * finds a controller. Callers get nodes for the files of file space objects: plain nodes with no
 * lock, or locked nodes whose FileLockCoreHolder first took a READ, UPDATE or CREATE lock from the
 * one shared FileLockManager. It also turns string references back into nodes, copies files
 * between file spaces with an optional SHA-256 comparison, and retries deletions that failed by
 * keeping them as PendingFileSpaceDeletion rows. Each controller calls back through an OwnerImpl
 * for warnings, database contexts, the temp directory and deferred deletions.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileLockManager.LockType;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ServerFilespaceState;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Owns the file spaces of this server: one FileStoreController per file space, the file and
 * entity locks, locked access to the files of file space objects, copies between file spaces,
 * pending deletions, storage use and file verification.
 */
public class FileStorageLogic extends BaseLogic implements FileStoreFileRefResolver {

	private static final Log LOG = Log.makeLog();

	/**
	 * Caps the rows fetched by each query in cleanupPendingDeletions; the loop keeps querying
	 * until a query returns nothing, so this limits one batch, not the whole run.
	 */
	private static final int MAX_PENDING_DELETIONS_PER_RUN = 1000;

	/**
	 * Where a path given by a user lies: the file space it is in and the path below its root.
	 */
	public static class FileStorePath {
		/**
		 * Public final fields, also exposed through getters; path is relative to the file space
		 * root, with '/' separators when built by resolveFileSpaceAndPath.
		 */
		public final FileSpace fileSpace;
		public final String path;

		public FileStorePath(FileSpace fileSpace, String path) {
			this.fileSpace = fileSpace;
			this.path = path;
		}

		public FileSpace getFileSpace() {
			return fileSpace;
		}

		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			return fileSpace.getName() + ":" + path;
		}
	}

	/**
	 * Shared by every locked node this class hands out, so locks taken through different methods
	 * on the same file space and path meet in one place.
	 */
	private final FileLockManager lockManager = new FileLockManager();
	/**
	 * Concurrent because most readers iterate or look up without synchronization while the
	 * synchronized updateSettings adds and removes entries.
	 */
	private final Map<Long, FileStoreController> controllers = new ConcurrentHashMap<>();
	/**
	 * Cached pool of daemon threads, so media work never keeps the JVM alive; the driver factory
	 * receives it, getMediaExecutor exposes it, and shutdown stops it.
	 */
	private final ExecutorService mediaExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "filestore-media");
		t.setDaemon(true);
		return t;
	});
	private final FileStoreDriverFactory driverFactory;
	private final FileStorageNearlyFullLogic warningConfigurationLogic;
	private final FileVerificationLogic fileVerifier;
	/**
	 * Replaced whole by updateSettings and never changed in place, so a reader iterating it sees
	 * one consistent list; it keeps deleted file spaces too, which is why readers check isDeleted.
	 */
	private volatile List<FileSpace> fileSpaces = new ArrayList<>();

	public FileStorageLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
		this.driverFactory = new FileStoreDriverFactoryImpl(logic, mediaExecutor);
		this.warningConfigurationLogic = new FileStorageNearlyFullLogic(logic);
		this.fileVerifier = new FileVerificationLogic(logic, listeners);
	}

	// ----------------------------------------------------------------------------------------
	// static path helpers

	public static String getDeviceDirName(Device device) {
		return Device.getDeviceDirName(device.getLongId());
	}

	/**
	 * The device long id held in a device directory name (the inverse of {@link #getDeviceDirName},
	 * which writes the long id's ':' as '_'); a name of another form is no device directory.
	 */
	public static String getLongIdFromDirName(String dirName) {
		// Accepts exactly six two-digit hex groups joined by '_'; for example "0a_1b_2c_3d_4e_5f"
		// gives "0a:1b:2c:3d:4e:5f", while "0a-1b" throws.
		if (!dirName.matches("[0-9A-Fa-f]{2}(_[0-9A-Fa-f]{2}){5}")) {
			throw new IllegalArgumentException("Not a device directory name: " + dirName);
		}
		return dirName.replace('_', ':');
	}

	/**
	 * The file space's root joined with subDir, using '/' and without doubled separators.
	 */
	public static String fsPathWithSubDir(FileSpace fileSpace, String subDir, Logic logic) {
		// Backslashes become '/', and leading slashes are stripped from subDir; for example root
		// "D:\data\footage" with subDir "/cam1" gives "D:/data/footage/cam1". An empty subDir
		// returns the normalised root alone.
		String root = fileSpace.getPath().replace('\\', '/');
		if (StringUtil.isEmpty(subDir)) {
			return root;
		}
		String sub = subDir.replace('\\', '/');
		while (sub.startsWith("/")) {
			sub = sub.substring(1);
		}
		return root.endsWith("/") ? root + sub : root + "/" + sub;
	}

	// ----------------------------------------------------------------------------------------
	// start-up and settings

	/**
	 * Re-encrypts file space keys held in clear with the server's key encryption, so that no key
	 * is stored in clear once key encryption is in use.
	 */
	public void encryptFileSpaceEncryptionKeys() {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			for (FileSpace fs : ctxt.db.fileSpaces.findAll()) {
				FileSpaceEncryptionKey key = fs.getEncryptionKey();
				// Only keys that have key data and are still unencrypted are touched; keys without
				// data or already encrypted are left as they are.
				if (key != null && key.getKeyData() != null && !key.isKeyDataEncrypted()) {
					FileStoreDriverFactoryImpl.encryptKeyData(key, logic.certificateLogic().getEncryptor());
					fs.setEncryptionKey(key);
					ctxt.db.fileSpaces.update(fs);
				}
			}
			// a context must be committed before it closes, also when nothing changed
			ctxt.commit();
		} catch (Exception e) {
			// Any failure is logged and not thrown, so start-up goes on; because the commit
			// follows the loop, a failure part way through does not reach the commit.
			LOG.error(e, "Failed to encrypt file space encryption keys");
		}
	}

	public boolean usesEncryptedKeys() {
		// Reads the snapshot and returns true at the first file space whose key data is encrypted.
		for (FileSpace fs : fileSpaces) {
			if (fs.getEncryptionKey() != null && fs.getEncryptionKey().isKeyDataEncrypted()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the default file spaces if there are none yet.
	 */
	public void initialiseFileSpaceSettings() throws com.albenex.pss.manager.model.filesystem.InitFileSpaceError {
		// The read-only context is closed before the other overload runs, because that overload
		// opens its own writable context.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			if (!ctxt.db.fileSpaces.findAll().isEmpty()) {
				return;
			}
		}
		// With file spaces absent and auto-configuration off, nothing is created here.
		if (logic.getSite().isAutoConfigureStorage()) {
			initialiseFileSpaceSettings(FileSpaceCategory.ALL, false, null, null);
		}
	}

	/**
	 * Creates a file space for the category (or for every category with ALL) below
	 * storageLocation, or the default file space parent when that is empty, with the given or
	 * default sizes.
	 */
	public void initialiseFileSpaceSettings(FileSpaceCategory category, boolean encrypt, String storageLocation, Map<FileSpaceCategory, Long> sizes) throws com.albenex.pss.manager.model.filesystem.InitFileSpaceError {
		// An empty or null storageLocation falls back to the server's default parent directory.
		File parent = StringUtil.isEmpty(storageLocation) ? logic.getDefaultFileSpaceParentDir() : new File(storageLocation);
		List<FileSpaceCategory> categories = new ArrayList<>();
		if (category == FileSpaceCategory.ALL) {
			for (FileSpaceCategory c : FileSpaceCategory.values()) {
				// ALL expands to every real category except ALL itself, categories whose names
				// start with "XXX_", and REPORT_AUTO_COPY, which is only created when asked for by
				// name.
				if (c != FileSpaceCategory.ALL && !c.name().startsWith("XXX_") && c != FileSpaceCategory.REPORT_AUTO_COPY) {
					categories.add(c);
				}
			}
		} else {
			categories.add(category);
		}
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			// The first container of type STANDARD_FILE_SYSTEM, or null when there is none; every
			// new file space gets this same container.
			FileContainer standard = ctxt.db.fileContainers.findAll().stream()
					.filter(fc -> fc.getType() == FileContainer.FileContainerType.STANDARD_FILE_SYSTEM).findFirst().orElse(null);
			for (FileSpaceCategory c : categories) {
				// Each category gets a directory named after it in lower case, e.g. FOOTAGE
				// becomes "footage"; an existing directory is reused.
				File dir = new File(parent, c.name().toLowerCase());
				if (!dir.isDirectory() && !dir.mkdirs()) {
					// Throwing here leaves the method before the commit at the end, so file spaces
					// saved earlier in the loop are not committed by it.
					throw new com.albenex.pss.manager.model.filesystem.InitFileSpaceError("Cannot create directory " + dir);
				}
				// A size given for the category wins; a missing map or missing entry uses the
				// default maximum bytes for that category from the init settings.
				Long size = sizes == null ? null : sizes.get(c);
				FileSpace fs = FileSpace.createDefault(c, dir.getAbsolutePath(), size != null ? size : logic.getInitSettings().getDefaultMaxBytes(c));
				fs.setFileContainer(standard);
				if (encrypt) {
					fs.setEncryptionKey(FileStoreDriverFactoryImpl.newEncryptionKey());
				}
				ctxt.db.fileSpaces.save(fs);
			}
			ctxt.commit();
		}
	}

	/**
	 * Builds a controller for each file space; called once at start-up.
	 */
	public void initialiseFileSpaces(List<FileSpace> allFileSpaces) {
		updateSettings(allFileSpaces);
	}

	/**
	 * Applies a new set of file spaces: new ones get controllers, changed ones are rebuilt and
	 * removed ones are disposed of.
	 */
	public synchronized void updateSettings(List<FileSpace> newFileSpaces) {
		// Index of the new set by id, used to find which existing controllers lost their file
		// space.
		Map<Long, FileSpace> byId = new HashMap<>();
		for (FileSpace fs : newFileSpaces) {
			byId.put(fs.getId(), fs);
		}
		// Iterates a copy of the keys because entries are removed from the map inside the loop.
		for (Long id : new ArrayList<>(controllers.keySet())) {
			FileSpace fs = byId.get(id);
			// Controllers whose file space is gone from the new set or marked deleted are removed
			// and disposed.
			if (fs == null || fs.isDeleted()) {
				FileStoreController c = controllers.remove(id);
				if (c != null) {
					c.dispose();
				}
			}
		}
		for (FileSpace fs : newFileSpaces) {
			if (fs.isDeleted()) {
				continue;
			}
			// An existing controller is kept, so its state survives; only a change of path or
			// container forces it to drop its drivers and check again.
			FileStoreController c = controllers.get(fs.getId());
			if (c == null) {
				c = createController(fs);
				controllers.put(fs.getId(), c);
			} else {
				FileSpace old = c.getFileSpace();
				// Any other change, such as the maximum size, only swaps in the new FileSpace
				// object without a re-check.
				boolean moved = !StringUtil.areEqual(old.getPath(), fs.getPath())
						|| !java.util.Objects.equals(old.getFileContainer(), fs.getFileContainer());
				c.setFileSpace(fs);
				if (moved) {
					c.dispose();
					c.check(false);
				}
			}
		}
		// The snapshot is replaced last, after the controllers match the new set.
		this.fileSpaces = new ArrayList<>(newFileSpaces);
	}

	private FileStoreController createController(FileSpace fs) {
		// Each controller gets its own OwnerImpl callback and the local basestation's random id.
		FileStoreController c = new FileStoreController(new OwnerImpl(), localBasestationId());
		c.setFileSpace(fs);
		return c;
	}

	private int localBasestationId() {
		// If the lookup throws, the controller is built with FileStoreValidator.ANY_BASESTATION
		// instead, so creating a controller does not fail.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.basestation.getLocal().getRandomId();
		} catch (RuntimeException e) {
			return FileStoreValidator.ANY_BASESTATION;
		}
	}

	/**
	 * Checks every active file space and sets the server's file space state from the results.
	 */
	public void checkAllFileSpaces(boolean cleanupTestFiles) {
		// Only active file spaces are checked; inactive ones keep their last result.
		for (FileStoreController c : controllers.values()) {
			if (c.getFileSpace().isActive()) {
				c.check(cleanupTestFiles);
			}
		}
		// The state is computed after all checks, so it reflects their fresh results.
		logic.setServerFilespaceState(computeServerFilespaceState());
	}

	public FileSpaceValidationResult checkNewOrUpdatedFileSpace(FileSpace fileSpace, boolean isNew) {
		// A throwaway controller, kept out of the map and disposed in the finally block, so
		// checking a candidate file space never changes the running ones.
		FileStoreController c = new FileStoreController(new OwnerImpl(), localBasestationId());
		c.setFileSpace(fileSpace);
		try {
			return new FileSpaceValidationResult(fileSpace, c.check(false));
		} finally {
			c.dispose();
		}
	}

	public FileSpaceValidationResult checkExistingFileSpace(FileSpace fileSpace) {
		FileStoreController c = controllers.get(fileSpace.getId());
		// Falls back to a throwaway check when the file space has no controller yet.
		if (c == null) {
			return checkNewOrUpdatedFileSpace(fileSpace, false);
		}
		return new FileSpaceValidationResult(fileSpace, c.check(false));
	}

	/**
	 * FROZEN when an active footage file space is broken, so that downloads wait for it.
	 */
	public ServerFilespaceState computeServerFilespaceState() {
		// Returns FROZEN at the first active file space whose controller reports itself broken,
		// otherwise GOOD.
		for (FileStoreController c : controllers.values()) {
			FileSpace fs = c.getFileSpace();
			if (fs.isActive() && c.isBroken()) {
				return ServerFilespaceState.FROZEN;
			}
		}
		return ServerFilespaceState.GOOD;
	}

	public List<FileSpace> getBrokenFilespaces() {
		List<FileSpace> broken = new ArrayList<>();
		for (FileStoreController c : controllers.values()) {
			if (c.getFileSpace().isActive() && c.isBroken()) {
				broken.add(c.getFileSpace());
			}
		}
		return broken;
	}

	public FileSpaceValidationResult getLastValidationResult(long fileSpaceId) {
		FileStoreController c = controllers.get(fileSpaceId);
		ValidationResult result = c == null ? null : c.getLastValidationResult();
		// Null when the file space has no controller or its controller holds no validation result
		// yet.
		return result == null ? null : new FileSpaceValidationResult(c.getFileSpace(), result);
	}

	public boolean isFileSpaceActive(FileSpaceCategory category) {
		for (FileSpace fs : fileSpaces) {
			// True when at least one non-deleted file space of the category is active.
			if (fs.getCategory() == category && fs.isActive() && !fs.isDeleted()) {
				return true;
			}
		}
		return false;
	}

	public void setupFileVerification(DeletionThread deletionThread) {
		fileVerifier.setDeletionThread(deletionThread);
	}

	public FileVerificationLogic getFileVerifier() {
		return fileVerifier;
	}

	public FileStorageNearlyFullLogic getWarningConfigurationLogic() {
		return warningConfigurationLogic;
	}

	public void shutdown() {
		// Order matters: the warning logic stops first, then controllers are disposed and the map
		// emptied, and last the executor is stopped, interrupting any running media tasks.
		warningConfigurationLogic.shutdown();
		for (FileStoreController c : controllers.values()) {
			c.dispose();
		}
		controllers.clear();
		mediaExecutor.shutdownNow();
	}

	// ----------------------------------------------------------------------------------------
	// file spaces and containers

	public FileStoreController getFileStoreController(long fileSpaceId) {
		return controllers.get(fileSpaceId);
	}

	public FileSpace getFileSpaceFromId(long fileSpaceId) {
		FileStoreController c = controllers.get(fileSpaceId);
		return c == null ? null : c.getFileSpace();
	}

	/**
	 * The root directory of a file space on a file system.
	 */
	public File getFileSpaceDirFromFsId(long fileSpaceId) {
		FileSpace fs = getFileSpaceFromId(fileSpaceId);
		return fs == null ? null : new File(fs.getPath());
	}

	public FileSpace getReportAutoCopyFileSpace() {
		for (FileSpace fs : fileSpaces) {
			// The first non-deleted REPORT_AUTO_COPY file space in snapshot order, active or not;
			// null when there is none.
			if (fs.getCategory() == FileSpaceCategory.REPORT_AUTO_COPY && !fs.isDeleted()) {
				return fs;
			}
		}
		return null;
	}

	public boolean doesActiveReportAutoCopyFileSpaceExist() {
		FileSpace fs = getReportAutoCopyFileSpace();
		return fs != null && fs.isActive();
	}

	/**
	 * The root of the report auto-copy file space, held exclusively.
	 */
	public ExclusiveFileStoreDir getLockedReportAutoCopyFileStoreDir() throws FileStoreLockException {
		FileSpace fs = getReportAutoCopyFileSpace();
		if (fs == null) {
			throw new FileStoreLockException("No report auto-copy file space");
		}
		// Throws when the file space has no controller, before any lock is taken.
		FileStoreController c = requireController(fs.getId());
		FileLockCoreHolder holder = new FileLockCoreHolder(lockManager);
		// The empty path locks the file space root itself.
		holder.lockFile(fs.getId(), "", LockType.UPDATE);
		return new ExclusiveFileStoreDir(c, "", holder);
	}

	/**
	 * Finds the file space whose root holds the given absolute path.
	 */
	public FileStorePath resolveFileSpaceAndPath(String absolutePath) {
		// Picks the file space with the longest matching root, so nested roots resolve to the
		// inner one; for example with roots "D:/pss" and "D:/pss/footage", the path
		// "D:\pss\footage\a.mp4" gives the footage space and "a.mp4". Returns null when no root
		// matches.
		String p = absolutePath.replace('\\', '/');
		FileStorePath best = null;
		for (FileSpace fs : fileSpaces) {
			if (fs.isDeleted() || fs.getPath() == null) {
				continue;
			}
			String root = fs.getPath().replace('\\', '/');
			// The trailing '/' stops "D:/pss" from matching "D:/pss2/x", and also means a path
			// equal to a root without a trailing slash matches nothing.
			if (!root.endsWith("/")) {
				root = root + "/";
			}
			if (p.startsWith(root) && (best == null || root.length() > best.fileSpace.getPath().length())) {
				best = new FileStorePath(fs, p.substring(root.length()));
			}
		}
		return best;
	}

	public List<FileContainer> getFileContainers() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.fileContainers.findAll();
		}
	}

	/**
	 * Rebuilds the drivers of the file spaces stored in the changed container.
	 */
	public void fileContainerUpdated(FileContainer fileContainer) {
		for (FileStoreController c : controllers.values()) {
			FileContainer fc = c.getFileSpace().getFileContainer();
			// File spaces are matched to the container by id; each match gets the new container
			// object, loses its drivers and is checked again.
			if (fc != null && java.util.Objects.equals(fc.getId(), fileContainer.getId())) {
				c.getFileSpace().setFileContainer(fileContainer);
				c.dispose();
				c.check(false);
			}
		}
	}

	public Map<FileSpaceCategory, FileStorageBytes> getAllStorageUse() {
		Map<FileSpaceCategory, FileStorageBytes> result = new EnumMap<>(FileSpaceCategory.class);
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// Sums maximum and allocated bytes per category over active, non-deleted file spaces;
			// a category with none of these has no entry in the map.
			for (FileSpace fs : fileSpaces) {
				if (fs.isDeleted() || !fs.isActive()) {
					continue;
				}
				FileStorageBytes bytes = result.computeIfAbsent(fs.getCategory(), k -> new FileStorageBytes());
				bytes.maxBytes += fs.getMaxBytes();
				bytes.usedBytes += ctxt.db.fileSpaces.getAllocatedBytes(fs);
			}
		}
		return result;
	}

	/**
	 * The lock manager of this server's file and entity locks; a core takes locks for grid workers
	 * through it.
	 */
	public FileLockManager getLockManager() {
		return lockManager;
	}

	public void debugEnumLocks(BiConsumer<String, Boolean> lockReceiver) {
		lockManager.debugEnumLocks(lockReceiver);
	}

	/**
	 * The marker file at the root of a file space.
	 */
	public FileStoreFile getMarkerFile(long fileSpaceId) throws FileStoreUnavailableException {
		FileStoreController c = controllers.get(fileSpaceId);
		// A file space with no controller is reported as BROKEN rather than as a lock failure.
		if (c == null) {
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "No file space " + fileSpaceId);
		}
		// Asks the controller whether the file space is available before the marker file node is
		// built.
		c.checkAvailable();
		return new FileStoreFile(c, FileStoreValidator.MARKER_FILE);
	}

	// ----------------------------------------------------------------------------------------
	// access to the files of file space objects

	private FileStoreController requireController(Long fileSpaceId) throws FileStoreLockException {
		// A null id and an unknown id both end as FileStoreLockException.
		FileStoreController c = fileSpaceId == null ? null : controllers.get(fileSpaceId);
		if (c == null) {
			throw new FileStoreLockException("File space " + fileSpaceId + " is not known");
		}
		return c;
	}

	private FileLockCoreHolder lock(FileSpaceObject obj, LockType type) throws FileStoreLockException {
		FileSpace fs = obj.getFileSpace();
		// An object without a file space cannot be locked, so the exception carries its path and
		// the wanted lock type.
		if (fs == null) {
			throw new FileStoreLockException(obj.getPath(), type);
		}
		FileLockCoreHolder holder = new FileLockCoreHolder(lockManager);
		holder.lockFile(fs.getId(), obj.getPath(), type);
		return holder;
	}

	public FileStoreFile getStoreFile(FileSpaceObject obj) {
		FileSpace fs = obj.getFileSpace();
		// Unlocked nodes throw nothing here: a missing file space or controller yields a node
		// whose controller is null.
		return new FileStoreFile(fs == null ? null : controllers.get(fs.getId()), obj.getPath());
	}

	public FileStoreDir getStoreDir(FileSpaceObject obj) {
		FileSpace fs = obj.getFileSpace();
		return new FileStoreDir(fs == null ? null : controllers.get(fs.getId()), obj.getPath());
	}

	/**
	 * @param forUpdate take an update lock (to delete or change the file) rather than a read lock
	 */
	public LockedFileStoreFile getLockedStoreFile(FileSpaceObject obj, boolean forUpdate) throws FileStoreLockException {
		// The controller is found before the lock is taken, so an unknown file space fails without
		// leaving a lock held.
		FileStoreController c = requireController(obj.getFileSpace() == null ? null : obj.getFileSpace().getId());
		FileLockCoreHolder holder = lock(obj, forUpdate ? LockType.UPDATE : LockType.READ);
		return new LockedFileStoreFile(c, obj.getPath(), holder);
	}

	public LockedFileStoreDir getLockedStoreDir(FileSpaceObject obj, boolean forUpdate) throws FileStoreLockException {
		FileStoreController c = requireController(obj.getFileSpace() == null ? null : obj.getFileSpace().getId());
		FileLockCoreHolder holder = lock(obj, forUpdate ? LockType.UPDATE : LockType.READ);
		return new LockedFileStoreDir(c, obj.getPath(), holder);
	}

	public ExclusiveFileStoreFile getExclusiveStoreFile(FileSpaceObject obj) throws FileStoreLockException {
		FileStoreController c = requireController(obj.getFileSpace() == null ? null : obj.getFileSpace().getId());
		// CREATE is the lock type behind every exclusive node handed out for an object.
		FileLockCoreHolder holder = lock(obj, LockType.CREATE);
		return new ExclusiveFileStoreFile(c, obj.getPath(), holder);
	}

	public ExclusiveFileStoreDir getExclusiveStoreDir(FileSpaceObject obj) throws FileStoreLockException {
		FileStoreController c = requireController(obj.getFileSpace() == null ? null : obj.getFileSpace().getId());
		FileLockCoreHolder holder = lock(obj, LockType.CREATE);
		return new ExclusiveFileStoreDir(c, obj.getPath(), holder);
	}

	/**
	 * The output file inside an export job's directory; the file holds the directory's lock.
	 */
	public LockedFileStoreFile getLockedExportOutputFile(ExportJob job) throws FileStoreLockException {
		// A read lock on the job's directory; the directory node is not closed here because
		// fileTakingLock hands its lock to the returned file, which the caller must close.
		LockedFileStoreDir dir = getLockedStoreDir(job, false);
		return dir.fileTakingLock(job.getOutputFilename());
	}

	// FileStoreFileRefResolver

	@Override
	public FileStoreFile resolve(String ref) {
		// parseRef gives the file space id and the path; an unknown id gives a node whose
		// controller is null.
		Object[] parts = FileStoreNode.parseRef(ref);
		return new FileStoreFile(controllers.get((Long) parts[0]), (String) parts[1]);
	}

	@Override
	public FileStoreDir resolveDir(String ref) {
		Object[] parts = FileStoreNode.parseRef(ref);
		return new FileStoreDir(controllers.get((Long) parts[0]), (String) parts[1]);
	}

	/**
	 * A reference made by ExclusiveFileStoreFile.toExclusiveRef is used under its owner's lock;
	 * any other reference is locked exclusively here.
	 */
	@Override
	public ExclusiveFileStoreFile resolveExclusive(String ref) throws IOException {
		// A reference starting with the exclusive prefix is stripped of it before parsing.
		boolean delegated = ref.startsWith(ExclusiveFileStoreFile.EXCLUSIVE_REF_PREFIX);
		Object[] parts = FileStoreNode.parseRef(delegated ? ref.substring(ExclusiveFileStoreFile.EXCLUSIVE_REF_PREFIX.length()) : ref);
		long fsId = (Long) parts[0];
		String path = (String) parts[1];
		FileStoreController c = requireController(fsId);
		if (delegated) {
			// No holder is created, so closing this node releases nothing; the node that made the
			// reference still owns the lock.
			return new ExclusiveFileStoreFile(c, path, null);
		}
		// Any other reference takes a CREATE lock here, after the controller was found.
		FileLockCoreHolder holder = new FileLockCoreHolder(lockManager);
		holder.lockFile(fsId, path, LockType.CREATE);
		return new ExclusiveFileStoreFile(c, path, holder);
	}

	@Override
	public ExecutorService getMediaExecutor() {
		return mediaExecutor;
	}

	// ----------------------------------------------------------------------------------------
	// copies and deletions

	/**
	 * Copies src to dest, checking the copy against the source when the destination's driver asks
	 * for it. Returns the destination's length and size on disk.
	 */
	public FileSpaceFileSize copyFile(LockedFileStoreFile src, ExclusiveFileStoreFile dest) throws IOException {
		// A missing source fails before the destination is opened, so the destination is not
		// written.
		if (!src.exists()) {
			throw new SourceNotFoundException("Source file " + src + " does not exist");
		}
		// A source with a regular local file is copied from that file; otherwise its content is
		// streamed.
		File direct = src.getDirectAccessFile();
		FileSpaceFileSize size;
		if (direct != null && direct.isFile()) {
			size = dest.copyFrom(direct);
		} else {
			try (InputStream in = src.read()) {
				size = dest.copyFrom(in);
			}
		}
		// Verification reads both files once more in full and compares their SHA-256 digests; on a
		// mismatch the copied destination stays in place and the caller gets the exception.
		if (dest.getStore().fileCopyVerificationRequired()) {
			byte[] srcDigest = digest(src);
			byte[] destDigest = digest(dest);
			if (!Arrays.equals(srcDigest, destDigest)) {
				throw new IOException("Copy of " + src + " to " + dest + " does not match the source");
			}
		}
		return size;
	}

	private static byte[] digest(FileStoreFile f) throws IOException {
		MessageDigest md;
		try {
			// SHA-256 is a required algorithm on every Java platform, so this catch only wraps the
			// checked exception.
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream in = f.read()) {
			byte[] buf = new byte[64 * 1024];
			int n;
			// Stops when read returns zero or less.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return md.digest();
	}

	/**
	 * Deletes a path queued for deletion in the file space, if one is queued. Returns false when
	 * the path is queued and still cannot be deleted.
	 */
	public boolean tryPerformPendingDeletionIfAny(FileSpace fileSpace, String path) {
		PendingFileSpaceDeletion pending;
		// The read-only context closes before the deletion, which opens its own writable context.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			pending = ctxt.db.pendingFileSpaceDeletions.findDeferredDeletion(fileSpace, path);
		}
		if (pending == null) {
			// Nothing queued for the path counts as success.
			return true;
		}
		return performPendingDeletion(pending);
	}

	private boolean performPendingDeletion(PendingFileSpaceDeletion pending) {
		FileStoreController c = controllers.get(pending.getFileSpace().getId());
		// An unknown or broken file space keeps the queued row, to be retried later.
		if (c == null || c.isBroken()) {
			return false;
		}
		// tryDelete returns the failure instead of throwing it, so it can be logged and the row
		// kept.
		IOException error = c.tryDelete(pending.getPath(), pending.isDirectory());
		if (error != null) {
			LOG.warn("Pending deletion of %s in %s failed: %s", pending.getPath(), c, error.getMessage());
			return false;
		}
		// The row is removed only after the file deletion succeeded, so a crash in between leaves
		// it to be retried.
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ctxt.db.pendingFileSpaceDeletions.delete(pending);
			ctxt.commit();
		}
		return true;
	}

	/**
	 * Works through the queued deletions of the working file spaces (or of the one given).
	 */
	public void cleanupPendingDeletions(FileSpace onlyFileSpace) {
		// Targets are the file spaces whose controllers are not broken, narrowed to the one given
		// by id when onlyFileSpace is not null.
		List<FileSpace> targets = new ArrayList<>();
		for (FileStoreController c : controllers.values()) {
			FileSpace fs = c.getFileSpace();
			if (!c.isBroken() && (onlyFileSpace == null || java.util.Objects.equals(fs.getId(), onlyFileSpace.getId()))) {
				targets.add(fs);
			}
		}
		// Ids that failed are passed to each later query so they are not fetched again; every
		// fetched row is either deleted or added here, which lets the loop end.
		List<Long> failed = new ArrayList<>();
		while (true) {
			List<PendingFileSpaceDeletion> batch;
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				batch = ctxt.db.pendingFileSpaceDeletions.findDeferredDeletions(targets, failed, MAX_PENDING_DELETIONS_PER_RUN);
			}
			if (batch.isEmpty()) {
				break;
			}
			for (PendingFileSpaceDeletion pending : batch) {
				if (!performPendingDeletion(pending)) {
					failed.add(pending.getId());
				}
			}
		}
		// Empty directories are cleaned after all queued deletions; an IOException is logged and
		// the next file space is still cleaned.
		for (FileSpace fs : targets) {
			FileStoreController c = controllers.get(fs.getId());
			if (c != null) {
				try {
					c.cleanupEmptyDirectories();
				} catch (IOException e) {
					LOG.warn("Cannot clean up empty directories in %s: %s", c, e.getMessage());
				}
			}
		}
	}

	/**
	 * Queues a path whose deletion failed, so the clean-up retries it.
	 */
	void addPendingDeletion(FileStoreController c, String path, boolean isDirectory) {
		// Errors are logged, not thrown, so the deletion path that deferred the path does not fail
		// as well.
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			PendingFileSpaceDeletion pending = new PendingFileSpaceDeletion(c.getFileSpace(), path, isDirectory, true);
			ctxt.db.pendingFileSpaceDeletions.save(pending);
			ctxt.commit();
		} catch (RuntimeException e) {
			LOG.error(e, "Cannot queue deletion of %s in %s", path, c);
		}
	}

	// ----------------------------------------------------------------------------------------

	/**
	 * The controllers' view of this logic.
	 */
	private class OwnerImpl implements FileStoreController.FileStoreControllerOwner {
		@Override
		public boolean useGridFs() {
			// Only a grid worker uses grid file storage, and then only while the init setting
			// allows it, defaulting to true.
			return logic.gridLogic().isWorker() && logic.getInitSettings().getUseGridFs(true);
		}

		@Override
		public boolean checkFileStoreOnFileNotFound() {
			return true;
		}

		@Override
		public void addBrokenWarning(Warning w) {
			logic.addWarning(w);
		}

		@Override
		public void clearBrokenWarning(Warning w) {
			logic.clearWarning(w);
		}

		@Override
		public void notifyServiceBroken() {
			// A broken controller makes the logic re-check all broken file spaces.
			logic.checkBrokenFileSpaces();
		}

		@Override
		public FileStoreDriverFactory getFactory() {
			return driverFactory;
		}

		@Override
		public PssHibernateThreadContext getContext() {
			return logic.getContext();
		}

		@Override
		public boolean upgradeFileSpace(FileSpace toUpgrade) throws IOException {
			// Returns false when no upgrade is needed; footage file spaces are converted first,
			// and only then is the flag cleared.
			if (!toUpgrade.isUpgradeRequired()) {
				return false;
			}
			if (toUpgrade.getCategory() == FileSpaceCategory.FOOTAGE) {
				com.albenex.pss.manager.model.filesystem.FileSystemUpgrader.upgradeFootageFileSpace(logic, toUpgrade);
			}
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				// The flag is cleared on a freshly loaded entity and committed, then on the passed
				// object, so both match; if the footage upgrade throws, the flag stays set.
				FileSpace fs = ctxt.db.fileSpaces.getEntity(toUpgrade);
				fs.setUpgradeRequired(false);
				ctxt.db.fileSpaces.update(fs);
				ctxt.commit();
			}
			toUpgrade.setUpgradeRequired(false);
			return true;
		}

		@Override
		public File getTmpDir() throws IOException {
			File dir = logic.getAppTempDir();
			// A missing application temp directory fails with IOException instead of handing back
			// null.
			if (dir == null) {
				throw new IOException("No temporary directory available");
			}
			return dir;
		}

		@Override
		public boolean shouldValidateDriver() {
			// Drivers are validated only on a server that is not a grid worker.
			return !logic.gridLogic().isWorker();
		}

		@Override
		public void deletionDeferred(FileStoreController controller, String path, boolean isDirectory) {
			// Deletions a controller could not do now are queued in the database for
			// cleanupPendingDeletions.
			addPendingDeletion(controller, path, isDirectory);
		}
	}

}
