package com.albenex.pss.manager.model.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.google.gson.JsonParseException;

/**
 * A pipe stage that passes the bytes on unchanged and keeps a copy, up to a maximum size, of a small JSON
 * file; at the end of the file the copy is parsed into T and handed to processObject. A file over the maximum
 * size, or one that does not parse, is logged and not processed.
 */
public abstract class JsonFilePipeProcessor<T> extends ByteProcessingPipe.AbstractPipeProcessor {
	private static final Log LOG = Log.makeLog();

	private final String fileName;
	private final int maxSize;
	private final Class<T> type;
	private final String description;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private boolean tooLarge;

	protected JsonFilePipeProcessor(String fileName, int maxSize, Class<T> type, String description) {
		this.fileName = fileName;
		this.maxSize = maxSize;
		this.type = type;
		this.description = description;
	}

	@Override
	public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
		if (!tooLarge) {
			if (buffer.size() + chunk.getSize() > maxSize) {
				tooLarge = true;
				buffer.reset();
			} else {
				buffer.write(chunk.getData(), 0, chunk.getSize());
			}
		}
		return super.offer(chunk);
	}

	@Override
	public void endOfChunks() throws IOException {
		super.endOfChunks();
		if (tooLarge) {
			LOG.error("Not processing %s %s: larger than %s bytes", description, fileName, maxSize);
			return;
		}
		T object;
		try {
			object = MetadataGsonBuilder.createSimpleGson().fromJson(buffer.toString(StandardCharsets.UTF_8), type);
		} catch (JsonParseException e) {
			LOG.error(e, "Cannot parse %s %s", description, fileName);
			return;
		} finally {
			buffer.reset();
		}
		if (object == null) {
			LOG.warn("Empty %s %s", description, fileName);
			return;
		}
		try {
			processObject(object);
		} catch (RuntimeException e) {
			LOG.error(e, "Error processing %s %s", description, fileName);
		}
	}

	protected abstract void processObject(T object);
}
