package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrAcknowledgmentAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * The API an edge NVR (with a VIDEO_EDGE_NVR key) fetches recordings through: the next batch of
 * recordings for it, numbered by sequence (VideoEdgeNvrLogic.createNvrFilesForNewVideos), and
 * the acknowledgement of what it transferred or failed to. A listed file is an NvrFileAdto; the
 * NVR then plays or downloads each video through the videos API by its id.
 */
@Controller
@Path("/video-edge-nvr")
@PssPermissionRequired(PssPermission.VIDEO_EDGE_NVR)
public class VideoEdgeNvrResource extends PssRootResource {

	public static class NvrFileAdto {
		public Long sequenceNumber;
		public long videoId;
		public String urn;
		public Long deviceId;
		public Date startTime;
		public Date endTime;

		NvrFileAdto(VideoEdgeNvrFile file) {
			VideoFile video = file.getVideoFile();
			sequenceNumber = file.getSequenceNumber();
			videoId = video.getId();
			urn = video.getUrn();
			deviceId = video.getDevice() == null ? null : video.getDevice().getId();
			startTime = video.getStartTimeStamp();
			endTime = video.getEndTimeStamp();
		}
	}

	/**
	 * The NVR's next files from sequence number start (up to end when given), for the devices with
	 * the given ids (all devices when none is given).
	 */
	@GET
	@Path("{nvrId}/files")
	public List<NvrFileAdto> getFiles(@PathParam("nvrId") String nvrId, @QueryParam("start") Long start,
			@QueryParam("end") Long end, @QueryParam("deviceId") List<Long> deviceIds) {
		List<Device> devices = null;
		List<NvrFileAdto> adtos = new ArrayList<>();
		// joinable: the logic opens its own outer context inside this one
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			if (deviceIds != null && !deviceIds.isEmpty()) {
				devices = new ArrayList<>();
				for (Long deviceId : deviceIds) {
					Device device = deviceId == null ? null : ctxt.db.devices.get(deviceId);
					if (device == null) {
						throw new WebApplicationException(Response.Status.BAD_REQUEST);
					}
					devices.add(device);
				}
			}
			for (VideoEdgeNvrFile file : getLogic().videoEdgeNvrLogic().createNvrFilesForNewVideos(nvrId, devices, start, end, getLogic())) {
				adtos.add(new NvrFileAdto(file));
			}
			ctxt.commit();
		}
		return adtos;
	}

	@POST
	@Path("{nvrId}/acknowledge")
	public void acknowledge(@PathParam("nvrId") String nvrId, VideoEdgeNvrAcknowledgmentAdto adto) {
		if (adto == null) {
			throw noData();
		}
		VideoEdgeNvr nvr;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			nvr = ctxt.db.videoEdgeNvrs.findByNvrId(nvrId);
		}
		if (nvr == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		getLogic().videoEdgeNvrLogic().acknowledgeTransfer(nvr, adto);
	}
}
