package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.mediaserver.watermark.WatermarkContextBuilderImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkPreviewImageProviderImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkPreviewRendererImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilderImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkService;
import com.albenex.pss.mediaserver.watermark.WatermarkServiceImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkTextProcessor;
import com.albenex.pss.mediaserver.watermark.WatermarkTextProcessorFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Configuration class for watermark-related dependencies.
 *
 * <p>This class provides beans needed for watermark operations, including
 * watermark provider factories and watermark service/renderer implementations.</p>
 *
 */
@Configuration
public class WatermarkDependenciesConfiguration {

  private final CodecManager codecManager;
  private final PssVisit pssVisit;

  /**
   * Constructs a new WatermarkDependenciesConfiguration with the required dependencies.
   *
   * @param codecManager Codec manager for image encoding/decoding operations
   * @param pssVisit     Current visit/session context
   */
  public WatermarkDependenciesConfiguration(CodecManager codecManager, PssVisit pssVisit) {
    this.codecManager = codecManager;
    this.pssVisit = pssVisit;
  }

  /**
   * Provides a factory for creating watermark providers from configurations.
   *
   * @return A WatermarkProviderFactory instance
   */
  @Bean
  public WatermarkProviderFactory watermarkProviderFactory() {
    return new WatermarkProviderFactory();
  }

  /**
   * Provides a request-scoped watermark service for generating watermark previews.
   *
   * @param request The current HTTP servlet request
   * @return A WatermarkService implementation
   */
  @Bean
  @RequestScope
  public WatermarkService watermarkService(HttpServletRequest request) {
    // The flag is read from the raw request. A missing or non-"true" value parses as false and
    // gives the non-export context.
    boolean isExport = Boolean.parseBoolean(request.getParameter("isExport"));

    WatermarkContext ctx;
    if (isExport) {
      // Export previews get a newly generated signature on each request, along with the visitor's
      // username and two empty fields, so the preview text matches what an export would render.
      String signature = ExportJob.generateSignature();
      WatermarkContext baseContext = new WatermarkContext(pssVisit.getUsername(), "", "", signature);
      ctx = new WatermarkContextBuilderImpl()
          .build(baseContext, pssVisit);
    } else {
      ctx = new WatermarkContextBuilderImpl()
          .build(pssVisit);
    }

    // The text processor is built from the per-request context, so the resolved watermark text is
    // tied to the current visit and is not shared between requests.
    WatermarkTextProcessor watermarkTextProcessor = new WatermarkTextProcessorFactory()
        .create(ctx);

    WatermarkRedactionBuilderImpl watermarkRedactor =
        new WatermarkRedactionBuilderImpl(watermarkTextProcessor);

    // A new service and renderer are created for each request, because the redactor holds
    // request-specific context. The codec manager is the only shared part.
    return new WatermarkServiceImpl(
        new WatermarkPreviewImageProviderImpl(),
        new WatermarkPreviewRendererImpl(watermarkRedactor, codecManager));
  }
}
