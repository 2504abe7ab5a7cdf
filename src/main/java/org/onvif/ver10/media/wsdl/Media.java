package org.onvif.ver10.media.wsdl;

import java.util.List;

import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import org.onvif.ver10.schema.Profile;

/**
 * Client port of the ONVIF media service of a camera (the operations used here).
 */
@WebService(targetNamespace = "http://www.onvif.org/ver10/media/wsdl", name = "Media")
public interface Media {

    /** The media profiles of the device. */
    @WebMethod(operationName = "GetProfiles", action = "http://www.onvif.org/ver10/media/wsdl/GetProfiles")
    @RequestWrapper(localName = "GetProfiles", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
    @ResponseWrapper(localName = "GetProfilesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
    @WebResult(name = "Profiles", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
    List<Profile> getProfiles();
}
