/*
 * Picks and builds a driver for each file space, then wraps it for encryption when the file space
 * has a key, except grid drivers, which return before the key is looked at. The grid HTTP client
 * and the scheduled executor are made lazily, at most once per factory, and are handed to every
 * driver built after that. The executor given to the constructor goes only to file system drivers.
 * The static key helpers work on Base64 key data and on the flag that says whether that data is
 * itself encrypted.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.util.AwsHelper;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.client.HttpClient;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

/**
 * Builds the driver for a file space from its container: a directory for standard file systems,
 * a bucket prefix for S3 containers, the core's grid file service on a grid worker; wrapped for
 * encryption when the file space has a key.
 */
public class FileStoreDriverFactoryImpl implements FileStoreDriverFactory {

	private static final Log LOG = Log.makeLog();

	/**
	 * Length in bytes of a new file space key (AES-256).
	 */
	private static final int KEY_LENGTH = 32;

	/**
	 * Supplies the grid worker config, the certificate logic and the application temp directory.
	 */
	private final Logic logic;
	private final ExecutorService executor;
	/**
	 * Started on first grid use and then reused by every grid driver from this factory.
	 */
	private HttpClient gridHttpClient;
	private ScheduledExecutorService scheduledExecutor;

	public FileStoreDriverFactoryImpl(Logic logic, ExecutorService executor) {
		this.logic = logic;
		this.executor = executor;
	}

	@Override
	public ExecutorService getExecutorService() {
		return executor;
	}

	@Override
	public FileStoreDriver createDriver(FileStoreDriverSettings settings, FileStoreAsyncErrorListener errorListener) throws IOException {
		// settings.fileSpace must not be null: its id, container, path and key are read without a
		// check.
		FileSpace fs = settings.fileSpace;
		FileStoreDriver driver;
		if (settings.useGridFs) {
			driver = new FileStoreGridDriver(getGridHttpClient(), logic.gridLogic().getWorkerConfig(), String.valueOf(fs.getId()), settings.writeBufferSize);
			// the core serves plain content, so no decryption here
			return driver;
		}
		FileContainer container = fs.getFileContainer();
		// A file space with no container is opened as a plain directory at its path.
		FileContainer.FileContainerType type = container == null ? FileContainer.FileContainerType.STANDARD_FILE_SYSTEM : container.getType();
		switch (type) {
		case STANDARD_FILE_SYSTEM:
			driver = new FileStoreFileSystemDriver(new File(fs.getPath()), executor, settings.writeBufferSize, true);
			break;
		case OBJECT_STORE_S3:
			driver = createS3Driver(S3ConnectionParams.fromContainer(container, fs.getPath()), settings, errorListener);
			break;
		default:
			// The IOException makes FileStoreController.check record ERR_CANNOT_START_DRIVER for
			// this file space.
			throw new IOException("File space " + fs.getName() + " uses a " + type + " container, which this server cannot open");
		}
		// The Optional is empty when there is no certificate logic or it has no encryptor; that
		// only fails later if the key data is flagged encrypted.
		Optional<KeyEncryptor> encryptor = Optional.ofNullable(logic.certificateLogic() == null ? null : logic.certificateLogic().getEncryptor());
		return createEncryptedDriverIfRequired(driver, fs.getEncryptionKey(), encryptor);
	}

