package com.albenex.pss.manager.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * USB devices on Linux, read from sysfs (/sys/bus/usb/devices/&lt;port&gt;).
 */
public class UnixUsbUtils {

    private static final File USB_DEVICES = new File("/sys/bus/usb/devices");

    /** The identity and bus address of a USB device. */
    public static class UsbDeviceInfo {
        /** Vendor id, four hex digits. */
        public String vid;
        /** Product id, four hex digits. */
        public String pid;
        /** Product name. */
        public String product;
        public String busnum;
        public String devnum;
    }

    /** True if a device is connected at the USB port (such as "1-1.2"). */
    public static boolean isDeviceConnected(String port) {
        return new File(new File(USB_DEVICES, port), "idVendor").exists();
    }

    /** The device at the USB port, or null if there is none. */
    public static UsbDeviceInfo getUsbDeviceInfo(String port) throws IOException {
        File dir = new File(USB_DEVICES, port);
        if (!new File(dir, "idVendor").exists()) {
            return null;
        }
        UsbDeviceInfo info = new UsbDeviceInfo();
        info.vid = read(dir, "idVendor");
        info.pid = read(dir, "idProduct");
        info.product = read(dir, "product");
        info.busnum = read(dir, "busnum");
        info.devnum = read(dir, "devnum");
        return info;
    }

    private static String read(File dir, String name) throws IOException {
        File f = new File(dir, name);
        return f.exists() ? Files.readString(f.toPath(), StandardCharsets.UTF_8).trim() : null;
    }
}
