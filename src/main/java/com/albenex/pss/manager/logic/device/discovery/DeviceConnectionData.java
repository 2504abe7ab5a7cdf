/*
 * Holds how to reach one device: its discovery path, whether it is attached over USB, and its SSH,
 * HTTP, video and NTP-in ports. Every public constructor funnels into one private constructor,
 * which replaces any null port with a fixed default so the getters always return a plain int.
 * Equality and hashing cover all six values, so two instances built from the same discovery data
 * compare equal.
 */
package com.albenex.pss.manager.logic.device.discovery;

import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceController;
import com.albenex.pss.manager.model.DeviceDiscoveryPath;
import com.albenex.pss.util.ObjectUtil;

import java.net.InetAddress;

/**
 * The data needed to connect with a device.
 */
public class DeviceConnectionData {

   // === Attributes ===

   private DeviceDiscoveryPath path;

   private boolean usbAttached;

   private int sshPort;

   private int httpPort;

   private int videoPort;

   private int ntpInPort;

   // === Constructor ===

   private DeviceConnectionData(
         DeviceDiscoveryPath path, boolean usbAttached,
         Integer sshPort, Integer httpPort, Integer videoPort, Integer ntpInPort
   ) {
      // Checked only when assertions are enabled. Otherwise a null path surfaces later as a
      // NullPointerException in equals or getAddress.
      assert path != null;
      this.path = path;

      this.usbAttached = usbAttached;
      // A port the caller leaves null gets a fixed default. For example, a discovery response
      // without an SSH port yields 22.
      this.sshPort   = (sshPort   == null)? 22   : sshPort  .intValue();
      this.httpPort  = (httpPort  == null)? 80   : httpPort .intValue();
      this.videoPort = (videoPort == null)? 9015 : videoPort.intValue();
      this.ntpInPort = (ntpInPort == null)?  12321 : ntpInPort.intValue();
   }

   /**
    * Construct from a discovered device.
    */
   public DeviceConnectionData(DeviceDiscoveryPath path, Discovery.DiscoveryResponse response) {
      this(
            path,
            response.usbAttached,
            response.sshPort, response.httpPort, response.videoPort, response.ntpInPort
      );
   }

   /**
    * Construct only specifying the address, using default ports and no USB attachment.
    */
   public DeviceConnectionData(DeviceDiscoveryPath path) {
      this(path, false, null, null, null, null);
   }

   /**
    * Construct for the fake discovery path.
    */
   public DeviceConnectionData() {
      // Uses a fresh FakeDiscoveryPath with the default ports and usbAttached false.
      this(new Pss2DeviceController.FakeDiscoveryPath());
   }

   // === Public Methods ===

   @Override public boolean equals(Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof DeviceConnectionData)) return false;
      DeviceConnectionData cd = (DeviceConnectionData) obj;
      return path.equals(cd.path)
         && usbAttached == cd.usbAttached
         && sshPort   == cd.sshPort
         && httpPort  == cd.httpPort
         && videoPort == cd.videoPort
         && ntpInPort == cd.ntpInPort
         ;
   }

   @Override public int hashCode() {
      // Hashes the same six values that equals compares, boxing the primitives, so the hash stays
      // in step with equals.
      return ObjectUtil.hashCode(
            path,
            Boolean.valueOf(usbAttached),
            Integer.valueOf(sshPort),
            Integer.valueOf(httpPort),
            Integer.valueOf(videoPort),
            Integer.valueOf(ntpInPort)
      );
   }

   // === Accessors ===

   public DeviceDiscoveryPath getPath() {
      return path;
   }

   public InetAddress getAddress() {
      // Delegates to the discovery path; no address is stored here.
      return path.getAddress();
   }

   public boolean isUsbAttached() {
      return usbAttached;
   }

   public int getSshPort() {
      return sshPort;
   }

   public int getHttpPort() {
      return httpPort;
   }

   public int getVideoPort() {
      return videoPort;
   }

   public int getNtpInPort() {
      return ntpInPort;
   }

}
