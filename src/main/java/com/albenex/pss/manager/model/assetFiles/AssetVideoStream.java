package com.albenex.pss.manager.model.assetFiles;

/** SKELETON */
public class AssetVideoStream {
}
