/*
 * Reads and writes string values in the Windows registry through JNA's Advapi32Util. Failures come
 * back as a null or false return plus a log entry, never as an exception. The two-argument
 * overloads target HKEY_CURRENT_USER. The others take a Root, whose enum name appears in log
 * messages and whose handle is passed to the registry calls.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

public class RegistryAccessWindows {
  private static final Log LOG = Log.makeLog();

  /**
   * Maps each predefined registry root to its JNA handle, so callers can choose a hive without
   * using WinReg directly.
   */
  public enum Root {
    HKEY_CLASSES_ROOT(WinReg.HKEY_CLASSES_ROOT),
    HKEY_CURRENT_USER(WinReg.HKEY_CURRENT_USER),
    HKEY_LOCAL_MACHINE(WinReg.HKEY_LOCAL_MACHINE),
    HKEY_USERS(WinReg.HKEY_USERS),
    HKEY_PERFORMANCE_DATA(WinReg.HKEY_PERFORMANCE_DATA),
    HKEY_PERFORMANCE_TEXT(WinReg.HKEY_PERFORMANCE_TEXT),
    HKEY_PERFORMANCE_NLSTEXT(WinReg.HKEY_PERFORMANCE_NLSTEXT),
    HKEY_CURRENT_CONFIG(WinReg.HKEY_CURRENT_CONFIG),
    HKEY_DYN_DATA(WinReg.HKEY_DYN_DATA);

    public final WinReg.HKEY key;

    Root(WinReg.HKEY key) {
      this.key = key;
    }
  }

  public static String readValue(String key, String name) {
    return readValue(Root.HKEY_CURRENT_USER, key, name);
  }

  public static boolean writeValue(String key, String name, String value) {
    return writeValue(Root.HKEY_CURRENT_USER, key, name, value);
  }

  public static String readValue(Root root, String key, String name) {
    try {
      return Advapi32Util.registryGetStringValue(root.key, key, name);
    } catch (Exception e) {
      // A missing key or value (ERROR_FILE_NOT_FOUND inside the HRESULT) is logged as a warning.
      // Any other failure is logged as an error with its exception, and both cases return null.
      if ((e instanceof Win32Exception) && W32Errors.HRESULT_CODE(((Win32Exception) e).getHR().intValue())
          == W32Errors.ERROR_FILE_NOT_FOUND) {
        LOG.warn("Key not found reading registry value %s\\%s::%s", root, key, name);
      } else {
        LOG.error(e, "Error reading registry value %s\\%s::%s", root, key, name);
      }
      return null;
    }
  }

  public static boolean writeValue(Root root, String key, String name, String value) {
    try {
      Advapi32Util.registrySetStringValue(root.key, key, name, value);
      LOG.info("Wrote registry value %s\\%s::%s=%s", root, key, name, value);
      return true;
    } catch (Exception e) {
      if ((e instanceof Win32Exception) && W32Errors.HRESULT_CODE(((Win32Exception)e).getHR().intValue())
          == W32Errors.ERROR_FILE_NOT_FOUND) {
        LOG.warn("Key not found writing registry value %s\\%s::%s=%s - trying to create key...", root, key, name, value);
      } else {
        LOG.error(e, "Error writing registry value %s\\%s::%s=%s - trying to create key...", root, key, name, value);
      }
      // Whatever the first failure was, the key is created and the write is retried once. If
      // creation reports that the key already existed, the write failed for some other reason, so
      // the method returns false without retrying.
      try {
        if (Advapi32Util.registryCreateKey(root.key, key)) {
          LOG.info("Created registry key %s\\%s", root, key);
          // fall through to write key
        } else {
          LOG.warn("Registry key already exists %s\\%s", root, key);
          return false;
        }
      } catch (Exception e2) {
        LOG.error(e2, "Error creating registry key %s\\%s", root, key);
        return false;
      }

      try {
        Advapi32Util.registrySetStringValue(root.key, key, name, value);
        LOG.info("Wrote registry value after key creation %s\\%s::%s=%s", root, key, name, value);
        return true;
      } catch (Exception e2) {
        LOG.error(e2, "Error writing registry value after key creation %s\\%s::%s=%s", root, key, name, value);
        return false;
      }
    }
  }
}
