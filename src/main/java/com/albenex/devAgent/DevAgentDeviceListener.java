package com.albenex.devAgent;

/**
 * What a device does when its agent is asked by the server: delete a file, read or set its
 * configuration, go idle, upgrade or factory reset. Each request is answered through its callback.
 */
public interface DevAgentDeviceListener {
   /** Answers a request to read the device's custom configuration. */
   interface ReadCustomConfigCallback {
      void gotConfig(DevAgentDeviceCustomConfig customConfig);
   }

   /** Answers a new full configuration. */
   interface DeviceFullConfigCallback {
      void configSuccessful();

      void configRejected();
   }

   /** Answers a firmware upgrade request when the upgrade does not go ahead. */
   interface UpgradeRequestedCallback {
      void upgradeFailed();

      void upgradeCompletedWithoutImageChange();
   }

   /** Answers a factory reset request. */
   interface FactoryResetRequestedCallback {
      void resetRefused();

      void resetInitiated();
   }

   void deleteFile(DevAgentDevice device, DevAgentFile file, Runnable callback);

   void readCustomConfig(DevAgentDevice device, ReadCustomConfigCallback callback);

   void setFullConfig(DevAgentDevice device, DevAgentDeviceConfig newConfig, DeviceFullConfigCallback callback);

   void deviceIdle(DevAgentDevice device, Runnable callback);

   void upgradeRequested(DevAgentDevice device, String firmwareImageId, UpgradeRequestedCallback callback);

   void factoryResetRequested(DevAgentDevice device, FactoryResetRequestedCallback callback);
}
