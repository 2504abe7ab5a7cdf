/*
 * Reads a device firmware image. parse reads the first line as the manifest and fills the base
 * class's fileType, id and version, plus this class's lists. It maps each listed sub-image to a
 * slice at a running offset after the header. In VALIDATE mode it then reads on through the same
 * stream to check each declared CRC-32. After construction the accessors only read this state, and
 * getFile serves either the whole file or a sub-image looked up by type name.
 */
package com.albenex.pss.manager.model.deviceImages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import com.albenex.pss.manager.json.UpgradeImageWritten;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceImage;

/**
 * A firmware image of the manager's own devices (recorders, dock and edge controllers ...): a manifest and
 * the sub-images (legacy, recovery, filesystem, bootstrap) written to a device during an upgrade.
 * <p>
 * The file starts with the manifest as one line of UTF-8 JSON (type, id, version, hwRevisions, capabilities,
 * requiredCapabilities, supportedSchemaFingerprints, vdsTransportVersion, images[{type, format, length, crc32}])
 * ended by '\n', followed by the sub-images' bytes back to back in the manifest's order.
 */
public class AlbenexDeviceImageFile extends DeviceImageFile {

	/**
	 * A limit of 1 MiB, so a file with no newline fails quickly instead of being buffered whole.
	 */
	private static final int MAX_MANIFEST_LENGTH = 1024 * 1024;

	/**
	 * How a sub-image's bytes are packed, passed to the device with the written image.
	 */
	public enum ImageFormat {
		/**
		 * Lower-case constant names; a sub-image whose format is missing from the manifest is
		 * treated as raw by parse.
		 */
		raw,
		gzip
	}

	/** The manifest line (Gson). */
	static class Manifest {
		String type;
		String id;
		String version;
		List<String> hwRevisions;
		List<String> capabilities;
		List<String> requiredCapabilities;
		List<String> supportedSchemaFingerprints;
		Integer vdsTransportVersion;
		List<SubImage> images;
	}

	static class SubImage {
		ImageType type;
		ImageFormat format;
		/**
		 * Primitive, so a missing length reads as 0 and the sub-image becomes an empty slice.
		 */
		long length;
		/**
		 * Nullable: a missing checksum skips verification, and written() then leaves out the
		 * length and checksum.
		 */
		Long crc32;
	}

	private record SubImageData(DeviceImageFileSlice slice, ImageFormat format, Long crc32) {
	}

	/**
	 * Lets both constructors share parse, with each call opening a fresh stream from the start of
	 * the file.
	 */
	private interface Source {
		InputStream open() throws IOException;
	}

	/**
	 * Empty defaults; listOrEmpty keeps these non-null, while the fingerprints and the transport
	 * version may stay null.
	 */
	private List<String> hwRevisions = Collections.emptyList();
	private List<String> capabilities = Collections.emptyList();
	private List<String> requiredCapabilities = Collections.emptyList();
	private Set<String> supportedSchemaFingerprints;
	private Integer vdsTransportVersion;
	/**
	 * An EnumMap allows one entry per type and iterates in ImageType declaration order, not in
	 * manifest order.
	 */
	private final Map<ImageType, SubImageData> subImages = new EnumMap<>(ImageType.class);

	public AlbenexDeviceImageFile(LockedFileStoreFile file, String fileName, DeviceImageFileLoadMode loadMode)
			throws IOException, InvalidImageException {
		super(file, fileName, loadMode);
		// Runs after super because parse reads the inherited wholeFile and loadMode.
		parse(file::read);
	}

	public AlbenexDeviceImageFile(File file, DeviceImageFileLoadMode loadMode) throws IOException, InvalidImageException {
		super(file.getName(), file.length(), loadMode);
		parse(() -> new FileInputStream(file));
	}

