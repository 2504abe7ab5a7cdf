package com.albenex.pss.manager.model.vds.proxy;

/** SKELETON */
public class VdsCvmSiteProxyCookieStore {
}
