package com.albenex.pss.onvif.nvt;

import org.apache.cxf.jaxb.JAXBDataBinding;

/**
 * The XML binding of the ONVIF services: JAXB with validation events ignored, so that requests
 * from clients that add vendor elements or omit optional ones are still read.
 */
public class MyJaxBDataBinding extends JAXBDataBinding {

    public MyJaxBDataBinding() {
        super();
        setValidationEventHandler(event -> true);
    }
}
