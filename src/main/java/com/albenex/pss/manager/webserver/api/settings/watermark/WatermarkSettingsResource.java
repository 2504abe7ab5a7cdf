/*
 * Root REST resource at /settings whose locators hand the /playback-watermark and /watermark paths
 * to sub-resources. Each locator asks the DependencyResolver for an instance on every call instead
 * of keeping one in a field, which suits the request-scoped sub-resources.
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.webserver.api.PssRootResource;
import com.albenex.pss.util.DependencyResolver;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * REST root resource for watermark settings.
 * <p>
 * Delegates to the playback watermark settings and watermark preview sub-resources.
 * </p>
 */
@Controller
@Path("/settings")
public class WatermarkSettingsResource extends PssRootResource {

  private final DependencyResolver dependencyResolver;

  public WatermarkSettingsResource(DependencyResolver dependencyResolver) {
    this.dependencyResolver = dependencyResolver;
  }

  @Path("/playback-watermark")
  public PlaybackWatermarkResource getPlaybackWatermarkResource() {
    return dependencyResolver.getInstanceOf(PlaybackWatermarkResource.class);
  }

  @Path("/watermark")
  public WatermarkPreviewResource getWatermarkPreviewResource() {
    return dependencyResolver.getInstanceOf(WatermarkPreviewResource.class);
  }
}
