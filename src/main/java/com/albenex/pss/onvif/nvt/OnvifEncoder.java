/*
 * Runs one ONVIF video-transmitter endpoint set for a single encoder configuration. start builds
 * one profile per configured output IP, puts a root-path redirect handler on the embedded Jetty
 * engine, creates the shared interceptors and namespace map, then publishes each CXF JAX-WS
 * service under the listen base address. Service implementations call back into the instance to
 * resolve a profile from the incoming request, build RTSP and subscription URLs and fetch
 * capability objects. Media requests are throttled through one bounded queue shared by an incoming
 * and an outgoing interceptor. stopServices undoes start: it destroys the servers, clears the
 * dependencies, neutralises and shuts down Jetty, then shuts down the CXF bus.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.onvif.OnvifConfigDto;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.onvif.topics.DeviceSourceTopic;
import com.albenex.pss.onvif.topics.VideoSourceTopic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.spi.Provider;
import jakarta.xml.ws.wsaddressing.W3CEndpointReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.DestinationFactoryManager;
import org.apache.cxf.transport.http.HTTPTransportFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.Callback;
import org.onvif.ver10.device.wsdl.DeviceServiceCapabilities;
import org.onvif.ver10.device.wsdl.NetworkCapabilities;
import org.onvif.ver10.device.wsdl.SecurityCapabilities;
import org.onvif.ver10.device.wsdl.SystemCapabilities;
import org.onvif.ver10.media.wsdl.ProfileCapabilities;
import org.onvif.ver10.media.wsdl.StreamingCapabilities;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver20.media.wsdl.Capabilities2;
import org.onvif.ver20.media.wsdl.MediaProfile;

/**
 * Holds the per-encoder state that the ONVIF service port implementations query while handling
 * requests; most address, codec and stream-config lookups are delegated to the OnvifLogic
 * instance.
 */
public class OnvifEncoder
{

    private static final Log LOG = Log.makeLog();

    /**
     * Supplies the port implementations, init settings, public and listen addresses, RTSP stream
     * configs and the event subscription registry.
     */
    private final OnvifLogic service;
    private final int httpPort;
    /**
     * Source of the identifier, display name, RTSP outputs, output IPs and outputsPerIp, which
     * caps the profile and source counts reported in the capability objects.
     */
    private final OnvifConfigDto.OnvifEncoderConfigDto config;
    /**
     * These interceptors and the namespace map below are created by createServiceDependencies and
     * must be set before startService adds them to an endpoint.
     */
    private InboundHeaderInterceptor inboundHeaderInterceptor = null;
    private OutboundErrorHandlerInterceptor outboundErrorHandlerInterceptor = null;
    private OutboundXmlHackInterceptor outboundXmlHackInterceptor = null;
    /**
     * Maps each SOAP prefix to its namespace URI; every endpoint receives it as "soap.env.ns.map"
     * so responses use these prefixes.
     */
    private Map<String, String> namespacePrefixMap = null;
    private ThrottledServiceIncomingInterceptor throttledServiceIncomingInterceptor = null;
    private ThrottledServiceOutgoingInterceptor throttledServiceOutgoingInterceptor = null;

    /**
     * Captured from the destination built in addRootRedirectHandler; stopServices uses it to
     * neutralise and shut down the server.
     */
    private JettyHTTPServerEngine jettyEngine = null;
    /**
     * Fetched lazily from BusFactory and cleared in stopServices, so a later start fetches the
     * default bus again.
     */
    private Bus cxfBus = null;
    /**
     * Keyed by output IP address in configuration order; getProfile relies on that order when it
     * falls back to the first entry.
     */
    private Map<String, OnvifEncoderProfile> profiles;
    /**
     * Built with a null IP and handed out by getProfile only when no profile is configured at all.
     */
    private OnvifEncoderProfile dummyProfile;
    private Server deviceService;
    private Server mediaService;
    private Server deviceIoService;
    private Server eventService;
    private Server pullPointSubscriptionService;
    private Server subscriptionManagerService;
    private Server searchService;
    private Server replayService;
    private Server recordingService;
    private Server media2Service;
    /**
     * Static, so every encoder instance shares the same handler objects; getSharedHandlers fills
     * it once under its own lock.
     */
    private static List<Handler> sharedHandlers = new ArrayList<Handler>();


    public OnvifEncoder(OnvifLogic service, int port, OnvifConfigDto.OnvifEncoderConfigDto config)
    {
        this.service = service;
        this.httpPort = port;
        this.config = config;
    }

    /**
     * The order of steps matters: profiles first, then the root handler (which sets the bus data
     * binding and captures the Jetty engine), then the interceptors, then the services that use
     * them. It returns true on completion; a failure in addRootRedirectHandler escapes as a
     * RuntimeException instead.
     */
    public boolean start()
    {
        LOG.info("Encoder[%s].start", getIdentifier());
        long startTime = System.currentTimeMillis();

        // A new map on each start, so profiles from an earlier start are not reused.
        profiles = new LinkedHashMap<String, OnvifEncoderProfile>();
        createProfiles();

        Map<String, Object> endpointProperties = null;
        // The discovery properties are built only when the init setting is on, and only the device
        // service receives them.
        if (service.getLogic().getInitSettings().getOnvifUseEndpointProperties())
        {
            endpointProperties = new HashMap<>();
            endpointProperties.put("ws-discovery-types", "{http://www.onvif.org/ver10/network/wsdl}NetworkVideoTransmitter");
            endpointProperties.put("ws-discovery-scopes", "onvif://www.onvif.org/type/video_encoder "
                    + "onvif://www.onvif.org/location/U.K. "
                    + "onvif://www.onvif.org/hardware/" + getHardware() + " "
                    + "onvif://www.onvif.org/name/" + getIdentifier().replace(" ", "-") + " "
                    + "onvif://www.onvif.org/Profile/Streaming "
                    + "onvif://www.onvif.org/Profile/G ");
        }

        if (cxfBus == null)
        {
            // Get the default bus.
            cxfBus = BusFactory.getDefaultBus();
        }

        // Runs before any service is created, so the bus already carries the custom data binding
        // property when startService builds the servers.
        addRootRedirectHandler(getListenBaseAddress(), service.getWebAppUrl());

        // Create reused shared objects
        createServiceDependencies();

        // Each service listens at the listen base address plus the name given here;
        // getPublicServicePath builds the matching public URL from the same name.
        pullPointSubscriptionService = startService("pull_point_subscription_service", service.getPullPointSubscriptionPort(), null);
        deviceService = startService("device_service", service.getDevicePort(), endpointProperties);
        mediaService = startService("device_media_service", service.getMediaPort(), null);
        deviceIoService = startService("device_io_service", service.getDeviceIoPort(), null);
        eventService = startService("device_event_service", service.getEventPort(), null);
        searchService = startService("search_service", service.getSearchPort(), null);
        replayService = startService("replay_service", service.getReplayPort(), null);
        recordingService = startService("recording_service", service.getRecordingPort(), null);

        // When media2 is off the field stays null, and stopServices skips null servers.
        if (service.getLogic().getInitSettings().getOnvifUseMedia2())
            media2Service = startService("media2_service", service.getMedia2Port(), null);

        LOG.info("Encoder[%s].start complete in %sms.", getIdentifier(), (System.currentTimeMillis() - startTime));
        return true;
    }

