package com.albenex.devAgent;

/**
 * A device agent: it connects to the server as an external agent and reports the devices added
 * to it, passing the server's requests on to each device's listener.
 */
public interface DevAgent {
   void configure(DevAgentConfig config);

   void start();

   void stop();

   DevAgentDevice createDevice(DevAgentDeviceSetupConfig config, DevAgentDeviceListener listener);

   void addDevice(DevAgentDevice device);

   void removeDevice(DevAgentDevice device);

   /** Reads a firmware (sub)image from the server. */
   InputStreamWithLength readFirmwareImage(String imageId, String subImgId);

   void measureClockDiscrepancy(DevAgentClockDiscrepancyListener listener);

   /** Reports an RFID scan at the agent. */
   void sendTouchAssign(String agentId, String input);
}
