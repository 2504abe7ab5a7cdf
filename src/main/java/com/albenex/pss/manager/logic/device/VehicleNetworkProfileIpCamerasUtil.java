/*
 * Keeps a vehicle network profile's IP camera list in step with an incoming list, and builds
 * camera models from API DTOs. syncIpCameras matches cameras by ordinal number and device type. It
 * updates matched entries in place, adds new ones and drops existing ones with no match, so object
 * identity is kept for cameras that persist.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileIpCameraAdto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class VehicleNetworkProfileIpCamerasUtil {

  /**
   * Throws so the class is never instantiated, even by reflection.
   */
  private VehicleNetworkProfileIpCamerasUtil() {
    throw new IllegalStateException("Utility class");
  }

  public static void syncIpCameras(
      List<VehicleNetworkProfileIpCamera> existingCameras,
      List<VehicleNetworkProfileIpCamera> incomingCameras) {
    // A null incoming list empties the existing list instead of leaving it untouched.
    if (incomingCameras == null) {
      existingCameras.clear();
      return;
    }

    // Collectors.toMap throws IllegalStateException if two existing cameras share an ordinal
    // number and device type.
    Map<Pair<Integer, AuditDeviceType>, VehicleNetworkProfileIpCamera> existingMap =
        existingCameras.stream()
            .collect(
                Collectors.toMap(c -> Pair.of(c.getOrdinalNumber(), c.getDeviceType()), c -> c));

    for (VehicleNetworkProfileIpCamera incomingCam : incomingCameras) {
      Pair<Integer, AuditDeviceType> key =
          Pair.of(incomingCam.getOrdinalNumber(), incomingCam.getDeviceType());
      // Taking the match out of the map marks it as kept. Example: existing (1,A) and (2,B) with
      // incoming (2,B) and (3,C) updates (2,B), adds (3,C) and leaves (1,A) to be removed. An
      // incoming duplicate key finds nothing the second time and adds another camera.
      VehicleNetworkProfileIpCamera targetCam = existingMap.remove(key);
      if (targetCam == null) {
        targetCam = new VehicleNetworkProfileIpCamera();
        existingCameras.add(targetCam);
      }

      targetCam.setOrdinalNumber(incomingCam.getOrdinalNumber());
      targetCam.setIpAddress(incomingCam.getIpAddress());
      targetCam.setUsername(incomingCam.getUsername());
      targetCam.setPassword(incomingCam.getPassword());
      targetCam.setStreamPort(incomingCam.getStreamPort());
      targetCam.setStreamUri(incomingCam.getStreamUri());
      targetCam.setDeviceType(incomingCam.getDeviceType());

      /**
       * Finally, remove incomingCam from the existing map so at the end, we only need to remove the
       * ones that weren't in the incoming cameras.
       */
      existingMap.remove(key);
    }

    // Whatever is still in the map had no incoming match.
    existingCameras.removeAll(existingMap.values());
  }

  /**
   * Copies each field one to one, with the DTO's address and userName filling ipAddress and
   * username.
   */
  public static VehicleNetworkProfileIpCamera getIpCameraFromAdto(
      VehicleNetworkProfileIpCameraAdto adto) {
    VehicleNetworkProfileIpCamera ipCamera = new VehicleNetworkProfileIpCamera();
    ipCamera.setOrdinalNumber(adto.ordinalNumber);
    ipCamera.setDeviceType(adto.deviceType);
    ipCamera.setIpAddress(adto.address);
    ipCamera.setUsername(adto.userName);
    ipCamera.setPassword(adto.password);
    ipCamera.setStreamPort(adto.streamPort);
    ipCamera.setStreamUri(adto.streamUri);
    return ipCamera;
  }
}
