package com.albenex.pss.manager.model.deviceImages;

/** SKELETON */
public class InvalidImageException extends Exception {
}
