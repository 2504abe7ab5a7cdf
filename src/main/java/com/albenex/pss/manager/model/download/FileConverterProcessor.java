package com.albenex.pss.manager.model.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

/**
 * A pipe stage that converts a whole file with an outside tool: the incoming bytes are written to a temporary
 * input file; at the end of the input convertFile writes the temporary output file, whose bytes are then passed
 * on to the next stage. The temporary files are deleted when the stage is tidied up.
 */
public abstract class FileConverterProcessor extends ByteProcessingPipe.AbstractPipeProcessor {
	private static final Log LOG = Log.makeLog();
	private static final int CHUNK_SIZE = 64 * 1024;

	private final File inFile;
	private final File outFile;
	private OutputStream inFileStream;
	private InputStream outFileStream;

	protected FileConverterProcessor(File tempDir, String inExtension, String outExtension) throws FileNotFoundException {
		try {
			inFile = File.createTempFile("convert-in-", "." + inExtension, tempDir);
			outFile = File.createTempFile("convert-out-", "." + outExtension, tempDir);
		} catch (IOException e) {
			FileNotFoundException fnf = new FileNotFoundException("Cannot create temporary files in " + tempDir);
			fnf.initCause(e);
			throw fnf;
		}
		inFileStream = new FileOutputStream(inFile);
	}

	@Override
	public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
		if (inFileStream == null) {
			throw new IOException("Data offered after the end of the input");
		}
		inFileStream.write(chunk.getData(), 0, chunk.getSize());
		return true;
	}

	@Override
	public void endOfChunks() throws IOException {
		if (inFileStream == null) {
			return;
		}
		inFileStream.close();
		inFileStream = null;
		try {
			convertFile(inFile, outFile);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Conversion of " + inFile + " interrupted");
		}
		outFileStream = new FileInputStream(outFile);
	}

	@Override
	public ByteProcessingPipe.DataChunk poll() throws IOException {
		if (outFileStream == null) {
			return null;
		}
		byte[] buf = new byte[CHUNK_SIZE];
		int n = outFileStream.read(buf);
		if (n < 0) {
			IoUtil.close(outFileStream);
			outFileStream = null;
			return null;
		}
		return new ByteProcessingPipe.DataChunk(n == buf.length ? buf : Arrays.copyOf(buf, n));
	}

	@Override
	public void tidyUp() throws IOException {
		super.tidyUp();
		IoUtil.close(inFileStream);
		IoUtil.close(outFileStream);
		inFileStream = null;
		outFileStream = null;
		if (!inFile.delete() && inFile.exists()) {
			LOG.warn("Cannot delete %s", inFile);
		}
		if (!outFile.delete() && outFile.exists()) {
			LOG.warn("Cannot delete %s", outFile);
		}
	}

	/**
	 * Converts inFile, writing outFile.
	 */
	protected abstract void convertFile(File inFile, File outFile) throws InterruptedException, IOException;
}