    private void createProfiles()
    {
        // The dummy profile has no IP, so it only fills in when a request matches no configured
        // address.
        dummyProfile = OnvifEncoderProfile.create(this, null);
        // If two output IPs share an address, the later profile replaces the earlier one, and the
        // entry keeps the position of the first insertion.
        config.rtspOutputIps.forEach(ip -> profiles.put(ip.getAddress(), OnvifEncoderProfile.create(this, ip)));
    }

    void createServiceDependencies()
    {
        inboundHeaderInterceptor = new InboundHeaderInterceptor();
        outboundErrorHandlerInterceptor = new OutboundErrorHandlerInterceptor();
        outboundXmlHackInterceptor = new OutboundXmlHackInterceptor();

        // The capacity is the maximum number of concurrent media requests; each in-flight request
        // holds one element. ArrayBlockingQueue rejects a capacity below 1 with
        // IllegalArgumentException, so the setting must be positive.
        ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(
                service.getLogic().getInitSettings().getOnvifMediaPortMaxRequests());
        // Both interceptors get the same queue, so the incoming side takes a slot and the outgoing
        // side frees it.
        throttledServiceIncomingInterceptor = new ThrottledServiceIncomingInterceptor(queue);
        throttledServiceOutgoingInterceptor = new ThrottledServiceOutgoingInterceptor(queue);

        String[][] prefixes = new String[][]
                {
                        { "wsa", "http://www.w3.org/2005/08/addressing" },
                        { "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope" },
                        { "xm", "http://www.w3.org/2005/05/xmlmime" },
                        { "xop", "http://www.w3.org/2004/08/xop/include" },
                        { "xsd", "http://www.w3.org/2001/XMLSchema" },
                        { "xsi", "http://www.w3.org/2001/XMLSchema-instance" },
                        { "wsnt", "http://docs.oasis-open.org/wsn/b-2" },
                        { "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" },
                        { "tds", "http://www.onvif.org/ver10/device/wsdl" },
                        { "tev", "http://www.onvif.org/ver10/events/wsdl" },
                        { "ter", "http://www.onvif.org/ver10/error" },
                        { "tns1", "http://www.onvif.org/ver10/topics" },
                        { "trt", "http://www.onvif.org/ver10/media/wsdl" },
                        { "tt", "http://www.onvif.org/ver10/schema" },
                        { "tse", "http://www.onvif.org/ver10/search/wsdl" },
                        { "trc", "http://www.onvif.org/ver10/recording/wsdl" },
                        { "trp", "http://www.onvif.org/ver10/replay/wsdl" },
                        { "tr2", "http://www.onvif.org/ver20/media/wsdl" },
                        { "tnsaxis", "http://www.axis.com/2009/event/topics" }
                };

        namespacePrefixMap = new HashMap<String, String>();
        // Each pair is checked twice: first for a namespace URI already mapped under another
        // prefix, then for a prefix already in use. Either case throws Error and aborts startup.
        for (String[] prefPair : prefixes)
        {
            if (namespacePrefixMap.values().contains(prefPair[1]))
                throw new Error("Duplicate namespace path: " + prefPair[1]);

            if (namespacePrefixMap.put(prefPair[0], prefPair[1]) != null)
                throw new Error("Duplicate namespace prefix: " + prefPair[0]);
        }
    }

    /**
     * Only the header, error and XML interceptors and the prefix map are cleared; the throttle
     * interceptors and their queue stay referenced until the next createServiceDependencies
     * replaces them.
     */
    private void deleteServiceDependencies()
    {
        inboundHeaderInterceptor = null;
        outboundErrorHandlerInterceptor = null;
        outboundXmlHackInterceptor = null;
        namespacePrefixMap = null;
    }

    /**
     * Gets the Jetty engine by asking the bus's HTTP transport factory for a destination at the
     * server root, then appends a handler to that engine that redirects bare root requests to the
     * web application.
     */
    void addRootRedirectHandler(String onvifServerRoot, String webAppRoot)
    {
        try
        {
            EndpointInfo endpointInfo = new EndpointInfo();
            endpointInfo.setAddress(onvifServerRoot);

            if (cxfBus == null)
            {
                // Get the default bus.
                cxfBus = BusFactory.getDefaultBus();
            }
            // Use the custom JAXB data binding on this bus
            cxfBus.setProperty(DataBinding.class.getName(), MyJaxBDataBinding.class);

            DestinationFactoryManager dfm = cxfBus.getExtension(DestinationFactoryManager.class);
            HTTPTransportFactory df = (HTTPTransportFactory) dfm.getDestinationFactoryForUri(onvifServerRoot);

            // Any destination already registered at the root path is removed first, so
            // getDestination registers a new one for this EndpointInfo.
            if (df.getRegistry().getDestinationForPath(endpointInfo.getAddress()) != null)
            {
                df.getRegistry().removeDestination(endpointInfo.getAddress());
            }

            JettyHTTPDestination destination = (JettyHTTPDestination) df.getDestination(endpointInfo, cxfBus);
            jettyEngine = (JettyHTTPServerEngine) destination.getEngine();
            List<org.eclipse.jetty.server.Handler> handlers = jettyEngine.getHandlers();
            // The engine may not have a handler list yet; a new list is installed so the redirect
            // handler has somewhere to go.
            if ( handlers == null)
            {
                jettyEngine.setHandlers( handlers = new ArrayList<>() );
            }

            handlers.add( new org.eclipse.jetty.server.Handler.Abstract()
            {
                @Override
                public boolean handle(Request request,
                                      Response response,
                                      Callback callback)
                {
                    String target = request.getHttpURI().getPath();
                    // Only an empty path or "/" is redirected; any other path returns false so the
                    // remaining handlers, including the CXF services, handle it.
                    if ( "".equals( target ) || "/".equals( target ) )
                    {
                        Response.sendRedirect( request, response, callback, webAppRoot);
                        return true;
                    }
                    return false;
                }
            });
        }
        catch (Throwable t)
        {
            // Any failure, including a cast or lookup error, is wrapped so start stops before any
            // service is created.
            throw new RuntimeException("Error adding Root Handler", t);
        }
    }