	private void parse(Source source) throws IOException, InvalidImageException {
		try (InputStream in = source.open()) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			// Reads one byte at a time and does not store the newline. A 200-byte manifest gives
			// headerLength 201, so the first sub-image starts at offset 201.
			while ((b = in.read()) != '\n') {
				// The check comes before the write, so the line holds at most 1,048,576 bytes;
				// reaching the end of the file first also means no manifest.
				if (b < 0 || line.size() >= MAX_MANIFEST_LENGTH) {
					throw new InvalidImageException("No image manifest found");
				}
				line.write(b);
			}
			long headerLength = line.size() + 1L;
			Manifest manifest;
			try {
				manifest = MetadataGsonBuilder.createSimpleGson().fromJson(line.toString(StandardCharsets.UTF_8), Manifest.class);
			} catch (RuntimeException e) {
				throw new InvalidImageException("Unreadable image manifest: " + e.getMessage(), e);
			}
			if (manifest == null || manifest.id == null || manifest.version == null || manifest.type == null) {
				throw new InvalidImageException("Image manifest lacks type, id or version");
			}
			try {
				// The type must equal a DeviceImageType constant name exactly, including case.
				fileType = DeviceImage.DeviceImageType.valueOf(manifest.type);
			} catch (IllegalArgumentException e) {
				throw new InvalidImageException("Unknown image type " + manifest.type);
			}
			id = manifest.id;
			version = manifest.version;
			hwRevisions = listOrEmpty(manifest.hwRevisions);
			capabilities = listOrEmpty(manifest.capabilities);
			requiredCapabilities = listOrEmpty(manifest.requiredCapabilities);
			// null is kept apart from an empty set, and Set.copyOf drops duplicate fingerprints.
			supportedSchemaFingerprints = manifest.supportedSchemaFingerprints == null ? null
					: Set.copyOf(manifest.supportedSchemaFingerprints);
			vdsTransportVersion = manifest.vdsTransportVersion;

			// Offsets accumulate. With a 201-byte header and sub-images of 1000 and 500 bytes, the
			// slices start at 201 and 1201, and offset ends at 1701.
			long offset = headerLength;
			for (SubImage sub : manifest.images == null ? List.<SubImage>of() : manifest.images) {
				// Rejects an entry with no type, a negative length, or a type already listed.
				if (sub.type == null || sub.length < 0 || subImages.containsKey(sub.type)) {
					throw new InvalidImageException("Bad sub-image entry in image manifest");
				}
				subImages.put(sub.type, new SubImageData(new DeviceImageFileSlice(this, offset, sub.length),
						sub.format != null ? sub.format : ImageFormat.raw, sub.crc32));
				offset += sub.length;
			}
			// Only a shortfall is rejected; bytes past the last sub-image are allowed.
			if (offset > wholeFile.length) {
				throw new InvalidImageException("Image file is truncated: " + wholeFile.length + " of " + offset + " bytes");
			}
			// The stream sits right after the newline, so reading each length in manifest order
			// walks the same bytes as the slices. The CRC is computed even when none is declared,
			// to move the stream past that sub-image.
			if (loadMode == DeviceImageFileLoadMode.VALIDATE) {
				for (SubImage sub : manifest.images == null ? List.<SubImage>of() : manifest.images) {
					long crc = crc32(in, sub.length);
					// The Long is unboxed here, so the values are compared and not the references.
					if (sub.crc32 != null && sub.crc32 != crc) {
						throw new InvalidImageException("Checksum mismatch in " + sub.type + " image");
					}
				}
			}
		}
	}

	/**
	 * Reads exactly length bytes in 64 KiB chunks; the int cast is safe because it is bounded by
	 * the buffer size.
	 */
	private static long crc32(InputStream in, long length) throws IOException, InvalidImageException {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[64 * 1024];
		long left = length;
		while (left > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0) {
				throw new InvalidImageException("Image file is truncated");
			}
			crc.update(buf, 0, n);
			left -= n;
		}
		// The unsigned 32-bit checksum, returned in the range 0 to 2^32-1.
		return crc.getValue();
	}

	private static List<String> listOrEmpty(List<String> list) {
		// An unmodifiable copy, so the getters can hand the list out directly.
		return list == null ? Collections.emptyList() : List.copyOf(new ArrayList<>(list));
	}

	public boolean hasImage(ImageType type) {
		return subImages.containsKey(type);
	}

	/**
	 * The slice of the given sub-image, or null when the file has none.
	 */
	public DeviceImageFileSlice getData(ImageType type) {
		SubImageData data = subImages.get(type);
		return data == null ? null : data.slice();
	}

	public ImageFormat getFormat(ImageType type) {
		SubImageData data = subImages.get(type);
		return data == null ? null : data.format();
	}

	/**
	 * The record of the given sub-image having been written to a device at path; format null means the
	 * sub-image's own format.
	 */
	public UpgradeImageWritten written(ImageType type, ImageFormat format, String path) {
		// For a type that is not in the file, the record carries only the requested format, which
		// may be null.
		SubImageData data = subImages.get(type);
		if (data == null) {
			return new UpgradeImageWritten(type, format, path);
		}
		ImageFormat f = format != null ? format : data.format();
		// The length is passed as an int, so a sub-image of 3 GiB, or one without a checksum, gets
		// a record without length and checksum.
		if (data.crc32() == null || data.slice().length > Integer.MAX_VALUE) {
			return new UpgradeImageWritten(type, f, path);
		}
		return new UpgradeImageWritten(type, f, path, (int) data.slice().length, data.crc32());
	}

	/**
	 * Sub-image id is the image type's name; the tag is not used by this format.
	 */
	@Override
	public DeviceImageFileSlice getFile(String subimgId, String subimgTag) {
		// "file" means the whole image, manifest line included.
		if ("file".equals(subimgId)) {
			return wholeFile;
		}
		// Matches the exact, case-sensitive type name; the tag is ignored.
		for (ImageType type : subImages.keySet()) {
			if (type.name().equals(subimgId)) {
				return getData(type);
			}
		}
		return null;
	}

	@Override
	public Set<ImageType> getSubimgTypes() {
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, which is why the
		// empty case is handled first.
		return subImages.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(subImages.keySet()));
	}

	@Override
	public List<String> getHwRevisions() {
		return hwRevisions;
	}

	@Override
	public List<String> getCapabilities() {
		return capabilities;
	}

	@Override
	public List<String> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/**
	 * Null for images made before schema fingerprints existed.
	 */
	public Set<String> getSupportedSchemaFingerprints() {
		return supportedSchemaFingerprints;
	}

	/**
	 * null when the manifest gives no transport version.
	 */
	public Integer getVdsTransportVersion() {
		return vdsTransportVersion;
	}
}
