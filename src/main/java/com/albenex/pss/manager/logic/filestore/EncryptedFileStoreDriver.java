/*
 * Stores each file as a random 16-byte counter block followed by the AES counter-mode ciphertext
 * of its content, and hands names, directories, deletion and existence checks to the wrapped
 * driver unchanged. writeOpen writes the counter block in the clear and puts a cipher stream that
 * starts at block 0 over the inner stream. read fetches the counter block, jumps to the 16-byte
 * block holding the requested offset, starts the cipher at that block's counter and drops the
 * bytes before the offset. Counter mode keeps the ciphertext as long as the plaintext, so the
 * lengths reported are the stored lengths less the header.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps another driver so that file contents are stored encrypted with the file space's key.
 * Each file starts with a random 16-byte counter block followed by the content encrypted with
 * AES in counter mode, which allows reads to start at any offset. Names, directories and
 * deletion are passed to the wrapped driver unchanged.
 */
public class EncryptedFileStoreDriver implements FileStoreDriver {

	/**
	 * The plaintext begins this many bytes into the stored file.
	 */
	static final int HEADER_LENGTH = 16;
	/**
	 * AES block size, the unit by which the counter steps.
	 */
	private static final int BLOCK = 16;

	private final FileStoreDriver inner;
	private final SecretKeySpec key;
	/**
	 * Gives each file its own random counter block, so files under the same key do not share a
	 * keystream.
	 */
	private final SecureRandom random = new SecureRandom();

	public EncryptedFileStoreDriver(FileStoreDriver inner, byte[] rawKey) {
		this.inner = inner;
		this.key = new SecretKeySpec(rawKey, "AES");
	}

	@Override
	public String toString() {
		return "encrypted " + inner;
	}

	@Override
	public void init() throws IOException {
		inner.init();
	}

	@Override
	public void dispose() {
		inner.dispose();
	}

	@Override
	public void close() {
		inner.close();
	}

	@Override
	public boolean fileExists(String name) throws IOException {
		return inner.fileExists(name);
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean includeSubDirectories, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException {
		inner.walkTree(createFile, rootName, includeSubDirectories, fileNamePrefix, visitor);
	}

	@Override
	public boolean isEmpty() throws IOException {
		return inner.isEmpty();
	}

	@Override
	public long getLength(String name) throws IOException {
		// Stored length less the header, never below zero. For example, 1,040 stored bytes give
		// 1,024, and a file shorter than the header gives 0.
		return Math.max(0, inner.getLength(name) - HEADER_LENGTH);
	}

	@Override
	public long getBytesPerCluster() throws IOException {
		return inner.getBytesPerCluster();
	}

	@Override
	public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException {
		inner.checkRootExists(createIfMissing);
	}

	@Override
	public int getWriteBufferSize() {
		return inner.getWriteBufferSize();
	}

	private Cipher cipher(int mode, byte[] counterBlock, long blockIndex) throws IOException {
		try {
			// The counter for a block is the header read as an unsigned number plus the block
			// index, so block index 2 adds 2 to the header's value.
			byte[] iv = new BigInteger(1, counterBlock).add(BigInteger.valueOf(blockIndex)).toByteArray();
			byte[] iv16 = new byte[BLOCK];
			// keeps the low 16 bytes, so the counter wraps like the cipher's own counter
			int copy = Math.min(iv.length, BLOCK);
			// Right-aligns the result into 16 bytes: a shorter result gets leading zeros, and a
			// 17-byte result (the sign byte from toByteArray, or a carry) loses its top byte.
			System.arraycopy(iv, iv.length - copy, iv16, BLOCK - copy, copy);
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(mode, key, new IvParameterSpec(iv16));
			return c;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot set up file space encryption: " + e.getMessage(), e);
		}
	}

	@Override
	public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException {
		// Plaintext mode returns the stored bytes, header included, starting at the stored offset.
		if (forcePlaintext) {
			return inner.read(name, offset, length, true);
		}
		byte[] header;
		// The header is always read from the very start of the stored file, in plaintext mode,
		// whatever offset is asked for.
		try (InputStream in = inner.read(name, 0, (long) HEADER_LENGTH, true)) {
			header = in.readNBytes(HEADER_LENGTH);
		}
		// A stored file shorter than the header fails here and is not decrypted.
		if (header.length < HEADER_LENGTH) {
			throw new IOException("Encrypted file " + name + " is too short");
		}
		// Offset 37, for example, gives blockStart 32 and skip 5. The inner read then starts at 16
		// + 32 = 48 and the cipher at block 2, and with length 10 the inner read asks for 15 bytes
		// so the 5 skipped bytes are covered.
		long blockStart = offset - (offset % BLOCK);
		int skip = (int) (offset - blockStart);
		Long innerLength = length == null ? null : length + skip;
		InputStream raw = inner.read(name, HEADER_LENGTH + blockStart, innerLength, true);
		Cipher c = cipher(Cipher.DECRYPT_MODE, header, blockStart / BLOCK);
		InputStream decrypted = new CipherStream(raw, c);
		try {
			// The skip goes through the decrypting stream so the keystream stays in step; if it
			// fails, the stream is closed before the error is passed on.
			IoUtil.readBytes(skip, decrypted, true);
		} catch (IOException e) {
			IoUtil.close(decrypted);
			throw e;
		}
		return decrypted;
	}

	@Override
	public MediaServerStream readMedia(String name) throws IOException {
		// A missing file fails here with FileNotFoundException before any media stream is built.
		if (!inner.fileExists(name)) {
			throw new java.io.FileNotFoundException("File " + name + " does not exist");
		}
		// Only a file-system inner driver supplies an executor; for other drivers null is passed.
		Executor executor = inner instanceof FileStoreFileSystemDriver fsd ? fsd.getExecutor() : null;
		// The media stream reads back through this driver, so it receives decrypted content.
		return new FileStoreDriverMediaServerStream(this, name, executor, "enc:" + inner + "/" + name + ":" + inner.getLength(name));
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException {
		// The inner stream is always opened in plaintext mode, so header and ciphertext are stored
		// exactly as written; with forcePlaintext the caller's bytes go in unencrypted and with no
		// header.
		OutputStream raw = inner.writeOpen(name, true);
		if (forcePlaintext) {
			return raw;
		}
		byte[] header = new byte[HEADER_LENGTH];
		random.nextBytes(header);
		try {
			// If writing the header fails, the inner stream is closed before the error is passed
			// on.
			raw.write(header);
		} catch (IOException e) {
			IoUtil.close(raw);
			throw e;
		}
		// Encryption starts at block 0, which matches the counter read uses for offset 0; closing
		// the returned stream also closes the inner one.
		return new CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, header, 0));
	}

