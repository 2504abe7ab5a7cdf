package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.logic.device.DevagentConfigurationHolder;
import com.albenex.pss.manager.logic.device.pss2.Pss2WifiSettingsWriter;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@PssPermissionRequired(PssPermission.STREAMING_SERVER_VIEW)
public class StreamingServerSettingsResource extends PssSubResource
{
  public StreamingServerSettingsResource(PssResourceContext resourceContext)
  {
    super(resourceContext);
  }

  @GET
  @PssPermissionRequired({PssPermission.STREAMING_SERVER_VIEW, PssPermission.WIFI_PROFILES_VIEW})
  public DevagentConfigurationSettingsAdto getStreamingServerConfig()
  {
    // Computed outside the lambda; a caller with view but no edit permission gets a read-only
    // view. The third argument tells the client whether export is licensed.
    boolean readOnly = !hasPermission(PssPermission.STREAMING_SERVER_EDIT);
    // The DTO is built from the settings s that SettingsResource.withLocked supplies.
    return SettingsResource.withLocked(this,
                      s -> new DevagentConfigurationSettingsAdto(s,
                                                                 readOnly,
                                                                 PssOptionalFeature.hasStreamingServerExport()));
  }

  @DELETE
  @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
  public void deleteStreamingServerConfig()
  {
    // The lock is released by try-with-resources even if updateSettings throws; storing null
    // removes the configuration.
    try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate())
    {
      Settings set = lockedSettings.getNew();
      set.setStreamingServerConfig(null);

      getLogic().settingsLogic().updateSettings(lockedSettings,
                                                getAuditSession());
    }
  }

  @POST
  @Path("/import")
  @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
  public DevagentConfigurationSettingsAdto updateStreamingServerConfig(DevagentConfigurationAdto config)
  {
    // Rejected only when the body is missing or hostname, apiKey and apiSecret are all empty; e.g.
    // a body with just a hostname is accepted, and port or SSL are not checked.
    if (config == null ||
        (StringUtil.isEmpty(config.hostname) && StringUtil.isEmpty(config.apiKey) && StringUtil.isEmpty(config.apiSecret)))
      throw new PssWebApplicationException("errorStreamingServerConfigImport");

    saveStreamingServerConfig(config);

    // Re-reads the settings so the response shows what was saved.
    return getStreamingServerConfig();
  }

  @GET
  @Path("/export")
  @Produces("application/octet-stream")
  @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
  public Response downloadStreamingServerConfig()
  {
    // The licence is checked before generation, so an unlicensed call creates no API key; it fails
    // with 401 naming the feature.
    if (!PssOptionalFeature.hasStreamingServerExport())
      throw new PssWebApplicationException(Response.Status.UNAUTHORIZED,
                                  "errorNoLicence",
                                  PssOptionalFeature.STREAMING_SERVER_EXPORT);

    DevagentConfigurationHolder configHolder = generateLocalStreamingServerConfiguration();

    // Serialises the six-field ADTO, not the full devagent configuration.
    String json = MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(convertToAdto(configHolder.config));

    // A new SimpleDateFormat per call, as that class is not thread-safe; the name holds hours,
    // minutes and seconds, then day, month and four-digit year.
    DateFormat fileNameDateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
    Date date = new Date();
    String fileName = "streaming-server-" + fileNameDateFormat.format(date) + ".json";

    // The download is audited under the streaming server export template.
    return createFileDownloadResponse(json, fileName, AuditTemplateType.STREAMING_SERVER_CONFIG_EXPORT);
  }

  @POST
  @Path("/stream-to-sites")
  @PssPermissionRequired(PssPermission.STREAMING_SERVER_EDIT)
  public DevagentConfigurationSettingsAdto configureStreamToSite()
  {
    // Each call generates a new API key and overwrites any stored configuration with one pointing
    // at this server.
    DevagentConfigurationHolder configHolder = generateLocalStreamingServerConfiguration();
    saveStreamingServerConfig(convertToAdto(configHolder.config));

    return getStreamingServerConfig();
  }

  private DevagentConfigurationHolder generateLocalStreamingServerConfiguration()
  {
    WebServerConfig webServerConfig = getLogic().getSettings()
                                                .vdsSettings()
                                                .getWebServerConfig();
    PublicAddressConfig publicAddressConfig = webServerConfig.getDevicePublicAddress();
    // A missing public address config is treated as an empty host, which then fails the check
    // below.
    String webserverPublicHost = publicAddressConfig == null
                                 ? ""
                                 : publicAddressConfig.parse().host;

    if (StringUtil.isEmpty(webserverPublicHost) ||
        StringUtil.areEqual(webserverPublicHost, "localhost") ||
        StringUtil.areEqual(webserverPublicHost, "127.0.0.1"))
    {
      throw new PssWebApplicationException("errorStreamingServerExportNoPublicAddress");
    }

    ApiKey apiKey = getLogic().deviceLogic().createStreamingServerApiKey();
    // The configuration is built without a key; the newly created key is attached on the next
    // statement.
    DevagentConfigurationHolder config =
        Pss2WifiSettingsWriter.getDevAgentConfigWithoutApiKey(DeviceConfigUtil.devAgentNetworkToConfig(getLogic()),
                                                              false);

    config.config.setApiKey(DeviceConfigUtil.apiKeyToConfig(apiKey));

    return config;
  }

  private void saveStreamingServerConfig(DevagentConfigurationAdto streamingConfig)
  {
    try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate())
    {
      Settings set = lockedSettings.getNew();
      set.setStreamingServerConfig(streamingConfig);

      getLogic().settingsLogic().updateSettings(lockedSettings,
                                                getAuditSession());
    }
  }

  /**
   * Copies host, port, basestation id, SSL flag, key and secret; nothing else from the
   * configuration is carried over.
   */
  private static DevagentConfigurationAdto convertToAdto(DevagentConfiguration config)
  {
    DevagentConfigurationAdto adto = new DevagentConfigurationAdto();

    adto.hostname = config.getServerHost();
    adto.port = config.getServerPort();
    adto.basestationId = config.getBasestationId();
    adto.useSsl = config.getUseSsl();
    adto.apiKey = config.getApiKey();
    adto.apiSecret = config.getApiSecret();

    return adto;
  }
}
