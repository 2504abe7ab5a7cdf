/*
 * Routes /recordings/{recordingId} to a RecordingResource that the injected factory creates per
 * request from the resource context and the parsed UUID. The class declares no HTTP methods of its
 * own and only dispatches. Access is gated by the listed video-access permissions.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.UUID;

import org.springframework.stereotype.Controller;

@Path("/recordings")
@Controller
@PssPermissionRequired ({
	PssPermission.VIDEO_ACCESS_ALL,
	PssPermission.VIDEO_ACCESS_OWNED,
	PssPermission.VIDEO_ACCESS_SHARED,
	PssPermission.VIDEO_ACCESS_SUPERVISED,
	PssPermission.VIDEO_ACCESS_DELETED_ALL,
	PssPermission.VIDEO_ACCESS_DELETED_OWNED,
	PssPermission.VIDEO_ACCESS_DELETED_SHARED,
	PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED,
})
public class RecordingsResource extends PssRootResource {
	private final RecordingResourceFactory recordingResourceFactory;

	// The factory is the only dependency, and it is stored for use by the locator below.
	private RecordingsResource (
		final RecordingResourceFactory recordingResourceFactory
	) {
		this.recordingResourceFactory = recordingResourceFactory;
	}

	// A path segment that is not a valid UUID fails JAX-RS parameter conversion before the factory
	// is called.
	@Path("/{recordingId}")
	public RecordingResource getRecordingResource (
		@PathParam("recordingId") final UUID recordingId
	) {
		return recordingResourceFactory.create(
			getResourceContext(), recordingId
		);
	}
}
