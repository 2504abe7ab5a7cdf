/*
 * Reads and replaces the timecode track configuration held in settings, and supplies a default
 * layout. updateSettings rejects a missing body or config, validates the elements, saves through
 * SettingsResource.updateSettings and returns the re-read settings. Validation needs every element
 * to have a type, at least one TIME_DATE element, and operator elements whose minimum and maximum
 * character limits are both set and within 0 to 99.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import java.util.List;

@PssPermissionRequired(PssPermission.DEVICE_TIMECODE_TRACK_VIEW)
public class  TimecodeTrackSettingsResource extends PssSubResource
{
  protected TimecodeTrackSettingsResource(PssResourceContext resourceContext)
  {
    super(resourceContext);
  }

  @GET
  public TimecodeTrackConfigSettingsAdto getSettings()
  {
    // A caller with view but no edit permission gets a read-only view.
    boolean readOnly = !hasPermission(PssPermission.DEVICE_TIMECODE_TRACK_EDIT);
    return SettingsResource.withLocked(this, s -> new TimecodeTrackConfigSettingsAdto(s, readOnly, s.getTimecodeTrackConfig()));
  }

  @PUT
  @PssPermissionRequired(PssPermission.DEVICE_TIMECODE_TRACK_EDIT)
  public TimecodeTrackConfigSettingsAdto updateSettings(TimecodeTrackConfigSettingsAdto adto)
  {
    // A missing body gives noData; a body without config gives a bad request.
    if (adto == null) throw noData();
    if (adto.config == null) throw badRequest("Missing config");

    // Validation runs before the settings are touched, so a failing config is never stored.
    validateSettings(adto.config);

    SettingsResource.updateSettings(this, adto, settings -> {
      settings.setTimecodeTrackConfig(adto.config);
    });

    return getSettings();
  }

  private void validateSettings(TimecodeTrackConfigAdto adto)
  {
    // Null elements and untyped elements are rejected first, so the later filters can read x.type
    // without throwing.
    if (adto.elements.stream().anyMatch(x -> x == null || x.type == null))
      throw badRequest("Missing timecode track element type");

    // Uses a localised error code rather than a plain bad request; a list without any TIME_DATE
    // element fails here.
    if (adto.elements.stream().noneMatch(x -> x.type == TimecodeTrackElementType.TIME_DATE))
      throw new PssWebApplicationException("errorMustContainDateTime");

    adto.elements.stream()
                 .filter(x -> x.type == TimecodeTrackElementType.OPERATOR)
                 .forEach(this::validateOperatorCharLimits);
  }

  private void validateOperatorCharLimits(TimecodeTrackConfigAdto.TimecodeTrackElementAdto element)
  {
    // Each bound is checked alone, inclusive, e.g. operatorMinChars of 100 or null fails with
    // Invalid operatorMinChars.
    if (element.operatorMinChars == null || element.operatorMinChars < 0 || element.operatorMinChars > 99)
      throw badRequest("Invalid operatorMinChars");
    if (element.operatorMaxChars == null || element.operatorMaxChars < 0 || element.operatorMaxChars > 99)
      throw badRequest("Invalid operatorMaxChars");
  }

  /**
   * Builds four elements in order: device serial, time and date (day-month-year, four-digit year,
   * 24-hour clock, local zone shown by name), frame counter, pre-record flag. It includes the
   * TIME_DATE element that validation requires and no operator element.
   */
  public static TimecodeTrackConfigAdto createDefault()
  {
    TimecodeTrackConfigAdto.TimecodeTrackElementAdto serial = new TimecodeTrackConfigAdto.TimecodeTrackElementAdto(TimecodeTrackElementType.DEVICE_SERIAL);

    TimecodeTrackConfigAdto.TimecodeTrackElementAdto timeDate = new TimecodeTrackConfigAdto.TimecodeTrackElementAdto(TimecodeTrackElementType.TIME_DATE);
    timeDate.timeDateDateFormat = TimecodeTrackConfigAdto.TimecodeTrackDateFormat.DMY;
    timeDate.timeDateYearFormat = TimecodeTrackConfigAdto.TimecodeTrackYearFormat.YYYY;
    timeDate.timeDateClock = TimecodeTrackConfigAdto.TimecodeTrackClockDisplay.TWENTY_FOUR;
    timeDate.timeDateZoneDisplay = TimecodeTrackConfigAdto.TimecodeTrackTimezoneDisplay.NAME;
    timeDate.timeDateZone = TimecodeTrackConfigAdto.TimecodeTrackTimezone.LOCAL;

    TimecodeTrackConfigAdto.TimecodeTrackElementAdto frameCounter = new TimecodeTrackConfigAdto.TimecodeTrackElementAdto(TimecodeTrackElementType.FRAME_COUNTER);
    TimecodeTrackConfigAdto.TimecodeTrackElementAdto preRecordFlag = new TimecodeTrackConfigAdto.TimecodeTrackElementAdto(TimecodeTrackElementType.PRE_RECORD_FLAG);

    TimecodeTrackConfigAdto config = new TimecodeTrackConfigAdto();
    config.elements.addAll(List.of(serial, timeDate, frameCounter, preRecordFlag));

    return config;
  }
}
