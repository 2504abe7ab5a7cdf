/*
 * Gathers the branding strings and flags a REST client needs into one object with public fields.
 * The constructor takes only the login text and three login-asset flags from its caller. Every
 * other field, including the title, is read from Brand's static getters when the object is built.
 * Each instance is therefore a snapshot of whatever Brand returns at that moment. There is no
 * no-argument constructor, so an instance can only be made through this one.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.Brand;

/**
 * A class to send the branding related entities in the REST interface
 */
public class BrandingAdto {
    /**
     * Comes straight from the caller, unlike the product and device names, which Brand supplies.
     */
    public String loginText;
    /**
     * Not a constructor argument; always taken from Brand.getPssWebTitle().
     */
    public String title;
    /**
     * Along with the next two flags, only reports whether a custom login asset exists; the asset
     * content is not held here.
     */
    public boolean hasLoginVideo;
    public boolean hasCustomLoginLogo;
    public boolean hasCustomLoginBackground;
    public String managerName;
    public String cvmName;
    public String videoBadgeName;
    public String videoTagName;
    public String pss4Name;
    public String videoBadgePss4Name;
    public String dockControllerName;
    public String smartDockName;
    public String V200SmartDockName;
    public String V500SmartDockName;
    public String edgeControllerName;
    public String streamName;
    public String externalAppName;
    public String companionAppName;
    public String companionServicesAppName;
    public String VB100Name;
    public String VB200Name;
    public String VB300Name;
    public String VB301Name;
    public String VB321Name;
    public String VB400Name;
    public String VB400NName;
    public String V500Name;
    public String VT50Name;
    public String VT100Name;
    public String X100Name;
    public String X200Name;
    public String M500Name;
    public String M500EName;
    public String V700Name;
    public String V200Name;
    public String SVXName;
    public String deviceFamilyVB;
    public String deviceFamilyVB400;
    public String deviceFamilyVT;
    public String deviceFamilyBW;
    public String deviceFamilyGeneric;
    public String deviceFamilyM500;
    public String deviceFamilyM500E;
    public String deviceFamilyV700;
    public String deviceFamilyV500;
    public String deviceFamilyV200;
    public String deviceFamilySVX;

    /**
     * Assigns every field, in the order the getters are called rather than the order the fields
     * are declared, so a new field also needs a matching assignment here or it stays null.
     */
    public BrandingAdto(String loginText,
                        boolean hasLoginVideo,
                        boolean hasCustomLoginLogo,
                        boolean hasCustomLoginBackground) {
        // Calls Object's constructor explicitly, which adds nothing beyond the implicit call.
        super();
        this.loginText = loginText;
        this.title = Brand.getPssWebTitle();
        this.hasLoginVideo = hasLoginVideo;
        this.hasCustomLoginLogo = hasCustomLoginLogo;
        this.hasCustomLoginBackground = hasCustomLoginBackground;
        managerName = Brand.getManagerName();
        cvmName = Brand.getCentralManagerName();
        videoBadgeName = Brand.getVideoBadgeName();
        videoTagName = Brand.getVideoTagName();
        pss4Name = Brand.getPss4Name();
        dockControllerName = Brand.getDockControllerName();
        smartDockName = Brand.getSmartDockName();
        V200SmartDockName = Brand.getV200SmartDockName();
        V500SmartDockName = Brand.getV500SmartDockName();
        edgeControllerName = Brand.getEdgeControllerName();
        VB100Name = Brand.getVb100Name();
        VB200Name = Brand.getVb200Name();
        VB300Name = Brand.getVb300Name();
        VB301Name = Brand.getVb301Name();
        VB321Name = Brand.getVb321Name();
        // Assigned among the badge model names even though the field is declared next to pss4Name;
        // each assignment is independent, so the order has no effect.
        videoBadgePss4Name = Brand.getVideoBadgePss4Name();
        VB400Name = Brand.getVb400Name();
        VB400NName = Brand.getVb400NName();
        V500Name = Brand.getV500Name();
        VT50Name = Brand.getVt50Name();
        VT100Name = Brand.getVt100Name();
        X100Name = Brand.getX100Name();
        X200Name = Brand.getX200Name();
        M500Name = Brand.getM500Name();
        M500EName = Brand.getM500EName();
        V700Name = Brand.getV700Name();
        SVXName = Brand.getSvxName();
        V200Name = Brand.getV200Name();
        // The getter is named getStreamingName while the field is streamName; clients see the
        // field's name.
        streamName = Brand.getStreamingName();
        externalAppName = Brand.getExternalAppName();
        companionAppName = Brand.getCompanionAppName();
        companionServicesAppName = Brand.getCompanionServicesAppName();
        // Device family labels start here, one Brand getter per family, kept apart from the
        // individual model names above.
        deviceFamilyVB = Brand.getDeviceFamilyVbName();
        deviceFamilyVB400 = Brand.getDeviceFamilyVb400Name();
        deviceFamilyVT = Brand.getDeviceFamilyVtName();
        deviceFamilyBW = Brand.getDeviceFamilyBwName();
        deviceFamilyGeneric = Brand.getDeviceFamilyGenericName();
        deviceFamilyM500 = Brand.getDeviceFamilyM500Name();
        deviceFamilyM500E = Brand.getDeviceFamilyM500EName();
        deviceFamilyV700 = Brand.getDeviceFamilyV700Name();
        deviceFamilyV500 = Brand.getDeviceFamilyV500Name();
        deviceFamilyV200 = Brand.getDeviceFamilyV200Name();
        // The last assignment; no field is derived from another, so each getter's result is stored
        // unchanged.
        deviceFamilySVX = Brand.getDeviceFamilySvxName();
    }

}