	private FileStoreDriver createS3Driver(S3ConnectionParams params, FileStoreDriverSettings settings, FileStoreAsyncErrorListener errorListener) throws IOException {
		// The SDK clients below need a region, so a missing one is rejected here, before any
		// client is built.
		if (params.region == null) {
			throw new IOException("Invalid S3 endpoint " + params.endpoint);
		}
		// One credentials provider serves both clients, which share the endpoint and use
		// path-style addressing (bucket in the URL path rather than the host name).
		StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create(params.key, params.secret));
		S3Client client = S3Client.builder()
				.endpointOverride(params.getEndpointUri())
				.region(Region.of(params.region))
				.credentialsProvider(credentials)
				.forcePathStyle(true)
				.build();
		S3AsyncClient asyncClient = S3AsyncClient.builder()
				.endpointOverride(params.getEndpointUri())
				.region(Region.of(params.region))
				.credentialsProvider(credentials)
				.forcePathStyle(true)
				.build();
		// The transfer manager runs on the async client; the one sync wrapper goes to both the
		// request factory and the driver.
		S3TransferManager transferManager = S3TransferManager.builder().s3Client(asyncClient).build();
		S3ClientWrapper wrapper = new S3ClientWrapper(client);
		AwsHelper awsHelper = new AwsHelper();
		// The path does not depend on the file space, so every S3 driver from this factory uses
		// the same temp directory.
		File tmp = new File(logic.getAppTempDir(), "s3");
		return new FileStoreS3Driver(new FileStoreTempDir(tmp), errorListener, new S3RequestFactory(wrapper, awsHelper, params.bucketName),
				getScheduledExecutor(), settings.writeBufferSize, wrapper, params, transferManager, true, awsHelper);
	}

	private synchronized ScheduledExecutorService getScheduledExecutor() {
		if (scheduledExecutor == null) {
			// Four daemon threads, so pending S3 tasks do not keep the JVM alive.
			scheduledExecutor = Executors.newScheduledThreadPool(4, r -> {
				Thread t = new Thread(r, "filestore-s3");
				t.setDaemon(true);
				return t;
			});
		}
		return scheduledExecutor;
	}

	/**
	 * Synchronized so concurrent createDriver calls start one client; the field is set only after
	 * start succeeds, so a failed start leaves it null and the next call tries again.
	 */
	private synchronized HttpClient getGridHttpClient() throws IOException {
		if (gridHttpClient == null) {
			HttpClient client = new HttpClient();
			try {
				client.start();
			} catch (Exception e) {
				throw new IOException("Cannot start grid file client", e);
			}
			gridHttpClient = client;
		}
		return gridHttpClient;
	}

	/**
	 * Wraps the driver for encryption when there is a key. A key whose data is itself encrypted
	 * is first decrypted with the key encryptor, which must then be given.
	 */
	public static FileStoreDriver createEncryptedDriverIfRequired(FileStoreDriver driver, FileSpaceEncryptionKey key, Optional<KeyEncryptor> keyEncryptor) throws IOException {
		if (key == null || key.getKeyData() == null) {
			return driver;
		}
		// Malformed Base64 throws IllegalArgumentException here, not IOException.
		byte[] data = Base64.getDecoder().decode(key.getKeyData());
		if (key.isKeyDataEncrypted()) {
			if (keyEncryptor.isEmpty()) {
				throw new IOException("The file space key is encrypted and no key encryptor is available");
			}
			try {
				// Any failure of the encryptor is rethrown as IOException, the one type
				// createDriver's callers handle.
				data = keyEncryptor.get().decryptBytes(data);
			} catch (Exception e) {
				throw new IOException("Cannot decrypt the file space key: " + e.getMessage(), e);
			}
		}
		return new EncryptedFileStoreDriver(driver, data);
	}

	/**
	 * A new random key, held in clear until FileStorageLogic.encryptFileSpaceEncryptionKeys runs.
	 */
	public static FileSpaceEncryptionKey newEncryptionKey() {
		byte[] raw = new byte[KEY_LENGTH];
		new SecureRandom().nextBytes(raw);
		FileSpaceEncryptionKey key = new FileSpaceEncryptionKey();
		key.setKeyType(FileSpaceEncryptionKey.KeyType.AES_256);
		key.setKeyData(Base64.getEncoder().encodeToString(raw));
		key.setKeyDataEncrypted(false);
		return key;
	}

	/**
	 * Encrypts the key data in place with the key encryptor.
	 */
	public static void encryptKeyData(FileSpaceEncryptionKey key, KeyEncryptor keyEncryptor) throws Exception {
		// An already encrypted key is left as it is, so a second call does not encrypt it twice.
		if (key.isKeyDataEncrypted()) {
			return;
		}
		byte[] raw = Base64.getDecoder().decode(key.getKeyData());
		// Data and flag change only after encryptBytes returns; if it throws, the key stays in
		// clear.
		key.setKeyData(Base64.getEncoder().encodeToString(keyEncryptor.encryptBytes(raw)));
		key.setKeyDataEncrypted(true);
		LOG.info("File space key encrypted");
	}
}