    /**
     * Event subscriptions are cancelled first, then each server is destroyed in its own try block,
     * so one failing server is logged and the rest are still destroyed.
     */
    public void stopServices()
    {
        service.subs().cancelEventSubscriptions();
        for (Server server : new Server[] { deviceService, mediaService, deviceIoService, eventService, pullPointSubscriptionService, subscriptionManagerService, searchService, replayService, recordingService, media2Service })
            if (server != null)
            {
                try
                {
                    server.destroy();
                    server = null;
                } catch (Throwable t)
                {
                    LOG.error(t, "Error stopping service");
                }
            }

        deleteServiceDependencies();

        if (jettyEngine != null)
        {
            // The context handlers are swapped for no-op handlers before shutdown, then the
            // engine's handler list is emptied so the redirect handler added in
            // addRootRedirectHandler is dropped.
            injectFakeHandler();
            jettyEngine.shutdown();
            jettyEngine.setHandlers(new ArrayList<org.eclipse.jetty.server.Handler>());
            jettyEngine = null;
        }

        if (cxfBus != null)
        {
            try
            {
                // Passing true asks CXF to wait for the bus shutdown to finish; errors are logged
                // rather than thrown.
                cxfBus.shutdown(true);
            } catch (Throwable t)
            {
                LOG.error(t, "Error stopping CXF bus");

            } finally
            {
                // Cleared in finally, so even after a failed shutdown the next start fetches the
                // default bus again.
                cxfBus = null;
            }
        }
    }

    /**
     * Replaces the handlers of every context handler collection on the jetty server
     * with a dummy handler that always returns true, so the server can be cleared on shutdown.
     */
    private void injectFakeHandler()
    {
        org.eclipse.jetty.server.Handler.Sequence handlerCollection =
                (jettyEngine != null && jettyEngine.getServer() != null) ? (org.eclipse.jetty.server.Handler.Sequence) jettyEngine.getServer().getHandler() :
                new org.eclipse.jetty.server.Handler.Sequence(); // default to empty sequence if engine or server is null

        // Only direct children that are ContextHandlerCollection instances are changed. Each one
        // gets a single handler that claims every request by returning true without writing a
        // response.
        for (org.eclipse.jetty.server.Handler handler : handlerCollection.getHandlers())
        {
            if (handler instanceof ContextHandlerCollection contextHandlerCollection)
            {
                org.eclipse.jetty.server.Handler fakeHandler = new org.eclipse.jetty.server.Handler.Abstract()
                {
                    @Override
                    public boolean handle(Request request, Response response, Callback callback) throws Exception
                    {
                        return true;
                    }
                };

                contextHandlerCollection.setHandlers(fakeHandler);
            }
        }
    }

    /**
     * Returns the config array itself, so callers see and share the same array.
     */
    public int[] getRtspOutputs()
    {
        return config.rtspOutputs;
    }

    /**
     * Same result as getProfile for the same request.
     */
    public OnvifEncoderProfile getMappedProfile(HttpServletRequest request)
    {
        return getProfile(request);
    }

    public OnvifEncoderProfile getProfile(HttpServletRequest request)
    {
        OnvifEncoderProfile profile = null;
        if (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN)
        {

            Matcher matcher = service.getGroupPattern().matcher(request.getServerName());
            if (matcher.find())
            {
                profile = profiles.get(matcher.group(1));
            }
        }

        if (profile == null)
        {
            profile = profiles.get(request.getLocalAddr());
            if (profile == null)
            {
                // The warning is logged only when no profiles exist at all; otherwise an unmatched
                // address silently gets the first profile.
                if (!profiles.isEmpty())
                {
                    return profiles.values().iterator().next();
                }
                LOG.warn("Requested address %s / %s not configured...", request.getServerName(), request.getLocalAddr());
                profile = dummyProfile;
            }
        }
        return profile;
    }

    public int getHttpPort()
    {
        return httpPort;
    }

    public String getDisplayName()
    {
        return config.displayName;
    }

    public String getIdentifier()
    {
        return config.identifier;
    }

    public int getOutputsPerIp()
    {
        return config.outputsPerIp;
    }

    public String getPublicIpAddress()
    {
        return service.getPublicIpAddress();
    }

    public String getPublicHost()
    {
        return service.getPublicHost();
    }

    public int getRtspPort()
    {
        return service.getRtspPort();
    }

    public String getHardware()
    {
        return Brand.getManagerName();
    }

    public String getListenBaseAddress()
    {
        return service.getListenBaseAddress(getHttpPort());
    }

    public String getPublicBaseAddress()
    {
        return service.getPublicBaseAddress(getHttpPort());
    }

    public String getPublicBaseAddress(final OnvifEncoderProfile profile,
                                       final HttpServletRequest request)
    {
        return service.getPublicBaseAddress(getHttpPort(), profile, request);
    }

    public String getRtspAddress(int rtspOutput, AudioEncoding audioEncoding, VideoEncoding videoEncoding, OnvifEncoderProfile profile, HttpServletRequest request)
    {
        return buildRtspBase("output", profile, request)
                + codecSuffix(audioEncoding, videoEncoding)
                + "/" + rtspOutput;
    }

    /**
     * Replay URLs carry no codec suffix, only the base "onvif-replay" path and the output number.
     */
    public String getRtspReplayAddress(int rtspOutput, OnvifEncoderProfile profile, HttpServletRequest request)
    {
        return buildRtspBase("onvif-replay", profile, request) + "/" + rtspOutput;
    }

    /**
     * The user name is encoded as a single path segment, so a name with spaces or slashes stays
     * within one segment; a null user leaves the URL ending in "/".
     */
    public String getRtspOperatorAddress(String user, AudioEncoding audioEncoding, VideoEncoding videoEncoding, OnvifEncoderProfile profile, HttpServletRequest request)
    {
        return buildRtspBase("operator", profile, request)
                + codecSuffix(audioEncoding, videoEncoding)
                + "/" + encodeRtspPathSegment(user);
    }

