/*
 * Derives a machine identifier from firmware or OS data. On Windows it asks for the BIOS serial
 * via wmic, then PowerShell. On Linux it reads the first readable file from an ordered list, and
 * on macOS it parses ioreg output for the platform UUID. Each result gets a source prefix such as
 * "win-" or "efi-" and is stored in one static field shared by all three methods, so after any
 * success every later call returns the cached value without running anything. I/O failures are
 * wrapped in ComputeHardwareException.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Stream;

public class PlatformHardwareUtil {
  /**
   * Stays null until a lookup succeeds, so a failed or empty lookup is retried on the next call.
   */
  private static String hardwareId;

  private PlatformHardwareUtil() {
    // utility class
  }

  // Executes: wmic bios get serialnumber
  private static String getWindowsSerialNumberFromWmic() throws IOException {
    final Runtime rt = Runtime.getRuntime();
    final Process proc = rt.exec(new String[]{"wmic", "bios", "get", "serialnumber"});
    try (final OutputStream outputStream = proc.getOutputStream();
         final InputStream is = proc.getInputStream();
         final Scanner sc = new Scanner(is)) {
      // Tokens up to the "SerialNumber" header are skipped and every token after it is
      // concatenated, so "SerialNumber  AB 12" yields "AB12".
      boolean searchingForSerial = true;
      final StringBuilder sb = new StringBuilder();
      while (sc.hasNext()) {
        final String next = sc.next();
        if (searchingForSerial) {
          if ("SerialNumber".equals(next)) {
            searchingForSerial = false;
          }
        } else {
          sb.append(next.trim());
        }
      }
      return sb.toString();
    }
  }

  private static String getWindowsSerialNumberFromPowershell() throws IOException {
    final Runtime rt = Runtime.getRuntime();
    final Process proc = rt.exec(new String[]{"powershell", "-NoProfile", "-Command",
        "(Get-CimInstance Win32_BIOS).SerialNumber"});
    try (final OutputStream outputStream = proc.getOutputStream()) {
      try (final InputStream is = proc.getInputStream()) {
        try (Scanner sc = new Scanner(is)) {
          // Only the first whitespace-separated token is kept, so a serial "AB 12" yields "AB"; no
          // output yields null.
          if (sc.hasNext()) {
            final String out = sc.next().trim();
            return out.isEmpty() ? null : out;
          } else {
            return null;
          }
        }
      }
    }
  }

  // Tries wmic first and falls back to PowerShell if wmic cannot be run
  static String computeWindowsHardwareId() throws ComputeHardwareException {
    if (hardwareId != null) {
      return hardwareId;
    } else {
      String hardware;
      try {
        hardware = getWindowsSerialNumberFromWmic();
      } catch (IOException wmicException) {
        try {
          hardware = getWindowsSerialNumberFromPowershell();
        } catch (IOException e) {
          throw new ComputeHardwareException(e);
        }
      }
      // A null or empty serial leaves the cache null, so this call returns null and a later call
      // tries again.
      if (hardware != null && !hardware.isEmpty()) {
        hardwareId = "win-" + hardware;
      }
      return hardwareId;
    }
  }

  static String computeLinuxHardwareId() throws ComputeHardwareException {
    if (hardwareId == null) {
      try {
        // The sources are tried in this order: the EFI variable, the DMI product UUID, the D-Bus
        // machine id, then /etc/machine-id. Each later check runs only while nothing has been
        // found.
        File file = new File("/sys/firmware/efi/efivars/UUID-d357c710-0ada-4717-8dba-c6adc7cd2b2a");
        if (file.canRead()) {
          final byte[] data = Files.readAllBytes(file.toPath());
          // The first four bytes of the file are skipped, and the rest is hex-encoded after the
          // "efi-" prefix.
          hardwareId = "efi-" + StringUtil.toHex(Arrays.copyOfRange(data, 4, data.length));
        }

        if (hardwareId == null) {
          file = new File("/sys/class/dmi/id/product_uuid");
          if (file.canRead()) {
            try (Stream<String> stream = Files.lines(file.toPath())) {
              hardwareId = "dmi-" + stream.findFirst().orElse(null);
            }
          }
        }

        if (hardwareId == null) {
          file = new File("/var/lib/dbus/machine-id");
          if (file.canRead()) {
            try (Stream<String> stream = Files.lines(file.toPath())) {
              hardwareId = "dbus-" + stream.findFirst().orElse(null);
            }
          }
        }

        if (hardwareId == null) {
          file = new File("/etc/machine-id");
          if (file.canRead()) {
            try (Stream<String> stream = Files.lines(file.toPath())) {
              hardwareId = "etc-" + stream.findFirst().orElse(null);
            }
          }
        }
      } catch (IOException e) {
        throw new ComputeHardwareException(e);
      }
    }
    return hardwareId;
  }

  static String computeMacHardwareId() throws ComputeHardwareException {
    if (hardwareId == null) {
      try {
        final Process process = new ProcessBuilder("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
            .redirectErrorStream(true)
            .start();
        try (final InputStream is = process.getInputStream();
             final Scanner sc = new Scanner(is)) {
          final String propertyPrefix = "\"IOPlatformUUID\" = \"";
          while (sc.hasNextLine()) {
            final String line = sc.nextLine().trim();
            // Takes the quoted value after the "IOPlatformUUID" prefix, and stops at the first
            // such line even when its value is blank.
            if (line.startsWith(propertyPrefix) && line.endsWith("\"")) {
              final String uuid = line.substring(propertyPrefix.length(), line.length() - 1).trim();
              if (!uuid.isEmpty()) {
                hardwareId = "mac-" + uuid;
              }
              break;
            }
          }
        }
      } catch (IOException e) {
        throw new ComputeHardwareException(e);
      }
    }
    return hardwareId;
  }
}
