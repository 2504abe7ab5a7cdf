package com.albenex.pss.manager.model.vds.proxy;

/** SKELETON */
public interface ProxyConsts {
}