    public String getRtspDeviceAddress(String did, AudioEncoding audioEncoding, VideoEncoding videoEncoding, OnvifEncoderProfile profile, HttpServletRequest request)
    {
        return buildRtspBase("devices", profile, request)
                + codecSuffix(audioEncoding, videoEncoding)
                + "/" + encodeRtspPathSegment(did);
    }

    /**
     * In MULTI_DOMAIN mode the host is the name the client used for this request, so the request
     * must be non-null. Otherwise the host is the profile's public IP, so the profile must be
     * non-null.
     */
    private String buildRtspBase(String path, OnvifEncoderProfile profile, HttpServletRequest request)
    {
        String host = (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN) ? request.getServerName() : profile.getPublicIpAddress();
        return "rtsp://" + host + ":" + service.getRtspPort() + "/" + path;
    }

    /**
     * Only AAC audio and MPEG-4 video add a marker; G.711 and H.264 add nothing. AAC with MPEG-4
     * gives ".a-aac.v-mpeg4", and G.711 with H.264 gives "".
     */
    private String codecSuffix(AudioEncoding audioEncoding, VideoEncoding videoEncoding)
    {
        String suffix = "";
        if (audioEncoding == AudioEncoding.AAC)
            suffix += ".a-aac";
        if (videoEncoding == VideoEncoding.MPEG_4 )
            suffix += ".v-mpeg4";
        return suffix;
    }

    /**
     * Null becomes an empty segment. Any "+" in the encoded result is turned into "%20", so a
     * space that urlEncode writes as "+" ends up as "%20" in the RTSP path.
     */
    static String encodeRtspPathSegment(String segment)
    {
        if (segment == null) return "";
        return StringUtil.urlEncode(segment).replace("+", "%20");
    }

    /**
     * The service name is appended to the base address with no separator added, matching how
     * startService builds the listen address.
     */
    public String getPublicServicePath(String serviceName)
    {
        return getPublicBaseAddress() + serviceName;
    }

    public String getPublicServicePath(String serviceName, final OnvifEncoderProfile profile, HttpServletRequest request)
    {
        return getPublicBaseAddress(profile, request) + serviceName;
    }

    /**
     * The endpoint listens on the listen base address but publishes the public service path. The
     * caller's property map, if any, is modified in place to add the topic JAXB classes and the
     * namespace map. Interceptors are added after the server is created, so they rely on
     * createServiceDependencies having run first.
     */
    Server startService(String serviceName, Object servicePortImpl, Map<String, Object> endpointProperties)
    {
        String serviceAddress = getListenBaseAddress() + serviceName;
        LOG.info("Encoder[%s].startService(%s) listening on %s", getIdentifier(), serviceName, serviceAddress);
        long startTime = System.currentTimeMillis();

        if (endpointProperties == null)
            endpointProperties = new HashMap<>();
        endpointProperties.put("jaxb.additionalContextClasses", new Class[]{VideoSourceTopic.class, DeviceSourceTopic.class});
        endpointProperties.put("soap.env.ns.map", namespacePrefixMap);

        JaxWsServerFactoryBean svrFactory = new JaxWsServerFactoryBean();
        if (cxfBus != null)
        {
            svrFactory.setBus(cxfBus);
        }

        // getSharedHandlers returns a new list each time, but the handler objects in it are the
        // same for every endpoint and every encoder.
        svrFactory.addHandlers(getSharedHandlers());

        // The service class comes from the implementation's runtime class and, with
        // populate-from-class, the service model is built from that class's annotations.
        svrFactory.setServiceClass(servicePortImpl.getClass());
        svrFactory.setServiceBean(servicePortImpl);
        svrFactory.setProperties(endpointProperties);
        svrFactory.setAddress(serviceAddress);
        // Clients see the public address in the published endpoint, even when the server listens
        // on a different base address.
        svrFactory.setPublishedEndpointUrl(getPublicServicePath(serviceName));
        svrFactory.getServiceFactory().setPopulateFromClass(true);

        Server server = svrFactory.create();

        Endpoint endpoint = server.getEndpoint();
        endpoint.getInInterceptors().add(inboundHeaderInterceptor);

        // The skip-auth and WS-Security interceptors come from OnvifLogic and are added only when
        // it supplies them.
        if (service.getSkipAuthInInterceptor() != null)
            endpoint.getInInterceptors().add(service.getSkipAuthInInterceptor());

        if (service.getWsInInterceptor() != null)
        {
            endpoint.getInInterceptors().add(service.getWsInInterceptor());
        }

        endpoint.getOutFaultInterceptors().add(outboundErrorHandlerInterceptor);
        endpoint.getOutInterceptors().add(outboundXmlHackInterceptor);

        // Only the media service is throttled. The outgoing interceptor sits on both the normal
        // and the fault out chain, so a request that ends in a fault still frees its queue slot.
        if (StringUtil.areEqual("device_media_service", serviceName))
        {
            endpoint.getInInterceptors().add(throttledServiceIncomingInterceptor);
            endpoint.getOutInterceptors().add(throttledServiceOutgoingInterceptor);
            endpoint.getOutFaultInterceptors().add(throttledServiceOutgoingInterceptor);
        }

        if (service.getWsOutInterceptor() != null) {
            endpoint.getOutInterceptors().add(service.getWsOutInterceptor());
        }

        QName eName = endpoint.getEndpointInfo().getName();
        QName sName = endpoint.getEndpointInfo().getService().getName();

        LOG.info("Encoder[%s].startService %s / %s started in %sms", getIdentifier(), eName, sName, (System.currentTimeMillis() - startTime));
        return server;
    }

    public List<MediaProfile> getMedia2Profiles(List<String> type)
    {
        return service.getMedia2Profiles(type);
    }

