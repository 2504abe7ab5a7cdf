/*
 * Renders a JPEG preview of a watermark profile sent in the POST body. The factory turns the
 * profile config into a provider, the request-scoped WatermarkService draws that provider's
 * watermarks, and the resulting bytes are streamed back as an attachment with a file-download
 * cookie. The class is guarded by the playback-policy and incident-export view permissions.
 * Failures are logged and rethrown as web errors keyed "errorWatermarkPreview".
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.WebApplicationExceptionBuilder;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkProvider;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkService;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.context.annotation.RequestScope;

@Controller
@RequestScope
@PssPermissionRequired({
    PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW,
    PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW
})
public class WatermarkPreviewResource {

  private static final Log LOG = Log.makeLog();
  private final HttpServletRequest request;
  private final WebApplicationExceptionBuilder exceptionBuilder;
  private final WatermarkProviderFactory watermarkProviderFactory;
  private final WatermarkService watermarkService;

  // Used when the maxDimension query parameter is absent.
  private static final int DEFAULT_MAX_DIMENSION = 640;
  private static final PlayQuality DEFAULT_PLAY_QUALITY = PlayQuality.STANDARD;

  public WatermarkPreviewResource(
      HttpServletRequest request,
      WebApplicationExceptionBuilder exceptionBuilder,
      WatermarkProviderFactory watermarkProviderFactory,
      WatermarkService watermarkService) {
    this.request = request;
    this.exceptionBuilder = exceptionBuilder;
    this.watermarkProviderFactory = watermarkProviderFactory;
    this.watermarkService = watermarkService;
  }

  @POST
  @Path("/preview")
  @Produces("image/jpeg")
  public Response generatePreview(
      WatermarkProfileConfig config,
      @QueryParam("maxDimension") Integer maxDimension,
      @QueryParam("quality") Integer quality,
      @QueryParam("isExport") Boolean isExport) {
    try {
      WatermarkProvider watermarkProvider = watermarkProviderFactory.create(config);

      List<Watermark> watermarks = watermarkProvider.getWatermarks();

      // Absent query parameters fall back to the defaults. A supplied quality goes through
      // toPlayQuality, so an out-of-range value becomes INVALID here instead of causing an error.
      byte[] image = watermarkService.getPreviewImage(watermarks,
          maxDimension != null ? maxDimension : DEFAULT_MAX_DIMENSION,
          quality != null ? toPlayQuality(quality) : DEFAULT_PLAY_QUALITY);

      // The image is fully rendered before the response is built, so the stream only copies
      // finished bytes, and rendering errors are caught below instead of surfacing partway through
      // the response.
      StreamingOutput stream = outputStream -> outputStream.write(image);

      // The Set-Cookie header carries a file-download cookie, and request.isSecure() is passed to
      // the cookie builder along with the request.
      return Response.ok(stream)
          .type("image/jpeg")
          .header(HttpHeaders.CONTENT_DISPOSITION,
              FileUtil.filenameAsCDAttachment("watermark_preview.jpg"))
          .header(HttpHeaders.SET_COOKIE,
              HttpUtil.createFileDownloadCookie(request, true, request.isSecure()))
          .build();
    } catch (InterruptedException e) {
      String message = "Generating watermark preview has been interrupted";
      LOG.error(message);
      // Restores the interrupt flag that catching InterruptedException cleared, so code further up
      // the stack can still see the interruption.
      Thread.currentThread().interrupt();
      throw exceptionBuilder.build("errorWatermarkPreview", message);
    } catch (PssWebApplicationException e) {
      // PssWebApplicationException is already a web error, so it is rethrown unchanged rather than
      // wrapped, and this catch must stay ahead of the generic Exception catch.
      LOG.error(e, "Unable to retrieve watermark preview image: " + e.getMessage());
      throw e;
    } catch (Exception e) {
      LOG.error(e, "Unable to retrieve watermark preview image: " + e.getMessage());
      // Any other failure becomes a web error carrying the original exception message.
      throw exceptionBuilder.build("errorWatermarkPreview", e.getMessage());
    }
  }

  // Maps the requested quality value onto PlayQuality by ordinal offset; out-of-range values yield INVALID.
  private PlayQuality toPlayQuality(int quality) {
    // The index is offset by one. Quality 0 gives index 1 and quality 2 gives index 3, provided
    // each is below values().length. Quality -1 gives index 0, which the index > 0 check rejects,
    // so it maps to INVALID.
    int index = quality + 1;
    return index > 0 && index < PlayQuality.values().length
        ? PlayQuality.values()[index]
        : PlayQuality.INVALID;
  }
}
