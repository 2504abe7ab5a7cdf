package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.model.DeviceImage;

/**
 * Platform change that upgrades the target's firmware. Either it names the image and its
 * verification executable as resources shipped beside the request (file names plus SHA-256
 * digests), or it gives the image ID alone and the names and digests are null.
 */
public class FirmwareUpgrade extends PlatformChange {
	private static final long serialVersionUID = 1L;

	public final DeviceImage.DeviceImageType imageType;
	public final String imageId;
	public final String imageFileName;
	public final String imageSha256;
	public final String verifyImageFileName;
	public final String verifyImageSha256;

	public FirmwareUpgrade(DeviceImage.DeviceImageType imageType, String imageId) {
		this(imageType, imageId, null, null, null, null);
	}

	public FirmwareUpgrade(DeviceImage.DeviceImageType imageType, String imageId, String imageFileName, String imageSha256,
			String verifyImageFileName, String verifyImageSha256) {
		this.imageType = imageType;
		this.imageId = imageId;
		this.imageFileName = imageFileName;
		this.imageSha256 = imageSha256;
		this.verifyImageFileName = verifyImageFileName;
		this.verifyImageSha256 = verifyImageSha256;
	}
}