    /**
     * Returns a URL only for RTSP and a token of the form "operator-<name>:<hash>" or
     * "device-<serial>:<hash>", where the hash must equal hashIdentifier for that user or device.
     * A token such as "device-ABC123" with no colon, an unknown prefix, an unknown user or device,
     * or a wrong hash all return null.
     */
    public String getMedia2StreamUri(String protocol,
                                     String profileToken,
                                     OnvifEncoderProfile onvifEncoderProfile,
                                     HttpServletRequest request)
    {
        if (!StringUtil.areEqual("RTSP", protocol))
        {
            return null; // other protocols are not supported
        }

        if (StringUtil.isEmpty(profileToken))
        {
            return null; // empty tokens not supported
        }

        // check for operators and devices (ie. not outputs)
        // profile tokens for operators and devices are prefixed with "operator-" or "device-"
        // and hold a hashed identifier after ':' which must match the user or device.
        String[] bits = profileToken.split(":");
        // Only the first two colon-separated parts are used; any further parts are ignored.
        if (bits.length < 2)
            return null;

        if (bits[0].startsWith("operator-"))
        {
            String name = bits[0].substring("operator-".length());
            if (StringUtil.isEmpty(name))
                return null;
            // The user is looked up by the name taken from the token, and the hash is then checked
            // against that user's id and username.
            PssUserOrGroup user = service.getLogic().userAndGroupLogic().findPssUser(name);
            if (user == null)
                return null;
            String identifier = service.getLogic().onvifLogic().hashIdentifier(user.getId(), user.getUsername());
            if (!StringUtil.areEqual(identifier, bits[1]))
                return null;
            // The codecs come from the global RTSP settings, not from a per-output stream config.
            VideoEncoding vid = getVideoEncoding(service.getLogic().getSettings().getRtspVideoCodec());
            AudioEncoding aud = getAudioEncoding(service.getLogic().getSettings().getRtspAudioCodec());
            return getRtspOperatorAddress(name, aud, vid, onvifEncoderProfile, request);
        }
        else if (bits[0].startsWith("device-"))
        {
            String serial = bits[0].substring("device-".length());
            if (StringUtil.isEmpty(serial))
                return null;
            List<DeviceController> devices = service.getLogic().deviceLogic().findControllersForSerial(serial);
            if (devices == null || devices.isEmpty())
                return null;
            // When several controllers share the serial, only the first one in the list is hashed
            // and checked.
            DeviceController device = devices.get(0);
            String identifier = service.getLogic().onvifLogic().hashIdentifier(device.getId(), device.getSerialNumber());
            if (!StringUtil.areEqual(identifier, bits[1]))
                return null;
            VideoEncoding vid = getVideoEncoding(service.getLogic().getSettings().getRtspVideoCodec());
            AudioEncoding aud = getAudioEncoding(service.getLogic().getSettings().getRtspAudioCodec());
            // The URL path uses the serial from the token, not the controller id.
            return getRtspDeviceAddress(serial, aud, vid, onvifEncoderProfile, request);
        }
        else
        {
            return null;
        }
    }

    /**
     * Runs in the RECEIVE phase, before the message body is read, so the corrected action in the
     * content-type header is the one used when the incoming request is handled.
     */
    private static class InboundHeaderInterceptor extends AbstractPhaseInterceptor<Message>
    {

        public InboundHeaderInterceptor()
        {
            super(Phase.RECEIVE);
        }

        /**
         * Rewrites known incorrect action URIs in the content-type header into the form
         * expected by the ONVIF service definitions.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message message) throws Fault
        {

            // A message with no header map, no content-type entry or a null first value passes
            // through unchanged; only the first content-type value is inspected.
            Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
            if (headers == null)
            {
                return;
            }

            List<String> contentTypes = headers.get("content-type");

            if (contentTypes == null || contentTypes.size() <= 0)
            {
                return;
            }

            String contentType = contentTypes.get(0);
            if (contentType == null)
            {
                return;
            }

            String newStr = contentType.replace("http://www.onvif.org/ver10/deviceIO", "http://www.onvif.org/ver10/deviceio")
                    .replace("http://www.onvif.org/ver10/events/wsdl/GetEventProperties", "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesRequest")
                    .replace("http://www.onvif.org/ver10/events/wsdl/PullMessages", "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest")
                    .replace("http://www.onvif.org/ver10/events/wsdl/SetSynchronizationPoint", "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/SetSynchronizationPointRequest")
                    .replace("http://www.onvif.org/ver10/events/wsdl/CreatePullPointSubscription", "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest")
                    .replace("http://www.onvif.org/ver10/media/wsdlGetVideoSources/", "http://www.onvif.org/ver10/media/wsdl/GetVideoSources")
                    .replace("http://www.onvif.org/ver10/media/wsdlGetProfile/", "http://www.onvif.org/ver10/media/wsdl/GetProfile")
                    .replace("http://www.onvif.org/ver10/media/wsdlGetAudioSourceConfigurations/", "http://www.onvif.org/ver10/media/wsdl/GetAudioSourceConfigurations")
                    .replace("http://www.onvif.org/ver10/media/wsdlGetVideoSourceConfigurationOptions/", "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfigurationOptions");

            // The header is written back only when a replacement changed it, updating both the
            // header map and the message's "Content-Type" property.
            if (!contentType.equals(newStr))
            {
                LOG.info("Correcting incorrect soap header details: old='%s', new='%s'", contentType, newStr);
                contentTypes.set(0, newStr);
                headers.put("content-type", contentTypes);
                message.put(Message.PROTOCOL_HEADERS, headers);
                message.put("Content-Type", newStr);
            }
        }
    }

    //------------------------------------------------------

    public class ThrottledServiceIncomingInterceptor extends AbstractPhaseInterceptor<Message>
    {
        /**
         * Shared with the outgoing interceptor; its size is the number of media requests currently
         * being handled.
         */
        private final ArrayBlockingQueue<String> queue;

        public ThrottledServiceIncomingInterceptor(ArrayBlockingQueue<String> queue)
        {
            // In PRE_INVOKE the slot is taken just before the service method runs, and it is freed
            // when the response or fault reaches MARSHAL_ENDING.
            super(Phase.PRE_INVOKE);
            this.queue = queue;
        }

