/*
 * Loads two XML resources, a Windows zone mapping and a set of timezone aliases, and unmarshals
 * each into its JAXB model through JaxbUtil.secureUnmarshal. Each resource is looked up through
 * TimeZoneUtil.class, so its name is resolved relative to that class's package. Both loaders read
 * the whole resource into a String before parsing, and report I/O and parse failures by logging
 * and returning null, so callers must null-check.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.util.wintimezonexml.supplementalmetadata.SupplementalMetadataXml;
import com.albenex.pss.manager.util.wintimezonexml.windowszones.WindowsSupplementalDataXml;
import com.albenex.pss.util.xml.JaxbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WinTimeZoneUtil {

  private static final Log LOG = Log.makeLog();

  public static WindowsSupplementalDataXml loadWindowsTimeZonesMapXml() {
    WindowsSupplementalDataXml windowsXml = null;
    try {
      // getResourceAsStream returns null when the resource is absent; the catch-all Throwable
      // branch below logs whatever follows from that and leaves the result null.
      try (InputStream resourceStream = TimeZoneUtil.class.getResourceAsStream("windowsZones.xml")) {
        String xml = new String(IoUtil.readInputStream(resourceStream), StandardCharsets.UTF_8);
        // A new JAXBContext is built on every call and nothing is cached, so repeated calls
        // re-read and re-parse the resource.
        JAXBContext context = JAXBContext.newInstance(WindowsSupplementalDataXml.class);
        Unmarshaller um = context.createUnmarshaller();
        windowsXml = (WindowsSupplementalDataXml) JaxbUtil.secureUnmarshal(um, xml);
      }
    } catch (JAXBException | ParserConfigurationException | SAXException e) {
      LOG.error(e, "Failed to parse Windows timezone mapping xml");
    } catch (Throwable t) {
      LOG.error(t, "Failed to load Windows timezone mapping xml");
    }
    return windowsXml;
  }

  public static SupplementalMetadataXml loadTimezoneAliasesXml() {
    // Only I/O and parse exceptions are caught in this loader; any other runtime failure
    // propagates to the caller, unlike the Windows loader's catch-all.
    SupplementalMetadataXml aliasesXml = null;
    try {
      try (InputStream resourceStream = TimeZoneUtil.class.getResourceAsStream("supplementalMetadata.xml")) {
        String xml = new String(resourceStream.readAllBytes());
        JAXBContext context = JAXBContext.newInstance(SupplementalMetadataXml.class);
        Unmarshaller um = context.createUnmarshaller();
        aliasesXml = (SupplementalMetadataXml) JaxbUtil.secureUnmarshal(um, xml);
      }
    } catch (IOException e) {
      LOG.error(e, "Failed to load timezone alias mapping xml");
    } catch (JAXBException | ParserConfigurationException | SAXException e) {
      LOG.error(e, "Failed to parse timezone alias mapping xml");
    }
    return aliasesXml;
  }

}
