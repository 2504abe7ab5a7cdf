package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;
import com.google.common.util.concurrent.AtomicLongMap;

/**
 * Runs the firmware auto-upgrades of external agent devices: devices ready for their target
 * image are queued, and at most the configured number of simultaneous upgrades run at once.
 * Each device hears how its auto-upgrade ended.
 */
public class ExternalAgentDeviceAutoUpgradeManager extends EstateAutoUpgradeManager<DeviceController> {
	private static final Log LOG = Log.makeLog();

	/** An upgrade that runs longer than this is taken to have ended, freeing its slot. */
	private static final int MAX_UPGRADE_DURATION_SECONDS = 60 * 60;

	/** How an auto-upgrade ended. */
	public enum UpgradeResult {
		SUCCEEDED,
		FAILED,
		ABANDONED
	}

	private final Logic logic;

	public ExternalAgentDeviceAutoUpgradeManager(TracingExecutor executor, Logic logic) {
		super(executor, logic.getInitSettings().getMaxSimultaneousUpgrades());
		this.logic = logic;
	}

	/** Queues a device that is ready for its auto-upgrade, and starts upgrades if slots are free. */
	public void addDeviceForAutoUpgrade(DeviceController device) {
		queueTargetUpgrade(device.getDid(), device);
		tryStartNextAutoUpgrade();
	}

	/** Called when the upgrade of a device ended, however it ended. */
	public void upgradeCompleted(String did, UpgradeResult result) {
		upgradeComplete(did, "upgrade " + result);
		DeviceController device = logic.deviceLogic().findDeviceController(did);
		if (device != null) {
			device.autoUpgradeCompleted(result);
		}
	}

	/** Called by the upgrade manager after it started what it could; starts queued auto-upgrades. */
	public void initiateAutoUpgradesIfRequired(AtomicLongMap<AuditLocation> upgradesByLocation) {
		tryStartNextAutoUpgrade();
	}

	@Override
	protected void doAutoUpgrade(DeviceController target) {
		DeviceImage image = logic.deviceLogic().images().getDefaultDeviceImage(target.getDeviceImageHwRequirements());
		if (image == null || image.getImageFile() == null) {
			upgradeComplete(target.getDid(), "no auto upgrade image available");
			target.autoUpgradeCompleted(UpgradeResult.ABANDONED);
			return;
		}
		try {
			DeviceImageFile imageFile = logic.deviceLogic().imageAccess().getDeviceImageFile(image.getImageId());
			LOG.info("DEV %s starting auto upgrade to %s", target.getDid(), image.getImageId());
			target.requestFirmwareUpgrade(imageFile, false, () -> {
			}, null);
		} catch (Throwable t) {
			LOG.error(t, "DEV %s failed to start auto upgrade", target.getDid());
			upgradeCompleted(target.getDid(), UpgradeResult.FAILED);
		}
	}

	@Override
	protected void upgradeTimedOut(DeviceController target) {
		LOG.warn("DEV %s auto upgrade timed out", target.getDid());
		target.autoUpgradeCompleted(UpgradeResult.FAILED);
	}

	@Override
	protected boolean canUpgradeNow() {
		return logic.getSettings().isFirmwareAutoUpgradeEnabled();
	}

	@Override
	protected int getMaximumUpgradeDurationSeconds() {
		return MAX_UPGRADE_DURATION_SECONDS;
	}
}
