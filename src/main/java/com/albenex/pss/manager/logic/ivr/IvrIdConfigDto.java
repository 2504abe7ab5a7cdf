package com.albenex.pss.manager.logic.ivr;

/* Configuration used for identifying an IVR
 *
 */
public class IvrIdConfigDto
{
    public String name;
    public String did;
}