        /**
         * put blocks while the queue is full, so a request waits for a free slot. An interrupt is
         * logged and the put retried, and the interrupt flag is set again once a slot is held, so
         * the request always ends up holding exactly one slot.
         */
        @Override
        public void handleMessage(Message message) throws Fault
        {
            boolean interrupted = false;
            while (true)
            {
                try
                {
                    // The element's value is not read anywhere in the shown code; only the number
                    // of elements in the queue matters.
                    queue.put("");
                    break;
                }
                catch (InterruptedException e)
                {
                    LOG.error(e, "Error while attempt to throttle service");
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    //------------------------------------------------------

    public class ThrottledServiceOutgoingInterceptor extends AbstractPhaseInterceptor<Message>
    {
        private final ArrayBlockingQueue<String> queue;

        public ThrottledServiceOutgoingInterceptor(ArrayBlockingQueue<String> queue)
        {
            // MARSHAL_ENDING runs once the response or fault has been marshalled, freeing the slot
            // taken by the incoming interceptor.
            super(Phase.MARSHAL_ENDING);
            this.queue = queue;
        }

        /**
         * remove throws NoSuchElementException when the queue is empty, for example when a fault
         * passes here for a request that never reached PRE_INVOKE; that case is logged as a
         * warning and otherwise ignored.
         */
        @Override
        public void handleMessage(Message message) throws Fault
        {
            try
            {
                queue.remove();
            }
            catch (NoSuchElementException e)
            {
                LOG.warn("Service throttle attempted to remove extra.");
            }
        }
    }

    //------------------------------------------------------

    public class OutboundErrorHandlerInterceptor extends AbstractPhaseInterceptor<Message>
    {

        public OutboundErrorHandlerInterceptor()
        {
            // Registered on the out-fault chain in the POST_LOGICAL phase, so it can rewrite the
            // fault before it is serialised.
            super(Phase.POST_LOGICAL);
        }

        /**
         * Logs SOAP faults and turns WS-Security faults into ONVIF NotAuthorized faults with status 400.
         */
        public void handleMessage(Message message) throws Fault
        {
            if (message instanceof SoapMessage)
            {
                // The exception is read from the message content; a message that is not a
                // SoapMessage, or an exception that is not a SoapFault, is left unchanged.
                Exception t = ((SoapMessage) message).getContent(Exception.class);
                if (t instanceof SoapFault)
                {
                    SoapFault fault = (SoapFault) t;
                    LOG.error("%s : %s", fault.getMessage(), (fault.getCause() != null) ? fault.getCause().getMessage() : "");
                    // Other SOAP faults are only logged; only the WS-Security error sub-code is
                    // replaced, with the ONVIF "ter" NotAuthorized sub-code and a 400 status.
                    if (WSSecurityException.SECURITY_ERROR.equals(fault.getSubCode()))
                    {
                        fault.setStatusCode(400);
                        fault.setSubCode(new QName("http://www.onvif.org/ver10/error", "NotAuthorized"));
                    }
                }
            }
        }
    }

    //------------------------------------------------------

    public class OutboundXmlHackInterceptor extends MessageChangeInterceptor
    {
        /**
         * Built on the first call to transforms() and then reused for every outbound message
         * handled by this interceptor.
         */
        private DumbXmlTransform[] transforms = null;

        @Override
        protected String changeOutboundMessage(String xml)
        {
            return doTransformMessage(xml, transforms());
        }

        @Override
        protected String changeInboundMessage(String currentEnvelope)
        {
            return null;
        }

        /**
         * Each transform is applied to the latest result, and one that returns null leaves it
         * unchanged. The method returns the last changed XML, or null when no transform changed
         * anything. If only the first two transforms match, the result is the XML after the second
         * one.
         */
        private String doTransformMessage(String xml, DumbXmlTransform[] transforms)
        {
            String changedXml = xml;
            xml = null;
            for (DumbXmlTransform transform : transforms())
            {
                String transformed = transform.apply(changedXml);
                if (transformed != null)
                {
                    changedXml = transformed;
                    xml = transformed;
                }
            }
            return xml;
        }

        private DumbXmlTransform[] transforms()
        {
            if (this.transforms == null)
            {
                // Plain replacements add the tev prefix to unqualified event tags. The
                // replacePattern entries capture "<" or "</" in group 1 and keep it, so "<Action>"
                // becomes "<wsa:Action>" and "</Action>" becomes "</wsa:Action>"; the first
                // argument is the element they are scoped to, as the inline notes say.
                this.transforms = new DumbXmlTransform[] {
                        //  prefix unqualified event elements with tev
                        DumbXmlTransform.replace("<SubscriptionReference>", "<tev:SubscriptionReference>"),
                        DumbXmlTransform.replace("</SubscriptionReference>", "</tev:SubscriptionReference>"),
                        DumbXmlTransform.replace("<TopicNamespaceLocation>", "<tev:TopicNamespaceLocation>"),
                        DumbXmlTransform.replace("</TopicNamespaceLocation>", "</tev:TopicNamespaceLocation>"),
                        DumbXmlTransform.replace("<MessageContentFilterDialect>", "<tev:MessageContentFilterDialect>"),
                        DumbXmlTransform.replace("</MessageContentFilterDialect>", "</tev:MessageContentFilterDialect>"),
                        DumbXmlTransform.replace("<MessageContentSchemaLocation>", "<tev:MessageContentSchemaLocation>"),
                        DumbXmlTransform.replace("</MessageContentSchemaLocation>", "</tev:MessageContentSchemaLocation>"),
                        //  replace SOAP-ENV:Header item <Action> with wsa:Action
                        DumbXmlTransform.replacePattern("SOAP-ENV:Header", "(<\\/?)Action", "$1wsa:Action"),
                        //  prefix CurrentTime and TerminationTime with tev within PullMessagesResponse elements
                        DumbXmlTransform.replacePattern("tev:PullMessagesResponse", "(<\\/?)(CurrentTime|TerminationTime)", "$1tev:$2"),
                        //  add tev as prefix for <Capabilities> elements within GetServiceCapabilitiesResponse elements
                        DumbXmlTransform.replacePattern("tev:GetServiceCapabilitiesResponse", "(<\\/?)(Capabilities)", "$1tev:$2")
                };
            }
            return transforms;
        }

    }

    //------------------------------------------------------

    private List<Handler> getSharedHandlers()
    {
        // The lock guards the check-then-add so that concurrent encoders starting together fill
        // the static list only once.
        synchronized (sharedHandlers)
        {
            if (sharedHandlers.isEmpty())
            {
                // The handler is given the WS-Addressing Action and To headers in both addressing
                // namespaces and the WS-Security Security header.
                sharedHandlers.add(
                        new IgnoredMustUnderstandHeadersHandler(
                                new QName("http://www.w3.org/2005/08/addressing", "Action"),
                                new QName("http://www.w3.org/2005/08/addressing", "To"),
                                new QName("http://www.w3.org/2006/05/addressing/wsdl", "Action"),
                                new QName("http://www.w3.org/2006/05/addressing/wsdl", "To"),
                                new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security")));
            }
        }
        // A copy is returned so a server factory cannot change the shared list itself.
        return new ArrayList<Handler>(sharedHandlers);
    }

    /**
     * Finds the subscription from the "s" query parameter that registerPullPointEventSubscription
     * puts in the subscription URL. A missing or empty parameter returns null, and a value that is
     * not a valid UUID makes UUID.fromString throw IllegalArgumentException.
     */
    public OnvifEventSubscription getEventSubscription(WebServiceContext context)
    {
        MessageContext mc = context.getMessageContext();
        HttpServletRequest req = (HttpServletRequest) mc.getOrDefault("jakarta.xml.ws.servlet.request", null);
        String sub = req.getParameter("s");
        if (StringUtil.isEmpty(sub))
        {
            return null;
        }
        UUID subUuid = UUID.fromString(sub);
        OnvifEventSubscription evSub = service.subs().getEventSubscription(subUuid);
        // A well-formed UUID with no live subscription is logged and returns null to the caller.
        if (evSub == null)
        {
            LOG.info("getEventSubscription: no sub for uuid %s (perhaps expired?)", subUuid);
        }
        return evSub;
    }

    public W3CEndpointReference registerPullPointEventSubscription(OnvifEventSubscription sub, OnvifEncoderProfile profile, HttpServletRequest request)
    {
        // The URL is the public pull-point service path plus "?s=<uuid>", which
        // getEventSubscription later parses back.
        String url = getPublicServicePath("pull_point_subscription_service", profile, request) + "?s=" + sub.uuid;
        LOG.info("registerPullPointEventSubscription(%s) - url=%s", sub.uuid, url);
        // The endpoint reference is set before the subscription is registered, so the registered
        // subscription already carries it.
        sub.setSubscriptionReference(Provider.provider()
                .createW3CEndpointReference(url, null, null, null, null, null, null, null, null));
        service.subs().registerEventSubscription(sub);
        return sub.getSubscriptionReference();
    }

    /**
     * A missing stream config makes the call do nothing. Only the first profile, in configuration
     * order, that has a media profile for the stream's identifier gets the start/stop event, and
     * the subscription argument is null.
     */
    public void streamingStateChanged(int cctvIndex, boolean streaming)
    {

        OnvifConfigDto.OnvifStreamConfigDto config = service.getRtspStreamConfig(cctvIndex);
        if (config == null) return;

        String identifier = config.identifier;

        for (OnvifEncoderProfile profile : profiles.values())
        {
            if (profile.getMediaProfile(identifier) != null)
            {
                submitEvent(profile, OnvifEventSubscription.OnvifEvent.startStopRecordEvent(streaming, identifier), null);
                break;
            }
        }
    }

    /**
     * Same profile search as streamingStateChanged, but the given subscription and the initial
     * flag are passed with the recording-available event.
     */
    public void recordingAvailable(int cctvIndex, Date startTimestamp, Date endTimestamp, OnvifEventSubscription sub, boolean initial)
    {

        OnvifConfigDto.OnvifStreamConfigDto config = service.getRtspStreamConfig(cctvIndex);
        if (config == null) return;

        String identifier = config.identifier;

        for (OnvifEncoderProfile profile : profiles.values())
        {
            if (profile.getMediaProfile(identifier) != null)
            {
                submitEvent(profile, OnvifEventSubscription.OnvifEvent.recordingAvailableEvent(identifier, startTimestamp, endTimestamp, initial), sub);
                break;
            }
        }
    }

    public void submitEvent(OnvifEncoderProfile profile, OnvifEventSubscription.OnvifEvent event, OnvifEventSubscription sub)
    {
        service.subs().submitEvent(event, profile, sub);
    }

    public String getRtspDisplayName(int rtspOutput)
    {
        return service.getRtspDisplayName(rtspOutput);
    }

    public String getRtspIdentifier(int rtspOutput)
    {
        return service.getRtspIdentifier(rtspOutput);
    }

    /**
     * The default label falls through to H264, so any codec other than MPEG4 maps to H.264. Unlike
     * streamingStateChanged, this does not check for a missing stream config, so one must exist
     * for the output.
     */
    public VideoEncoding getVideoEncoding(int rtspOutput)
    {
        switch (service.getRtspStreamConfig(rtspOutput).videoCodec)
        {
            case MPEG4:
                return VideoEncoding.MPEG_4;
            default:
            case H264:
                return VideoEncoding.H_264;
        }
    }

    /**
     * Same mapping as the output-based overload, applied to a codec taken directly from settings.
     */
    public VideoEncoding getVideoEncoding(Settings.RtspVideoCodec codec)
    {
        switch (codec)
        {
            case MPEG4:
                return VideoEncoding.MPEG_4;
            default:
            case H264:
                return VideoEncoding.H_264;
        }
    }

    public int getAudioChannels(int rtspOutput)
    {
        return service.getRtspStreamConfig(rtspOutput).getAudioChannels();
    }

    /**
     * Any audio codec other than G711_ULAW, including AAC, maps to AAC.
     */
    public AudioEncoding getAudioEncoding(int rtspOutput)
    {
        switch (service.getRtspStreamConfig(rtspOutput).audioCodec)
        {
            case G711_ULAW:
                return AudioEncoding.G_711;
            default:
            case AAC:
                return AudioEncoding.AAC;
        }
    }

    public AudioEncoding getAudioEncoding(Settings.RtspAudioCodec codec)
    {
        switch (codec)
        {
            case G711_ULAW:
                return AudioEncoding.G_711;
            default:
            case AAC:
                return AudioEncoding.AAC;
        }
    }

    public int getAudioSampleRate(int rtspOutput)
    {
        return service.getRtspStreamConfig(rtspOutput).getAudioSampleRate();
    }

    public int getAudioBitRate(int rtspOutput)
    {
        return service.getRtspStreamConfig(rtspOutput).getAudioBitRate();
    }

    /**
     * Searches this encoder's RTSP outputs in array order and returns the first stream config
     * whose identifier equals deviceId, or null if none matches. Each output must have a non-null
     * config.
     */
    public OnvifConfigDto.OnvifStreamConfigDto getDeviceConfig(String deviceId)
    {
        for (int rtspOutput : config.rtspOutputs)
        {
            OnvifConfigDto.OnvifStreamConfigDto config = service.getRtspStreamConfig(rtspOutput);
            if (config.identifier.equals(deviceId))
                return config;
        }
        return null;
    }

    /**
     * Profiles are searched in configuration order, so the first profile that knows the device id
     * supplies the token.
     */
    public String getVideoSourceTokenForDid(String did)
    {
        for (OnvifEncoderProfile profile : profiles.values())
        {
            String token = profile.getVideoSourceTokenForDid(did);
            if (token != null) return token;
        }
        return null;
    }

    public String getVideoSourceConfigTokenForDid(String did)
    {
        for (OnvifEncoderProfile profile : profiles.values())
        {
            String token = profile.getVideoSourceConfigTokenForDid(did);
            if (token != null) return token;
        }
        return null;
    }

    /**
     * Returns 0 for any address.
     */
    public int getBlock(String address)
    {
        return 0;
    }

    public String getMappedExternalIp(String address)
    {
        return service.getMappedExternalIp(address);
    }

    public String getMappedInternalIp(String address)
    {
        return service.getMappedInternalIp(address);
    }

    public org.onvif.ver10.replay.wsdl.Capabilities getReplayCapabilities()
    {
        org.onvif.ver10.replay.wsdl.Capabilities capabilities = new org.onvif.ver10.replay.wsdl.Capabilities();
        capabilities.setReversePlayback(false);
        capabilities.setRTPRTSPTCP(true);
        return capabilities;
    }

    /**
     * The maximum recording count equals outputsPerIp. The encoding list names the four codecs
     * handled by the getVideoEncoding and getAudioEncoding mappings above.
     */
    public org.onvif.ver10.recording.wsdl.Capabilities getRecordingCapabilities()
    {
        org.onvif.ver10.recording.wsdl.Capabilities capabilities = new org.onvif.ver10.recording.wsdl.Capabilities();
        capabilities.setDynamicRecordings(false);
        capabilities.setDynamicTracks(false);
        capabilities.setMaxRate(700);
        capabilities.setMaxRecordingJobs(0);
        capabilities.setMaxRecordings(config.outputsPerIp);
        capabilities.setMetadataRecording(false);
        capabilities.setOptions(false);
        List<String> encodings = capabilities.getEncoding();
        encodings.add("G711");
        encodings.add("AAC");
        encodings.add("MPEG4");
        encodings.add("H264");
        return capabilities;
    }

    public org.onvif.ver10.search.wsdl.Capabilities getSearchCapabilities()
    {
        org.onvif.ver10.search.wsdl.Capabilities capabilities = new org.onvif.ver10.search.wsdl.Capabilities();
        capabilities.setMetadataSearch(false);
        capabilities.setGeneralStartEvents(false);
        return capabilities;
    }

    /**
     * Video sources, audio sources and audio outputs each equal outputsPerIp; no video or relay
     * outputs are reported.
     */
    public org.onvif.ver10.deviceio.wsdl.Capabilities getDeviceIOCapabilities()
    {
        org.onvif.ver10.deviceio.wsdl.Capabilities capabilities = new org.onvif.ver10.deviceio.wsdl.Capabilities();
        capabilities.setVideoSources(config.outputsPerIp);
        capabilities.setAudioSources(config.outputsPerIp);
        capabilities.setVideoOutputs(0);
        capabilities.setAudioOutputs(config.outputsPerIp);
        capabilities.setRelayOutputs(0);
        return capabilities;
    }

    /**
     * Builds network, system and security sections from fixed values; only the network section
     * includes IPv6, which is reported as off.
     */
    public DeviceServiceCapabilities getDeviceCapabilities()
    {

        DeviceServiceCapabilities capabilities = new DeviceServiceCapabilities();

        final NetworkCapabilities dcNetwork = new NetworkCapabilities();
        dcNetwork.setIPFilter(true);
        dcNetwork.setZeroConfiguration(true);
        dcNetwork.setIPVersion6(false);
        dcNetwork.setDynDNS(true);


        final SystemCapabilities dcSystem = new SystemCapabilities();
        dcSystem.setDiscoveryResolve(true);
        dcSystem.setDiscoveryBye(true);
        dcSystem.setRemoteDiscovery(false);
        dcSystem.setSystemBackup(false);
        dcSystem.setSystemLogging(true);
        dcSystem.setFirmwareUpgrade(false);

        SecurityCapabilities dcSecurity = new SecurityCapabilities();
        dcSecurity.setTLS11(false);
        dcSecurity.setTLS12(false);
        dcSecurity.setOnboardKeyGeneration(true);
        dcSecurity.setAccessPolicyConfig(true);
        dcSecurity.setX509Token(false);
        dcSecurity.setSAMLToken(false);
        dcSecurity.setKerberosToken(false);
        dcSecurity.setRELToken(false);

        capabilities.setNetwork(dcNetwork);
        capabilities.setSecurity(dcSecurity);
        capabilities.setSystem(dcSystem);

        return capabilities;
    }

    /**
     * The maximum profile count equals outputsPerIp, matching the recording and device IO
     * capabilities.
     */
    public org.onvif.ver10.media.wsdl.Capabilities getMediaCapabilities()
    {
        org.onvif.ver10.media.wsdl.Capabilities capabilities = new org.onvif.ver10.media.wsdl.Capabilities();

        StreamingCapabilities streamingCapabilities = new StreamingCapabilities();
        streamingCapabilities.setRTPTCP(true);
        streamingCapabilities.setRTPRTSPTCP(true);
        streamingCapabilities.setNonAggregateControl(false);

        ProfileCapabilities profileCapabilities = new ProfileCapabilities();
        profileCapabilities.setMaximumNumberOfProfiles(config.outputsPerIp);

        capabilities.setStreamingCapabilities(streamingCapabilities);
        capabilities.setProfileCapabilities(profileCapabilities);

        return capabilities;
    }

    /**
     * Reports pull-point and subscription-policy support but no pausable subscription manager.
     */
    public org.onvif.ver10.events.wsdl.Capabilities getEventCapabilities()
    {
        org.onvif.ver10.events.wsdl.Capabilities capabilities = new org.onvif.ver10.events.wsdl.Capabilities();

        capabilities.setWSSubscriptionPolicySupport(true);
        capabilities.setWSPullPointSupport(true);
        capabilities.setWSPausableSubscriptionManagerInterfaceSupport(false);

        return capabilities;
    }

    /**
     * Media2 reports RTSP streaming and RTP/RTSP/TCP, and the same outputsPerIp profile limit as
     * the media service.
     */
    public Capabilities2 getMedia2Capabilities()
    {
        Capabilities2 capabilities = new Capabilities2();

        org.onvif.ver20.media.wsdl.StreamingCapabilities streamingCapabilities =
                        new org.onvif.ver20.media.wsdl.StreamingCapabilities();
        streamingCapabilities.setRTSPStreaming(true);
        streamingCapabilities.setRTPRTSPTCP(true);
        streamingCapabilities.setNonAggregateControl(false);

        org.onvif.ver20.media.wsdl.ProfileCapabilities profileCapabilities =
                new org.onvif.ver20.media.wsdl.ProfileCapabilities();
        profileCapabilities.setMaximumNumberOfProfiles(config.outputsPerIp);

        capabilities.setStreamingCapabilities(streamingCapabilities);
        capabilities.setProfileCapabilities(profileCapabilities);

        return capabilities;
    }

    public boolean backChannelSupportEnabled()
    {
        return service.backChannelSupportEnabled();
    }

}
