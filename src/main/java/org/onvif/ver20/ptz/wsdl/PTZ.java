package org.onvif.ver20.ptz.wsdl;

import java.util.List;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZSpeed;

/**
 * Client port of the ONVIF PTZ service of a camera (the operations used here).
 */
@WebService(targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", name = "PTZ")
public interface PTZ {

    /** The PTZ configurations of the device. */
    @WebMethod(operationName = "GetConfigurations", action = "http://www.onvif.org/ver20/ptz/wsdl/GetConfigurations")
    @RequestWrapper(localName = "GetConfigurations", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @ResponseWrapper(localName = "GetConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @WebResult(name = "PTZConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    List<PTZConfiguration> getConfigurations();

    /** Starts moving at the given velocity until stopped or, if given, the timeout passes. */
    @WebMethod(operationName = "ContinuousMove", action = "http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove")
    @RequestWrapper(localName = "ContinuousMove", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @ResponseWrapper(localName = "ContinuousMoveResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    void continuousMove(
        @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
        @WebParam(name = "Velocity", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZSpeed velocity,
        @WebParam(name = "Timeout", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") Duration timeout);

    /** Stops the pan/tilt and/or zoom movement. */
    @WebMethod(operationName = "Stop", action = "http://www.onvif.org/ver20/ptz/wsdl/Stop")
    @RequestWrapper(localName = "Stop", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @ResponseWrapper(localName = "StopResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    void stop(
        @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
        @WebParam(name = "PanTilt", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") Boolean panTilt,
        @WebParam(name = "Zoom", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") Boolean zoom);
}