	@Override
	public long writeFile(String name, File source) throws IOException {
		// A missing or non-regular source fails before anything is opened in the store.
		if (!source.isFile()) {
			throw new SourceNotFoundException("File " + source + " does not exist");
		}
		try (InputStream in = new FileInputStream(source); OutputStream out = writeOpen(name, false)) {
			return IoUtil.copyInputStreamToOutputStream(in, out, getWriteBufferSize());
		}
	}

	@Override
	public void delete(String name, boolean isDirectory) throws IOException {
		inner.delete(name, isDirectory);
	}

	@Override
	public void cleanupEmptyDirectories() throws IOException {
		inner.cleanupEmptyDirectories();
	}

	@Override
	public boolean fileCopyVerificationRequired() {
		return inner.fileCopyVerificationRequired();
	}

	/**
	 * Stored files are cipher text, so there is no direct local access.
	 */
	@Override
	public File getDirectAccessFile(String name) throws IOException {
		return null;
	}

	@Override
	public ErrorMeaning getExceptionMeaning(IOException e) {
		return inner.getExceptionMeaning(e);
	}

	/**
	 * Decrypting stream; counter mode needs no padding, so every byte read is decrypted at once.
	 */
	private static class CipherStream extends FilterInputStream {
		private final Cipher cipher;

		CipherStream(InputStream in, Cipher cipher) {
			super(in);
			this.cipher = cipher;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// A single-byte read goes through the array read so that the byte is decrypted as
			// well.
			int n = read(one, 0, 1);
			return n <= 0 ? -1 : (one[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Counter mode turns each ciphertext byte into one plaintext byte, so the cipher's
			// output is copied back over the same range of b; a null output copies nothing.
			int n = in.read(b, off, len);
			if (n > 0) {
				byte[] out = cipher.update(b, off, n);
				if (out != null) {
					System.arraycopy(out, 0, b, off, out.length);
				}
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			// Reads and decrypts the skipped bytes so the cipher's counter moves past them;
			// skipping the raw stream would leave the keystream out of step with the bytes that
			// follow.
			long skipped = 0;
			byte[] buf = new byte[4096];
			while (skipped < n) {
				int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
				if (r <= 0) {
					break;
				}
				skipped += r;
			}
			return skipped;
		}

		@Override
		public boolean markSupported() {
			// Mark is not offered because a reset would replay bytes the cipher has already moved
			// past.
			return false;
		}
	}
}
